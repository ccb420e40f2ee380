/*
 * Stand-in de ksoap2-android: POST SOAP 1.1 por HTTP. Un servicio que no se alcanza sale como las
 * excepciones de java.net (UnknownHostException, ConnectException, SocketTimeoutException).
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(envelope.write().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// 500 trae un SOAP Fault; cualquier otro error no es SOAP
			if (status >= 300 && status != HttpURLConnection.HTTP_INTERNAL_ERROR)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
				envelope.parse(in);
			}
		} finally {
			connection.disconnect();
		}
	}
}
