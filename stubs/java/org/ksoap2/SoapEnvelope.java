/*
 * Stand-in de ksoap2-android (no lo sirve ningun registro), escrito desde las llamadas de
 * com.sms.library.WebService: solo los miembros que esta usa.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
}
