/*
 * Points catalina.home at an empty directory so no database settings can be read, then checks that
 * every page, and the login form's POST, shows the connection error instead of failing. A settings
 * file with a wrong password then makes the page show the error text from the refused database
 * login.
 */
package belvoZo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;

/** Job 17: the error page when the database can't be reached. */
class DatabaseErrorTest extends PageHarness {
	static final HttpServlet[] PAGES = {new MainPage(), new LoginPage(), new LogoutPage(), new TransPage(), new TransSearchPage(),
			new CardsPage(), new CardSearchPage(), new CardModPage(), new CardOrderPage(), new StatusPage(), new DevicePage(),
			new DeviceModPage()};

	@Test
	void everyPageShowsTheReason() throws Exception {
		// The harness resets catalina.home before each test, so this change stays within this
		// test.
		File empty = Files.createTempDirectory("ease-none").toFile();
		System.setProperty("catalina.home", empty.getPath());
		for (HttpServlet servlet : PAGES) {
			Page page = get(servlet, "page");
			assertTrue(page.body.contains("Cannot connect to database due to the following error:"), servlet.getClass().getName());
		}
		Page login = post(new LoginPage(), "login", "user", "ann", "passwd", "pw", "action", "Login");
		assertTrue(login.body.contains("Cannot connect to database due to the following error:"), "login POST");

		new File(empty, "conf").mkdir();
		try (FileWriter w = new FileWriter(new File(empty, "conf/ease.ini"))) {
			w.write("Host = localhost\nUser = SYSDBA\nPassword = not-the-password\nDatabase = /var/lib/firebird/3.0/data/ease-test.fdb\n");
		}
		// The written settings reach the server but fail authentication.
		Page page = get(new MainPage(), "index");
		assertTrue(page.body.contains("<div class=\"error\">Your user name and password are not defined"), page.body);
	}
}
