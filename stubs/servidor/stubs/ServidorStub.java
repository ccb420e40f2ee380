/*
 * Stand-in de los servicios externos de la app, que no existen aqui; registra lo que recibe:
 *  - HTTP POST: el servicio web SOAP EjecutarSentenciaSQLClient. Lee strDatosConsulta
 *    ("<comando>¤<campos separados por ¥>"): Tracking002 (registro del token de push) y KontrolA036
 *    (reporte de errores de clsLog) se registran y contestan "¥1"; el comando de licencias (y
 *    cualquier otro) SIEMPRE rechaza: "¥-1¤<plataforma>¤<logo>".
 *  - HTTP GET: los archivos de una carpeta (los logos que descarga DownLoadImage).
 *  - UDP: cada trama de SMSSocket "$FNC=<contador>>REV...ID=<imei><" se contesta "<contador>|<imei>".
 * Uso: java stubs/servidor/stubs/ServidorStub.java <puertoHttp> <carpetaImagenes> <puertoUdp>...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class ServidorStub {

	private static final Pattern TRAMA = Pattern.compile("\\$FNC=(\\d+)>REV.*ID=([^<]*)<");
	private static final List<String> REGISTROS = Arrays.asList("Tracking002", "KontrolA036");

	/** Lo recibido, en orden: "SOAP <strDatosConsulta>", "GET <ruta>", "UDP <trama>". */
	public final List<String> recibidos = new CopyOnWriteArrayList<>();
	private final HttpServer http;
	private final List<DatagramSocket> udp = new ArrayList<>();

	public ServidorStub(int puertoHttp, File carpeta, int... puertosUdp) throws IOException {
		http = HttpServer.create(new InetSocketAddress(puertoHttp), 0);
		http.createContext("/", intercambio -> {
			try {
				if ("POST".equals(intercambio.getRequestMethod()))
					soap(intercambio);
				else
					archivo(intercambio, carpeta);
			} catch (Exception e) {
				e.printStackTrace();
				intercambio.sendResponseHeaders(500, -1);
			} finally {
				intercambio.close();
			}
		});
		http.start();
		for (int puerto : puertosUdp) {
			DatagramSocket socket = new DatagramSocket(puerto);
			udp.add(socket);
			Thread hilo = new Thread(() -> tramas(socket));
			hilo.setDaemon(true);
			hilo.start();
		}
	}

	public void detener() {
		http.stop(0);
		udp.forEach(DatagramSocket::close);
	}

	private void registrar(String linea) {
		recibidos.add(linea);
		System.out.println("ServidorStub: " + linea);
	}

	private void soap(HttpExchange intercambio) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document peticion = factory.newDocumentBuilder().parse(intercambio.getRequestBody());
		Element datos = (Element) peticion.getElementsByTagNameNS("*", "strDatosConsulta").item(0);
		Element metodo = (Element) datos.getParentNode();
		String consulta = datos.getTextContent();
		registrar("SOAP " + consulta);
		String resultado = REGISTROS.contains(consulta.split("¤")[0]) ? "¥1" : "¥-1¤kontrol¤logo.png";
		String nombre = metodo.getLocalName();
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
				+ nombre + "Response xmlns=\"" + metodo.getNamespaceURI() + "\"><" + nombre + "Result>" + resultado
				+ "</" + nombre + "Result></" + nombre + "Response></soap:Body></soap:Envelope>";
		responder(intercambio, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void archivo(HttpExchange intercambio, File carpeta) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		registrar("GET " + ruta);
		File archivo = new File(carpeta, new File(ruta).getName());
		if (archivo.isFile())
			responder(intercambio, 200, "application/octet-stream", Files.readAllBytes(archivo.toPath()));
		else
			intercambio.sendResponseHeaders(404, -1);
	}

	private static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(codigo, cuerpo.length);
		intercambio.getResponseBody().write(cuerpo);
	}

	private void tramas(DatagramSocket socket) {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket paquete = new DatagramPacket(buffer, buffer.length);
				socket.receive(paquete);
				String trama = new String(paquete.getData(), 0, paquete.getLength(), StandardCharsets.UTF_8);
				registrar("UDP " + trama);
				Matcher m = TRAMA.matcher(trama);
				if (m.find()) {
					byte[] respuesta = (m.group(1) + "|" + m.group(2)).getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(respuesta, respuesta.length, paquete.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int[] puertosUdp = Arrays.stream(args, 2, args.length).mapToInt(Integer::parseInt).toArray();
		new ServidorStub(Integer.parseInt(args[0]), new File(args[1]), puertosUdp);
		System.out.println("ServidorStub: HTTP " + args[0] + ", imagenes " + args[1] + ", UDP " + Arrays.toString(puertosUdp));
	}
}
