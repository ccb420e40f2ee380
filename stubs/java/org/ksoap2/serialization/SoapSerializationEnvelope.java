/*
 * Stand-in de ksoap2-android: sobre SOAP 1.1 que escribe la peticion y lee la respuesta.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public boolean dotNet;
	public Object bodyIn;
	private SoapObject bodyOut;

	/**
	 * The version argument is ignored here, whereas ksoap2 sets its envelope namespaces from it.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** Primera propiedad de la respuesta, como en ksoap2. */
	public Object getResponse() {
		// With no properties this throws NoSuchElementException, whereas ksoap2 returns null. With
		// several properties it gives only the first, whereas ksoap2 returns them all in a Vector.
		return ((SoapObject) bodyIn).properties.values().iterator().next();
	}

	/** Peticion: con dotNet las propiedades van en el namespace del metodo, sin el quedan sin calificar. */
	public String write() {
		String tag = (dotNet ? "" : "n0:") + bodyOut.name;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><")
				.append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
		for (Map.Entry<String, Object> p : bodyOut.properties.entrySet())
			xml.append('<').append(p.getKey()).append('>').append(escape(String.valueOf(p.getValue()))).append("</").append(p.getKey()).append('>');
		return xml.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
	}

	/** Lee el cuerpo de la respuesta en bodyIn; un Fault se lanza como IOException. */
	public void parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
			Element respuesta = firstElement(body);
			if ("Fault".equals(respuesta.getLocalName()))
				throw new IOException("SOAP Fault: " + respuesta.getTextContent().trim());
			bodyIn = read(respuesta);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Respuesta SOAP no valida", e);
		}
	}

	private static Object read(Element element) {
		if (firstElement(element) == null)
			return new SoapPrimitive(element.getTextContent());
		SoapObject objeto = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				objeto.addProperty(n.getLocalName(), read((Element) n));
		return objeto;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
