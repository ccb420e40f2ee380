/*
 * Stand-in del servicio de push de Firebase (no lo sirve ningun registro); no lo reconstruye:
 * da un token propio de esta instalacion mientras el proceso vive.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}
}
