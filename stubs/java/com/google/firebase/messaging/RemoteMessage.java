/*
 * Stand-in del servicio de push de Firebase: este stand-in solo lleva mensajes de datos, sin
 * notificacion.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return null;
	}

	public static class Notification {
	}
}
