/*
 * Stand-in for the server the com.ixsaro library talks to (its own server can't be had). A plain
 * HTTP/1.1 server on a ServerSocket, so header names go out in the exact case the library looks
 * them up by; on request over TLS with a self-signed certificate for localhost. It speaks the
 * protocol as AhoHttpBase, AhoHttp, AhoHttpParameter and AhoHttpClientBase send it:
 *  - a POST with "AnyPublicKey: REQ" is the key request, answered with its RSA public key in
 *    "AnyPublicKey" (Base64 of the modulus; the exponent is 65537);
 *  - any other POST body is decoded as "Anyway-Encoding" says: decrypted with AES when it names
 *    aes (the key comes in "AnyAesKey", sealed under the RSA key), then gunzipped when it names
 *    gzip. The answer is encoded the same way and carries Content-Length (or, with chunked set, a
 *    non-empty body comes chunked without it), "anystatus" (code/detail)
 *    and "anysession" (the session sent, or a new one when it is unknown). An AnyApiKey other than
 *    the server's is refused: "E1/unknown api key". An AnyAesKey it cannot open is answered 400.
 *  - /service: the XML DataSet answer: table "default" (statecode, statemsg, session), then the
 *    request's tables as sent (the request's own "default" table comes back as "request"). A
 *    request without tables gets an empty answer.
 *  - /upload: stores the body under the name in the Base64 "filename" header and answers table
 *    "file" (fileName, fileSize, params: the Base64 "params" header decoded).
 *  - /download: the stored file named by column fileName of the request's default table, as a
 *    binary answer ("Content-Encoding: binary", "filename": the name in Base64).
 *  - GET /version: the release page VersionCheckTask reads; GET /files/NAME: a stored file, plain.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=standin.aho.AhoServer -Dexec.args="8081 demo-key"
 */
package standin.aho;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AhoServer {
	/** A DataSet as the XML carries it: table name -> rows of column -> value, in order. */
	public static class Tables extends LinkedHashMap<String, List<Map<String, String>>> {
	}

	private static final String PASSWORD = "changeit";
	private static File keyStore;

	private final String apiKey;
	private final KeyPair rsa;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger sessionCount = new AtomicInteger();
	private volatile String version, versionFile;
	/** Answers non-empty bodies with Transfer-Encoding: chunked instead of Content-Length. */
	public volatile boolean chunked;
	private ServerSocket socket;
	private Thread accept;

	public AhoServer(String apiKey) throws GeneralSecurityException {
		this.apiKey = apiKey;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		rsa = generator.generateKeyPair();
	}

	/** Listens on the loopback port (0: a free one); returns the base address to call. */
	public String start(int port, boolean tls) throws Exception {
		if (tls) {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(trustStore())) {
				store.load(in, PASSWORD.toCharArray());
			}
			keys.init(store, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			socket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} else {
			socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		accept = new Thread(this::serve, "AhoServer");
		accept.setDaemon(true);
		accept.start();
		return (tls ? "https://localhost:" : "http://127.0.0.1:") + socket.getLocalPort();
	}

	/** Closes the port and returns once the accepting thread has let go of it, so later calls are refused. */
	public void stop() throws IOException, InterruptedException {
		socket.close();
		accept.join();
	}

	/** The self-signed certificate (and key) for localhost, PKCS12 with password "changeit". */
	public static synchronized File trustStore() throws Exception {
		if (keyStore == null) {
			File file = new File(Files.createTempDirectory("aho").toFile(), "localhost.p12");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext",
					"SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD)
					.inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
			keyStore = file;
		}
		return keyStore;
	}

	/** Stores a plain file, served at /files/NAME and downloadable through /download. */
	public void publish(String name, byte[] data) {
		files.put(name, data);
	}

	public byte[] file(String name) {
		return files.get(name);
	}

	/** Makes the published file NAME the latest release, as the version page tells. */
	public void release(String version, String name) {
		this.versionFile = name;
		this.version = version;
	}

	private void serve() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				if (socket.isClosed()) client.close(); // taken while stop() closed the port
				else new Thread(() -> handle(client)).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static class Answer {
		int status = 200;
		String reason = "OK";
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];
	}

	private void handle(Socket client) {
		try (Socket c = client) {
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			String requestLine = line(in);
			if (requestLine == null || requestLine.isEmpty()) return;
			String[] request = requestLine.split(" ");
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
				int colon = l.indexOf(':');
				String name = l.substring(0, colon).trim(), value = l.substring(colon + 1).trim();
				if (!(name.equalsIgnoreCase("AnyPublicKey") && "REQ".equals(headers.get(name)))) headers.put(name, value);
			}
			if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
			Answer a;
			try {
				a = answer(request[0], request[1].split("\\?")[0], headers, body);
			} catch (Exception e) {
				e.printStackTrace();
				a = new Answer();
				a.status = 500;
				a.reason = "Server Error";
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + a.status + " " + a.reason + "\r\n");
			boolean chunk = chunked && a.body.length > 0;
			head.append(chunk ? "Transfer-Encoding: chunked" : "Content-Length: " + a.body.length).append("\r\nConnection: close\r\n");
			for (Map.Entry<String, String> h : a.headers.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			if (chunk) out.write((Integer.toHexString(a.body.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(a.body);
			if (chunk) out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		return b.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
	}

	private Answer answer(String method, String path, Map<String, String> h, byte[] body) throws Exception {
		Answer a = new Answer();
		if ("REQ".equals(h.get("AnyPublicKey"))) {
			a.headers.put("AnyPublicKey", b64(((RSAPublicKey) rsa.getPublic()).getModulus().toByteArray()));
			return a;
		}
		if (method.equals("GET")) {
			byte[] file = path.startsWith("/files/") ? files.get(path.substring(7)) : null;
			if (path.equals("/version") && version != null) {
				a.headers.put("Content-Type", "text/xml; charset=UTF-8");
				a.body = ("<?xml version='1.0' encoding='UTF-8'?><AnyWay><release><row><version>" + version + "</version><url>http://"
						+ h.get("Host") + "/files/" + versionFile + "</url></row></release></AnyWay>").getBytes(StandardCharsets.UTF_8);
			} else if (file != null) {
				a.headers.put("Content-Type", "application/octet-stream");
				a.body = file;
			} else {
				a.status = 404;
				a.reason = "Not Found";
			}
			return a;
		}

		String encoding = h.getOrDefault("Anyway-Encoding", "");
		boolean gzip = encoding.contains("gzip");
		String aesKey = null;
		if (encoding.contains("aes")) {
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
				aesKey = new String(cipher.doFinal(Base64.getMimeDecoder().decode(h.getOrDefault("AnyAesKey", ""))), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				a.status = 400;
				a.reason = "Bad AnyAesKey";
				return a;
			}
		}
		byte[] data = body;
		if (aesKey != null) data = aes(Cipher.DECRYPT_MODE, aesKey).doFinal(data);
		if (gzip) data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();

		String session = h.get("anysession");
		if (session == null || !sessions.contains(session)) {
			session = "S" + sessionCount.incrementAndGet();
			sessions.add(session);
		}
		Tables answer = new Tables();
		String code = "0", detail = "ok";
		byte[] out;
		if (!apiKey.equals(h.get("AnyApiKey"))) {
			code = "E1";
			detail = "unknown api key";
			out = xml(state(answer, code, detail, session));
		} else if (path.endsWith("/upload")) {
			String name = new String(Base64.getMimeDecoder().decode(h.getOrDefault("filename", "")), StandardCharsets.UTF_8);
			files.put(name, data);
			detail = "stored";
			Map<String, String> file = new LinkedHashMap<>();
			file.put("fileName", name);
			file.put("fileSize", String.valueOf(data.length));
			file.put("params", new String(Base64.getMimeDecoder().decode(h.getOrDefault("params", "")), StandardCharsets.UTF_8));
			state(answer, code, detail, session).put("file", List.of(file));
			out = xml(answer);
		} else if (path.endsWith("/download")) {
			List<Map<String, String>> asked = parse(data).get("default");
			String name = asked == null || asked.isEmpty() ? "" : asked.get(0).getOrDefault("fileName", "");
			out = files.get(name);
			if (out == null) {
				code = "E4";
				detail = "no such file";
				out = xml(state(answer, code, detail, session));
			} else {
				a.headers.put("Content-Encoding", "binary");
				a.headers.put("filename", b64(name.getBytes(StandardCharsets.UTF_8)));
			}
		} else {
			Tables asked = parse(data);
			state(answer, code, detail, session);
			for (Map.Entry<String, List<Map<String, String>>> t : asked.entrySet())
				answer.put(t.getKey().equals("default") ? "request" : t.getKey(), t.getValue());
			out = asked.isEmpty() ? new byte[0] : xml(answer);
		}
		a.headers.put("anystatus", code + "/" + detail);
		a.headers.put("anysession", session);
		if (out.length > 0) {
			if (gzip) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
					z.write(out);
				}
				out = zipped.toByteArray();
			}
			if (aesKey != null) out = aes(Cipher.ENCRYPT_MODE, aesKey).doFinal(out);
		}
		a.body = out;
		return a;
	}

	private static Tables state(Tables answer, String code, String detail, String session) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("statecode", code);
		row.put("statemsg", detail);
		row.put("session", session);
		answer.put("default", List.of(row));
		return answer;
	}

	private static Cipher aes(int mode, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
		return cipher;
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Reads <AnyWay><table><row><column>value</column>...</row>...</table>...</AnyWay>. */
	static Tables parse(byte[] xml) throws Exception {
		Tables tables = new Tables();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		for (Element table : children(root)) {
			List<Map<String, String>> rows = new ArrayList<>();
			for (Element row : children(table)) {
				Map<String, String> values = new LinkedHashMap<>();
				for (Element column : children(row)) values.put(column.getTagName(), column.getTextContent());
				rows.add(values);
			}
			tables.put(table.getTagName(), rows);
		}
		return tables;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) list.add((Element) n);
		return list;
	}

	static byte[] xml(Tables tables) {
		StringBuilder s = new StringBuilder("<?xml version='1.0' encoding='utf-8'?><AnyWay>");
		for (Map.Entry<String, List<Map<String, String>>> t : tables.entrySet()) {
			s.append('<').append(t.getKey()).append('>');
			for (Map<String, String> row : t.getValue()) {
				s.append("<row>");
				for (Map.Entry<String, String> v : row.entrySet())
					s.append('<').append(v.getKey()).append('>').append(escape(v.getValue())).append("</").append(v.getKey()).append('>');
				s.append("</row>");
			}
			s.append("</").append(t.getKey()).append('>');
		}
		return s.append("</AnyWay>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static void main(String[] args) throws Exception {
		AhoServer server = new AhoServer(args.length > 1 ? args[1] : "demo-key");
		System.out.println("AhoServer at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8081, false));
		Thread.currentThread().join();
	}
}
