/*
 * Calls one SOAP 1.1 web method through ksoap2, sending the query text and an error string as two
 * properties, and returns the reply as text. Both overloads build the same request and post it to
 * the endpoint URL passed in IP. The first reads the reply through getResponse and returns the
 * exception message on any failure. The second adds a timeout and reads the method's Result
 * property from the response body. It maps connection and socket failures to "-400".
 */
package com.sms.library;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {

	// SOAP Action URI again Namespace + Web method name
	private static String METHOD_NAME = "EjecutarSentenciaSQLClient";

	private static String NAMESPACE = "http://www.namespace.example/ServiceWS";

	private static String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

	public static String invocarWS(String strConsulta, String strError, String IP) {
		SoapPrimitive strRespuesta = null;
		String strError1 = "";

		// Create request
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		request.addProperty("strDatosConsulta", strConsulta);
		request.addProperty("strError", strError);

		// Create envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		// Sets ksoap2's flag for .NET-style services, which changes how the request parameters are
		// qualified with the namespace.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(IP);

		// Invoke request
		try {
			androidHttpTransport.call(SOAP_ACTION, envelope);

			// getResponse must return a primitive here; any other reply makes the cast throw, and
			// that exception's message is returned.
			strRespuesta = (SoapPrimitive) envelope.getResponse();
			strError1 = strRespuesta.toString();
		} catch (Exception e) {

			e.printStackTrace();

			strError1 = e.getMessage();
		}

		return strError1;

	}

	/**
	 * Timeout goes to HttpTransportSE in milliseconds; clsLog passes 60 * 1000, one minute.
	 */
	public static String invocarWS(String strConsulta, String strError, String IP, int Timeout) {
		String strError1 = "";

		// Create request
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		request.addProperty("strDatosConsulta", strConsulta);
		request.addProperty("strError", strError);

		// Create envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(IP, Timeout);

		// Invoke request
		try {
			androidHttpTransport.call(SOAP_ACTION, envelope);

			SoapObject response = (SoapObject) envelope.bodyIn;
			// An empty body leaves the result as the empty string it started with.
			if (response != null) {
				strError1 = ((SoapPrimitive) response.getProperty(METHOD_NAME + "Result")).toString();
			}
		} catch (UnknownHostException | ConnectTimeoutException | ConnectException t) {
			// Network failures give the fixed code "-400" so callers can tell them from a service
			// reply; other exceptions return their message, which may be null.
			strError1 = "-400";
		} catch (SocketException | SocketTimeoutException se) {
			strError1 = "-400";
		} catch (Exception e) {
			e.printStackTrace();
			strError1 = e.getMessage();
		}

		return strError1;
	}

}
