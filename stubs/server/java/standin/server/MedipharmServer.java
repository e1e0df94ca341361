/*
 * Stand-in for the distributor's sales server (its .jsp pages can't be had). It keeps its data in
 * an in-memory H2 database, built from the schema and data files in stubs/server/data, computes
 * each page's answer from those tables and the request's fields, and stores what registrations
 * send. Answers use the app's frame: "100●" + records (◈ between records, ● between fields) +
 * "▣"; a refused request answers "200●message▣".
 *
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=standin.server.MedipharmServer -Dexec.args=8080
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MedipharmServer {
	/** One page: the request's fields in, the answer's records out. */
	public interface Page {
		List<String[]> answer(Request req) throws Exception;
	}

	/** A request refused as a whole: answered with status 200 and the message. */
	public static class Refusal extends Exception {
		public Refusal(String message) {
			super(message);
		}
	}

	/** The posted form: each value split on ● (up_string, ms_string, de_string, ...). */
	public static class Request {
		public final Map<String, String> form;

		Request(Map<String, String> form) {
			this.form = form;
		}

		public String raw(String name) {
			String v = form.get(name);
			return v == null ? "" : v;
		}

		/** The value's fields, empty ones kept; a missing field reads as "". */
		public String[] fields(String name) {
			return raw(name).split("●", -1);
		}

		public String field(String name, int index) {
			String[] f = fields(name);
			return index < f.length ? f[index] : "";
		}

		/** The up_string field at index. */
		public String up(int index) {
			return field("up_string", index);
		}
	}

	private static final AtomicInteger DB_COUNT = new AtomicInteger();
	private final Connection db;
	private final Map<String, Page> pages = new HashMap<String, Page>();
	private final File dataDir;
	private HttpServer http;

	public MedipharmServer(File dataDir) throws Exception {
		this.dataDir = dataDir;
		db = DriverManager.getConnection("jdbc:h2:mem:medipharm" + DB_COUNT.incrementAndGet()
				+ ";DB_CLOSE_DELAY=-1;MODE=LEGACY", "sa", "");
		File[] scripts = dataDir.listFiles((d, n) -> n.endsWith(".sql"));
		Arrays.sort(scripts);
		for (File script : scripts) {
			String sql = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8)
					.replace("${data}", dataDir.getAbsolutePath().replace('\\', '/'));
			try (Statement st = db.createStatement()) {
				for (String one : sql.split(";\\s*(\\r?\\n|$)")) {
					if (one.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0) st.execute(one);
				}
			}
		}
		CommPages.register(this);
		BusinessPages.register(this);
		LedgerPages.register(this);
		PointPages.register(this);
		OrderPages.register(this);
		CollectPages.register(this);
		SchedulePages.register(this);
	}

	/** Serves path (for example "/Comm/CommLogin.jsp") with page. */
	public void page(String path, Page page) {
		pages.put(path, page);
	}

	/** The folder of the data files (files served by plain GET live in its files/ folder). */
	public File dataDir() {
		return dataDir;
	}

	/** Rows of a query, each value as text ("" for null). */
	public synchronized List<String[]> query(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			List<String[]> rows = new ArrayList<String[]>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					String v = rs.getString(i + 1);
					row[i] = v == null ? "" : v;
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/** The first column of the first row, or "" when there is none. */
	public String one(String sql, Object... args) throws SQLException {
		List<String[]> rows = query(sql, args);
		return rows.isEmpty() ? "" : rows.get(0)[0];
	}

	public synchronized int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
		return ps;
	}

	/** A whole amount with thousands commas, as the screens show money. */
	static String money(long amount) {
		return String.format(java.util.Locale.US, "%,d", amount);
	}

	static String money(String amount) {
		return money(Long.parseLong(amount));
	}

	/** Starts listening on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		if (http != null) http.stop(0);
		try {
			db.close();
		} catch (SQLException e) {
			// closing an in-memory database fails only when it is gone already
		}
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		Page page = pages.get(path);
		if (page == null) {
			File file = new File(new File(dataDir, "files"), path);
			if ("GET".equals(ex.getRequestMethod()) && file.isFile()
					&& file.getCanonicalPath().startsWith(new File(dataDir, "files").getCanonicalPath())) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = ("no page " + path).getBytes(StandardCharsets.UTF_8);
			}
		} else {
			String answer;
			try {
				List<String[]> records = page.answer(new Request(readForm(ex.getRequestBody())));
				StringBuilder sb = new StringBuilder("100●");
				for (int i = 0; i < records.size(); i++) {
					if (i > 0) sb.append('◈');
					sb.append(String.join("●", records.get(i)));
				}
				answer = sb.append('▣').toString();
			} catch (Refusal r) {
				answer = "200●" + r.getMessage() + "▣";
			} catch (Exception e) {
				e.printStackTrace();
				answer = "200●서버 오류: " + e + "▣";
			}
			body = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> readForm(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		MedipharmServer server = new MedipharmServer(new File(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("Medipharm stand-in server on http://127.0.0.1:" + server.start(port));
		Thread.currentThread().join();
	}
}
