/*
 * Exercises the card holder pages. CardModPage adds and updates cards, storing only the start,
 * expiry and use count that each card type calls for. CardsPage lists cards fifty to a page with
 * modify links and a full spreadsheet export. CardSearchPage filters by name, licence, type and
 * report type and pages the same way. The five card types added before each test differ only in
 * their flags, and those flags decide which dates and which debit count get stored.
 */
package belvoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 7 to 10: card listing, search, add and modify. */
class CardPagesTest extends PageHarness {
	String sid;

	@BeforeEach
	void cardTypes() throws Exception {
		sid = staff();
		// Regular has no flags, Debit has debit_flg with 10 uses, Monthly has monthly_flg, Season
		// adds a global expiry and Forever has no_expiry_flg.
		sql("INSERT INTO card_type (id, name, card_cost) VALUES (1, 'Regular', 25)");
		sql("INSERT INTO card_type (id, name, card_cost, debit_flg, uses) VALUES (2, 'Debit', 10, 1, 10)");
		sql("INSERT INTO card_type (id, name, card_cost, monthly_flg) VALUES (3, 'Monthly', 40, 1)");
		sql("INSERT INTO card_type (id, name, card_cost, monthly_flg, global_expiry, exp_iry) VALUES (4, 'Season', 90, 1, 1, '2027-01-31 23:59:59')");
		sql("INSERT INTO card_type (id, name, card_cost, no_expiry_flg) VALUES (5, 'Forever', 99, 1)");
	}

	/**
	 * Builds the full modify form, with dates as month/day/year plus times. The extra pairs are
	 * appended after it, and the harness keeps the last value of a repeated name, so each extra
	 * pair overrides the default of the same name.
	 */
	static String[] card(String sid, String action, String cardno, String type, String... more) {
		String[] base = {"sid", sid, "action", action, "cardno", cardno, "cardtype", type, "firstname", "Ann", "lastname", "Lee",
				"startdate", "12/01/2026", "starttime", "08:30:00", "expirydate", "12/31/2026", "expirytime", "17:45:00", "term", "7"};
		return with(base, more);
	}

	/**
	 * Returns start, expiry and uses left as one string, with '-' for a missing date, so one
	 * assertion checks all three columns.
	 */
	static String dates(int number) throws Exception {
		return value("SELECT coalesce(cast(start_dt AS VARCHAR(24)), '-') || ' ' || coalesce(cast(exp_iry AS VARCHAR(24)), '-')"
				+ " || ' ' || debit_left FROM card WHERE number = ?", number);
	}

	@Test
	void addStoresTheDatesItsCardTypeCallsFor() throws Exception {
		assertTrue(get(new CardModPage(), "cardmod", "sid", sid).body.contains("value=\"Add\""));
		// Adds one card of each type, numbered 101 to 105, from the same form values.
		for (int type = 1; type <= 5; type++) {
			Page page = post(new CardModPage(), "cardmod", card(sid, "Add", "10" + type, "" + type));
			assertTrue(page.body.contains("Card added/changed successfully."), "type " + type);
		}
		// Regular keeps both dates with their times.
		assertEquals("2026-12-01 08:30:00.0000 2026-12-31 17:45:00.0000 0", dates(101), "regular");
		// Debit keeps the start, stores no expiry and takes the form's term 7 as its uses left,
		// not the type's 10.
		assertEquals("2026-12-01 08:30:00.0000 - 7", dates(102), "debit");
		// Monthly keeps only the expiry day, with its time moved to the end of that day.
		assertEquals("- 2026-12-31 23:59:59.0000 0", dates(103), "monthly");
		assertEquals("- - 0", dates(104), "monthly with global expiry");
		assertEquals("- - 0", dates(105), "no expiry");
		assertEquals("Ann", value("SELECT first_name FROM card WHERE number = 101"));

		// A card number containing a letter and a number that is already used fail with the same
		// message.
		Page bad = post(new CardModPage(), "cardmod", card(sid, "Add", "12a", "1"));
		assertTrue(bad.body.contains("Error: Cannot add/change the card.."));
		Page twice = post(new CardModPage(), "cardmod", card(sid, "Add", "101", "1"));
		assertTrue(twice.body.contains("Error: Cannot add/change the card.."));
	}

	@Test
	void modifyShowsTheCardAndStoresChangesWithANewNumber() throws Exception {
		post(new CardModPage(), "cardmod", card(sid, "Add", "500", "1"));
		// Opening the page with a card number fills the form from the stored card and switches the
		// button to Update.
		Page form = get(new CardModPage(), "cardmod", "sid", sid, "cardno", "500");
		assertTrue(form.body.contains("name=\"id\" id=\"id\" value=\"500\""));
		assertTrue(form.body.contains("id=\"firstname\" maxlength=\"40\" value=\"Ann\""));
		assertTrue(form.body.contains("id=\"startdate\" maxlength=\"10\" size=\"15\" value=\"12/01/2026\""));
		assertTrue(form.body.contains("value=\"Update\""));

		// id names the stored card and cardno the new number, so this update renumbers card 500 as
		// 501 while also changing the first name and the expiry date.
		Page page = post(new CardModPage(), "cardmod", card(sid, "Update", "501", "1", "id", "500", "firstname", "Bea",
				"expirydate", "01/15/2027"));
		assertTrue(page.body.contains("Card added/changed successfully."));
		assertNull(value("SELECT number FROM card WHERE number = 500"));
		assertEquals("Bea", value("SELECT first_name FROM card WHERE number = 501"));
		assertEquals("2026-12-01 08:30:00.0000 2027-01-15 17:45:00.0000 0", dates(501));
	}

	@Test
	void updateStoresTheDatesItsCardTypeCallsFor() throws Exception {
		post(new CardModPage(), "cardmod", card(sid, "Add", "600", "1"));
		// One card is moved through three types, and each update writes only the fields the new
		// type calls for.
		post(new CardModPage(), "cardmod", card(sid, "Update", "600", "2", "id", "600", "startdate", "02/01/2027", "term", "3"));
		// Debit takes the new start and term 3, and the expiry stored by the add is not cleared,
		// unlike when a debit card is added.
		assertEquals("2027-02-01 08:30:00.0000 2026-12-31 17:45:00.0000 3", dates(600), "debit: start and uses");
		post(new CardModPage(), "cardmod", card(sid, "Update", "600", "3", "id", "600", "expirydate", "03/31/2027"));
		assertEquals("2027-02-01 08:30:00.0000 2027-03-31 23:59:59.0000 3", dates(600), "monthly: expiry at day end");
		// No-expiry changes only the type; the posted expiry date is ignored.
		post(new CardModPage(), "cardmod", card(sid, "Update", "600", "5", "id", "600", "expirydate", "04/30/2027"));
		assertEquals("2027-02-01 08:30:00.0000 2027-03-31 23:59:59.0000 3", dates(600), "no expiry: dates untouched");
		assertEquals("5", value("SELECT type_id FROM card WHERE number = 600"));
	}

	@Test
	void listPagesBy50WithModifyLinksAndFullSpreadsheet() throws Exception {
		// 51 cards fill one page of 50 and leave one row for page 2.
		for (int i = 1; i <= 51; i++)
			sql("INSERT INTO card (number, type_id, first_name, last_name) VALUES (?, 1, 'F', 'L')", 1000 + i);
		Page first = get(new CardsPage(), "cards", "sid", sid);
		// Every data row begins with a tr whose class starts with c, so counting that prefix
		// counts the rows.
		assertEquals(50, first.count("<tr class=\"c"));
		assertTrue(first.body.contains("<a href=\"cardmod?sid=" + sid + "&amp;cardno=1001\">1001</a>"));
		assertFalse(first.body.contains(">1051<"));
		assertTrue(first.body.contains("&lt;&lt;-- Back"));
		assertTrue(first.body.contains("cards?sid=" + sid + "&amp;page=2\">Next"));

		Page second = get(new CardsPage(), "cards", "sid", sid, "page", "2");
		assertEquals(1, second.count("<tr class=\"c"));
		assertTrue(second.body.contains(">1051</a>"));
		assertTrue(second.body.contains("cards?sid=" + sid + "&amp;page=1\">&lt;&lt;-- Back"));

		// page 0 with xls asks for the spreadsheet, which comes as an attachment holding all 51
		// rows with no paging.
		Page xls = get(new CardsPage(), "cards", "sid", sid, "page", "0", "xls", "1");
		assertEquals("attachment; filename=CardHolders.xls", xls.headers.get("Content-Disposition"));
		assertEquals(51, xls.count("<tr class=\"c"));

		// A user with card right 1 sees card numbers as plain cells with no modify link.
		user("viewer", "pw", 0, "N", "Y", 1, "N", 0, "N", 0, 0);
		Page viewed = get(new CardsPage(), "cards", "sid", login("viewer", "pw"));
		assertFalse(viewed.body.contains("cardmod?"));
		assertTrue(viewed.body.contains("<td>1001</td>"));
	}

	@Test
	void searchByFieldsAndReportType() throws Exception {
		assertTrue(get(new CardSearchPage(), "cardsearch", "sid", sid).body.contains("id=\"cardsearchform\""));
		// Expiry dates are set relative to now, so the report types sort the cards the same way on
		// any run.
		String soon = "DATEADD(3 DAY TO CURRENT_TIMESTAMP)", later = "DATEADD(30 DAY TO CURRENT_TIMESTAMP)";
		sql("INSERT INTO card (number, type_id, last_name, license_2, exp_iry) VALUES (1, 1, 'Soon', 'AB1', " + soon + ")");
		sql("INSERT INTO card (number, type_id, last_name, exp_iry) VALUES (2, 1, 'Later', " + later + ")");
		sql("INSERT INTO card (number, type_id, last_name, exp_iry) VALUES (3, 1, 'Past', DATEADD(-1 DAY TO CURRENT_TIMESTAMP))");
		sql("INSERT INTO card (number, type_id, last_name) VALUES (4, 5, 'Never')");

		// Each case gives the last names expected, then the search parameters, and every name not
		// listed must be absent. Report type 0 keeps unexpired and never-expiring cards, 1 only
		// expired ones, 2 those expiring within daysLeft days (3 days is inside 7, 30 is not) and
		// 3 all of them. The name and licence filters match whatever the case.
		String[][] cases = {
				{"Soon Later Never", "reporttype", "0"},
				{"Past", "reporttype", "1"},
				{"Soon", "reporttype", "2", "daysLeft", "7"},
				{"Soon Later Past Never", "reporttype", "3"},
				{"Later", "reporttype", "0", "lastname", "la"},
				{"Soon", "license1", "ab1"},
				{"Never", "cardtype", "5"},
		};
		for (String[] c : cases) {
			// The case's own parameters follow the sid and the Search action.
			String[] params = with(new String[] {"sid", sid, "action", "Search"}, java.util.Arrays.copyOfRange(c, 1, c.length));
			Page page = get(new CardSearchPage(), "cardsearch", params);
			// A match shows as a cell that starts with the last name and a comma.
			for (String name : new String[] {"Soon", "Later", "Past", "Never"})
				assertEquals(c[0].contains(name), page.body.contains("<td>" + name + ", "), String.join(" ", c) + ": " + name);
		}
	}

	@Test
	void searchPagesBy50AndSpreadsheetHoldsEveryMatch() throws Exception {
		// 51 cards share one last name and one card has another, so the lowercase search must
		// match exactly the 51.
		for (int i = 1; i <= 51; i++)
			sql("INSERT INTO card (number, type_id, last_name) VALUES (?, 5, 'Kay')", i);
		sql("INSERT INTO card (number, type_id, last_name) VALUES (99, 5, 'Other')");
		Page first = get(new CardSearchPage(), "cardsearch", "sid", sid, "action", "Search", "lastname", "kay");
		assertEquals(50, first.count("<tr class=\"c"));
		assertTrue(first.body.contains("&amp;page=2\">Next"));
		Page second = get(new CardSearchPage(), "cardsearch", "sid", sid, "action", "Search", "lastname", "kay", "page", "2");
		assertEquals(1, second.count("<tr class=\"c"));
		assertTrue(second.body.contains(">51</a>"));
		// The spreadsheet of a search holds every match, not just the first page.
		Page xls = get(new CardSearchPage(), "cardsearch", "sid", sid, "action", "Search", "lastname", "kay", "xls", "1");
		assertEquals("attachment; filename=CardHolders.xls", xls.headers.get("Content-Disposition"));
		assertEquals(51, xls.count("<tr class=\"c"));
	}
}
