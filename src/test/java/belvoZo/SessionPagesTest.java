/*
 * Covers the session pages: the main page menu with and without a session, login by password
 * against the users table with plain and encoded passwords, logout, the idle timeout, and the menu
 * links and page access that each right in the users row grants. Sessions live in the phpsession
 * table, and its enable flag and last access time decide whether a sid is still accepted.
 */
package belvoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 4: main page, login, logout, rights and sessions. */
class SessionPagesTest extends PageHarness {

	@Test
	void mainPageMenuFollowsTheSession() throws Exception {
		// Without a sid the menu offers only the main page and the login link.
		Page anon = get(new MainPage(), "index");
		assertTrue(anon.body.contains("<a href=\"index\">Main Page</a>"));
		assertTrue(anon.body.contains("<a href=\"login\">Login</a>"));
		assertFalse(anon.body.contains("Logout"));

		String sid = staff();
		Page page = get(new MainPage(), "index", "sid", sid);
		// Each menu link carries the sid so the next page finds the session.
		for (String link : new String[] {"index", "trans-mon", "cards", "status", "device", "logout"})
			assertTrue(page.body.contains("href=\"" + link + "?sid=" + sid + "\""), link);
		assertFalse(page.body.contains("href=\"login\""));
	}

	@Test
	void loginFormAndGoodPassword() throws Exception {
		assertTrue(get(new LoginPage(), "login").body.contains("id=\"loginform\""));
		user("ann", "secret", 0, "N", "Y", 1, "N", 0, "N", 0, 0);
		// The form is posted once here to read the page, and login posts it again, so the user
		// holds two sessions and the second sid is the one checked.
		Page page = post(new LoginPage(), "login", "user", "ann", "passwd", "secret", "action", "Login");
		assertTrue(page.body.contains("Logged in successfully."));
		String sid = login("ann", "secret");
		assertEquals("1", value("SELECT enable FROM phpsession WHERE id = ?", sid));
		// The success page links onward with the new sid.
		assertTrue(page.body.contains("cards?sid="));
	}

	@Test
	void loginRefusesWrongPasswordUnknownAndRetiredUsers() throws Exception {
		user("ann", "secret", 0, "N", "Y", 1, "N", 0, "N", 0, 0);
		user("old", "secret", 0, "Y", "Y", 1, "N", 0, "N", 0, 0);
		// A wrong password, an unknown name and a retired user all get the same answer, with no
		// sid.
		for (String[] tryIt : new String[][] {{"ann", "wrong"}, {"nobody", "secret"}, {"old", "secret"}}) {
			Page page = post(new LoginPage(), "login", "user", tryIt[0], "passwd", tryIt[1], "action", "Login");
			assertTrue(page.body.contains("Access denied."), tryIt[0]);
			assertFalse(page.body.contains("sid="), tryIt[0]);
		}
		// Refused logins create no session rows.
		assertEquals("0", value("SELECT count(*) FROM phpsession"));
	}

	@Test
	void encodedPasswordIsDecodedBeforeTheCompare() throws Exception {
		// The stored password is kept encoded (encode 1): only the plain password logs in, and the
		// stored text itself is refused.
		user("enc", "luzp2", 1, "N", "Y", 1, "N", 0, "N", 0, 0);
		assertNotNull(login("enc", "pass1"));
		assertNull(login("enc", "luzp2"));
		UserSession session = new UserSession();
		// Login is also called directly on a UserSession with the harness connection.
		assertTrue(session.Login(db, "enc", "pass1"));
		assertEquals("", session.getDecodedPassword(), "the decoded password is not kept");
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		String sid = staff();
		Page page = get(new LogoutPage(), "logout", "sid", sid);
		assertTrue(page.body.contains("You are logged out."));
		assertTrue(page.body.contains("<a href=\"login\">Login</a>"));
		// Logout clears the enable flag instead of deleting the row, and the old sid is denied
		// from then on.
		assertEquals("0", value("SELECT enable FROM phpsession WHERE id = ?", sid));
		assertTrue(get(new CardsPage(), "cards", "sid", sid).body.contains("Access Denied."));
	}

	@Test
	void unknownOrIdleSessionsAreDenied() throws Exception {
		// An unknown sid and a request with no sid are both denied.
		assertTrue(get(new CardsPage(), "cards", "sid", "12345").body.contains("Access Denied."));
		assertTrue(get(new CardsPage(), "cards").body.contains("Access Denied."));

		String sid = staff();
		// dt_last set 19 minutes back is still accepted while 21 minutes back is denied, so the
		// idle limit lies between the two.
		sql("UPDATE phpsession SET dt_last = DATEADD(-19 MINUTE TO CURRENT_TIMESTAMP) WHERE id = ?", sid);
		assertFalse(get(new CardsPage(), "cards", "sid", sid).body.contains("Access Denied."));
		sql("UPDATE phpsession SET dt_last = DATEADD(-21 MINUTE TO CURRENT_TIMESTAMP) WHERE id = ?", sid);
		assertTrue(get(new CardsPage(), "cards", "sid", sid).body.contains("Access Denied."));
		// once idle, the session stays ended
		assertTrue(get(new CardsPage(), "cards", "sid", sid).body.contains("Access Denied."));
	}

	@Test
	void rightsComeFromTheUsersRow() throws Exception {
		// card viewer: card right 3 lists cards but may not add or modify them
		user("viewer", "pw", 0, "N", "Y", 3, "N", 1, "Y", 1, 1);
		String sid = login("viewer", "pw");
		Page main = get(new MainPage(), "index", "sid", sid);
		assertTrue(main.body.contains("cards?sid="));
		assertTrue(main.body.contains("status?sid="));
		assertFalse(main.body.contains("trans-mon?sid="), "reports is N");
		assertFalse(main.body.contains("device?sid="), "device right 1 is below 2");
		assertTrue(get(new CardModPage(), "cardmod", "sid", sid).body.contains("Access Denied."));
		assertTrue(get(new TransPage(), "trans-mon", "sid", sid).body.contains("Access Denied."));
		assertTrue(get(new DevicePage(), "device", "sid", sid).body.contains("Access Denied."));
		// Loop right 1 is enough for the status page.
		assertFalse(get(new StatusPage(), "status", "sid", sid).body.contains("Access Denied."));

		// access N: no cards at any level; loop 0: no status
		user("gate", "pw", 0, "N", "N", 9, "Y", 1, "Y", 2, 0);
		sid = login("gate", "pw");
		main = get(new MainPage(), "index", "sid", sid);
		assertFalse(main.body.contains("cards?sid="));
		assertFalse(main.body.contains("status?sid="));
		assertTrue(main.body.contains("trans-mon?sid="));
		assertTrue(main.body.contains("device?sid="));
		// Card right 9 grants nothing while access is N.
		assertTrue(get(new CardsPage(), "cards", "sid", sid).body.contains("Access Denied."));
		assertTrue(get(new StatusPage(), "status", "sid", sid).body.contains("Access Denied."));
	}
}
