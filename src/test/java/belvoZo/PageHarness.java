/*
 * Runs servlets outside a container. The harness writes a settings file from environment
 * variables, opens one shared connection, empties the tables before each test, and calls a
 * servlet's doGet or doPost with mocked request and response objects, capturing body, status,
 * content type and headers in a Page. Every call also checks that the servlet closed the database
 * connection it opened. Tests log in through the real login page and pass the returned sid on.
 */
package belvoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the servlets as Tomcat would, against the Firebird test database named by the EASE_DB*
 * variables (bin/test.sh sets them), through a conf/ease.ini of the tests' own under catalina.home.
 */
abstract class PageHarness {
	/**
	 * Counts user connections in Firebird's monitoring table; the count must be the same before
	 * and after each servlet call.
	 */
	static final String OPEN_ATTACHMENTS = "SELECT count(*) FROM mon$attachments WHERE mon$system_flag = 0";
	/**
	 * Deleted in this order: device before loop, and card_order_log and card before card_type.
	 */
	static final String[] TABLES = {"trans", "device", "loop", "card_order_log", "card", "card_type", "phpsession", "users"};
	static String home;
	static Connection db;
	/**
	 * User ids keep rising across tests even though the users table is emptied, so an inserted id
	 * never repeats.
	 */
	static int nextId = 1;

	static class Page {
		String body;
		int status = 200;
		String contentType;
		Map<String, String> headers = new HashMap<>();

		/**
		 * Pattern.quote makes markup with regex characters match literally. With limit -1 trailing
		 * empty parts are kept, so two occurrences give three parts and a count of 2.
		 */
		int count(String text) {
			return body.split(Pattern.quote(text), -1).length - 1;
		}
	}

	@BeforeAll
	static void setUpDatabase() throws Exception {
		// JUnit calls this once per test class, but the static connection is opened only by the
		// first class and reused by the rest.
		if (db != null)
			return;
		File dir = Files.createTempDirectory("ease-home").toFile();
		new File(dir, "conf").mkdir();
		try (FileWriter w = new FileWriter(new File(dir, "conf/ease.ini"))) {
			w.write("Host = " + System.getenv().getOrDefault("EASE_DB_HOST", "localhost") + "\n");
			w.write("User = " + System.getenv().getOrDefault("EASE_DB_USER", "SYSDBA") + "\n");
			w.write("Password = " + System.getenv("EASE_DB_PASSWORD") + "\n");
			w.write("Database = " + System.getenv().getOrDefault("EASE_DB", "/var/lib/firebird/3.0/data/ease-test.fdb") + "\n");
		}
		home = dir.getPath();
		System.setProperty("catalina.home", home);
		Database d = new Database();
		// A failed connection stops the whole class with the Database object's own message.
		if (!d.Connect())
			throw new IllegalStateException("test database: " + d.getErrorMsg());
		db = d.getConn();
	}

	@BeforeEach
	void emptyTables() throws Exception {
		// Restores the settings location in case a test pointed it elsewhere.
		System.setProperty("catalina.home", home);
		for (String t : TABLES)
			sql("DELETE FROM " + t);
	}

	static int sql(String sql, Object... args) throws Exception {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			return st.executeUpdate();
		}
	}

	static String value(String sql, Object... args) throws Exception {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			try (ResultSet rs = st.executeQuery()) {
				// Returns the first column of the first row as text, or null when there is no row.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** A users row; rights is acc_ess, card, reports, entry, devi_ces, device, loop. */
	static void user(String name, String passwrd, int encode, String retired, Object... rights) throws Exception {
		sql("INSERT INTO users (id, name, passwrd, encode, retired, acc_ess, card, reports, entry, devi_ces, device, loop)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", nextId++, name, passwrd, encode, retired,
				rights[0], rights[1], rights[2], rights[3], rights[4], rights[5], rights[6]);
	}

	/** A user with every right, logged in through the login page; returns the sid. */
	static String staff() throws Exception {
		user("staff", "pw", 0, "N", "Y", 4, "Y", 1, "Y", 2, 1);
		return login("staff", "pw");
	}

	static String login(String name, String passwd) throws Exception {
		Page p = post(new LoginPage(), "login", "user", name, "passwd", passwd, "action", "Login");
		// The sid is the first sid= number in the page body, and the pattern allows a minus sign;
		// null means the login gave no sid.
		Matcher m = Pattern.compile("sid=(-?[0-9]+)").matcher(p.body);
		return m.find() ? m.group(1) : null;
	}

	/** The parameters of base followed by more. */
	static String[] with(String[] base, String... more) {
		String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	static Page get(HttpServlet servlet, String path, String... params) throws Exception {
		return call(servlet, false, path, params);
	}

	static Page post(HttpServlet servlet, String path, String... params) throws Exception {
		return call(servlet, true, path, params);
	}

	private static Page call(HttpServlet servlet, boolean post, String path, String... params) throws Exception {
		Map<String, String> map = new LinkedHashMap<>();
		StringBuilder query = new StringBuilder();
		// Parameters come as name, value pairs. A repeated name keeps its last value in the map,
		// while the query string keeps every pair.
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
			query.append(query.length() > 0 ? "&" : "").append(params[i]).append('=').append(params[i + 1]);
		}
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Names that were not given answer null, as a real request does for a missing parameter.
		when(req.getParameter(anyString())).thenAnswer(a -> map.get(a.getArgument(0)));
		when(req.getQueryString()).thenReturn(query.toString());
		when(req.getRequestURI()).thenReturn("/ease/" + path);
		when(req.getContextPath()).thenReturn("/ease");
		when(req.getServerName()).thenReturn("localhost");
		when(req.getServerPort()).thenReturn(8080);
		when(req.getRemoteAddr()).thenReturn("127.0.0.1");

		Page page = new Page();
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		when(resp.getWriter()).thenReturn(writer);
		// Only addHeader, setStatus and setContentType are captured, and the status stays 200
		// unless the servlet sets it.
		doAnswer(a -> page.headers.put(a.getArgument(0), a.getArgument(1))).when(resp).addHeader(anyString(), anyString());
		doAnswer(a -> page.status = a.getArgument(0)).when(resp).setStatus(anyInt());
		doAnswer(a -> page.contentType = a.getArgument(0)).when(resp).setContentType(anyString());

		String open = value(OPEN_ATTACHMENTS);
		// getMethod finds only public methods, so each servlet must declare its doGet and doPost
		// public for this call to work.
		if (post)
			servlet.getClass().getMethod("doPost", HttpServletRequest.class, HttpServletResponse.class).invoke(servlet, req, resp);
		else
			servlet.getClass().getMethod("doGet", HttpServletRequest.class, HttpServletResponse.class).invoke(servlet, req, resp);
		// Flushing first puts everything the servlet printed into the body.
		writer.flush();
		page.body = out.toString();
		// A higher count after the call means the servlet left its connection open.
		assertEquals(open, value(OPEN_ATTACHMENTS), path + " left its connection open");
		return page;
	}
}
