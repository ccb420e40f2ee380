/*
 * Integer codes for three platforms, numbered 0 to 2.
 */
package com.sms.trackinglite;

public final class Plataformas {
	public final static int BLUEFENYX=0;
	public final static int KONTROL=1;
	public final static int AMERICANSECURITY=2;
}
