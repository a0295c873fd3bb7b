/*
 * Tests the transaction monitor page and the transaction search page against database rows seeded
 * before each test. The setup inserts card types, cards, a loop and two devices. The tran helper
 * adds transactions at SQL-computed times. Each test renders a page through get with request
 * parameter pairs, then checks its HTML by counting rows that start with class "c" or by looking
 * for cell text and links.
 */
package belvoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: the transaction monitor and search. */
class TransPagesTest extends PageHarness {
	/**
	 * Staff session id from staff(); each request passes it as "sid", and the monitor's refresh
	 * header and links are expected to echo it.
	 */
	String sid;

	/**
	 * Card 1001 is a Regular card with both licenses and Main St; card 1002 is a Staff card with
	 * no licenses. Both devices sit on loop 1, and the filter cases below depend on these ids.
	 */
	@BeforeEach
	void siteRows() throws Exception {
		sid = staff();
		sql("INSERT INTO card_type (id, name, card_cost) VALUES (1, 'Regular', 25)");
		sql("INSERT INTO card_type (id, name, card_cost) VALUES (2, 'Staff', 0)");
		sql("INSERT INTO card (number, type_id, company_name, license_1, license_2, str_eet) VALUES (1001, 1, 'Acme Ltd', 'ABC123', 'XYZ9', 'Main St')");
		sql("INSERT INTO card (number, type_id, company_name, str_eet) VALUES (1002, 2, 'Bolt Inc', 'Side St')");
		sql("INSERT INTO loop (id, name) VALUES (1, 'Loop A')");
		sql("INSERT INTO device (id, name, loop_id) VALUES (1, 'North Gate', 1)");
		sql("INSERT INTO device (id, name, loop_id) VALUES (2, 'South Gate', 1)");
	}

	/**
	 * The when argument is spliced into the SQL text so it can be a SQL time expression, while the
	 * other values are bound; error 0 stores "Accepted" and any other code stores "Refused".
	 */
	static void tran(String when, int card, int device, String first, int error) throws Exception {
		sql("INSERT INTO trans (dat_e, card_no, device_id, first_name, last_name, error_code, error_desc) VALUES ("
				+ when + ", ?, ?, ?, 'Lee', ?, ?)", card, device, first, error, error == 0 ? "Accepted" : "Refused");
	}

	@Test
	void monitorListsTodaysNewestFirstUpTo100() throws Exception {
		// Inserts 100 rows at 0 to 99 seconds past today's midnight, plus Newest at 01:00 and one
		// row from yesterday, giving 101 rows for today; a 100-row cap must therefore drop Old0.
		for (int i = 0; i < 100; i++)
			tran("DATEADD(" + i + " SECOND TO CAST(CURRENT_DATE AS TIMESTAMP))", 1002, 2, "Old" + i, 0);
		tran("DATEADD(3600 SECOND TO CAST(CURRENT_DATE AS TIMESTAMP))", 1001, 1, "Newest", 0);
		tran("DATEADD(-1 DAY TO CURRENT_TIMESTAMP)", 1001, 1, "Yesterday", 0);

		Page page = get(new TransPage(), "trans-mon", "sid", sid);
		assertEquals(100, page.count("<tr class=\"c"));
		assertFalse(page.body.contains("Yesterday"));
		assertFalse(page.body.contains("<td>Old0</td>"), "the oldest of 101 is past the first 100");
		assertTrue(page.body.indexOf("<td>Newest</td>") < page.body.indexOf("<td>Old99</td>"));
		for (String cell : new String[] {"Acme Ltd", "Regular", "North Gate", "ABC123", "XYZ9", "Accepted"})
			assertTrue(page.body.contains("<td>" + cell + "</td>"), cell);
		assertEquals("10; url=/ease/trans-mon?sid=" + sid, page.headers.get("refresh"));
		assertTrue(page.body.contains("trans-mon?sid=" + sid + "&amp;page=0&amp;xls=1"));

		// The spreadsheet export is not capped, so it should hold all 101 of today's rows.
		Page xls = get(new TransPage(), "trans-mon", "sid", sid, "page", "0", "xls", "1");
		assertEquals("attachment; filename=Transactions.xls", xls.headers.get("Content-Disposition"));
		assertEquals(101, xls.count("<tr class=\"c"), "the spreadsheet holds every row of today");
	}

	static String[] search(String sid, String... more) {
		// Pairs alternate name then value; action "0" and blank date and time fields stand for an
		// unfiltered search.
		String[] base = {"sid", sid, "action", "0", "fromy", "", "fromm", "", "fromd", "", "fromh", "", "fromi", "", "froms", "",
				"toy", "", "tom", "", "tod", "", "toh", "", "toi", "", "tos", ""};
		return with(base, more);
	}

	@Test
	void searchFormAndFilters() throws Exception {
		Page form = get(new TransSearchPage(), "trans-search", "sid", sid);
		assertTrue(form.body.contains("id=\"transsearchform\""));
		assertFalse(form.body.contains("<tr class=\"c"));

		// with no filter the search lists today's rows
		tran("DATEADD(10 HOUR TO CAST(CURRENT_DATE AS TIMESTAMP))", 1001, 1, "Ann", 0);
		tran("DATEADD(11 HOUR TO CAST(CURRENT_DATE AS TIMESTAMP))", 1002, 2, "Bob", 3);
		tran("DATEADD(12 HOUR TO CAST(CURRENT_DATE AS TIMESTAMP))", 1002, 1, "Cid", 0);
		// Gives {year, month, day} as zero-padded strings from the ISO date.
		String[] day = java.time.LocalDate.now().toString().split("-");

		// Each case starts with the expected first names; the rest are filter pairs. Ann, Bob and
		// Cid fall at 10:00, 11:00 and 12:00, so "from 10:30" keeps Bob and Cid. Bob alone has a
		// nonzero error, which is why action 2 selects only him. "xy" matches Ann through
		// license_2.
		String[][] cases = {
				{"Ann Bob Cid"},
				{"Bob Cid", "fromy", day[0], "fromm", day[1], "fromd", day[2], "fromh", "10", "fromi", "30"},
				{"Ann Bob", "toy", day[0], "tom", day[1], "tod", day[2], "toh", "11", "toi", "30"},
				{"Ann", "cardno", "1001"},
				{"Bob", "firstname", "b"},
				{"Bob Cid", "companyname", "bol"},
				{"Ann Cid", "action", "1"},
				{"Bob", "action", "2"},
				{"Bob Cid", "cardtype", "2"},
				{"Ann Cid", "devicetype", "1"},
				{"Ann", "street", "main st"},
				{"", "license1", "zzz"},
				{"Ann", "license1", "abc"},
				{"Ann", "license1", "xy"},
		};
		for (String[] c : cases) {
			String[] more = java.util.Arrays.copyOfRange(c, 1, c.length);
			Page page = get(new TransSearchPage(), "trans-search", search(sid, more));
			// An empty expectation such as the "zzz" case requires all three names to be absent.
			for (String name : new String[] {"Ann", "Bob", "Cid"})
				assertEquals(c[0].contains(name), page.body.contains("<td>" + name + "</td>"), String.join(" ", c) + ": " + name);
		}
	}

	@Test
	void searchPagesBy50() throws Exception {
		// With 51 rows and pages of 50, page 2 should hold only the oldest row, T0.
		for (int i = 0; i < 51; i++)
			tran("DATEADD(" + i + " SECOND TO CAST(CURRENT_DATE AS TIMESTAMP))", 1001, 1, "T" + i, 0);
		Page first = get(new TransSearchPage(), "trans-search", search(sid));
		assertEquals(50, first.count("<tr class=\"c"));
		assertTrue(first.body.contains("&lt;&lt;-- Back"));
		// The first page links forward to page 2 but has no link to page 1.
		assertFalse(first.body.contains("&amp;page=1\""));
		assertTrue(first.body.contains("&amp;page=2\">Next"));

		Page second = get(new TransSearchPage(), "trans-search", search(sid, "page", "2"));
		assertEquals(1, second.count("<tr class=\"c"));
		assertTrue(second.body.contains("<td>T0</td>"));
		assertTrue(second.body.contains("&amp;page=1\">&lt;&lt;-- Back"));

		Page xls = get(new TransSearchPage(), "trans-search", search(sid, "xls", "1"));
		assertEquals("attachment; filename=Transactions.xls", xls.headers.get("Content-Disposition"));
		assertEquals(51, xls.count("<tr class=\"c"), "the spreadsheet holds every match");
	}
}
