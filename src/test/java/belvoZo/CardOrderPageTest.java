/*
 * Drives the card order page: posting an order adds a row to card_order_log, writes the card, then
 * redirects back to the order list, while GET requests with a print parameter return one receipt,
 * the day's receipts or a summary by card type and payment type. Before each test the tables are
 * emptied, a staff user logs in and two card types priced 25.50 and 10 are added. Every expected
 * total is therefore a sum of those two prices.
 */
package belvoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 11 to 14: ordering cards, receipts and the day's summary. */
class CardOrderPageTest extends PageHarness {
	/**
	 * Session id of the staff user, set anew before each test.
	 */
	String sid;

	/**
	 * JUnit runs the harness's table emptying before this subclass method, so the staff user and
	 * card types always go into empty tables.
	 */
	@BeforeEach
	void cardTypes() throws Exception {
		sid = staff();
		sql("INSERT INTO card_type (id, name, card_cost, no_expiry_flg) VALUES (1, 'Forever', 25.50, 1)");
		sql("INSERT INTO card_type (id, name, card_cost, no_expiry_flg) VALUES (2, 'Visitor', 10, 1)");
	}

	/**
	 * Posts the Add form with the given card number, type id, payment code and first name; the
	 * last name is the same for every order.
	 */
	Page order(String cardno, String type, String pay, String first) throws Exception {
		return post(new CardOrderPage(), "cardorder", "sid", sid, "action", "Add", "cardno", cardno, "cardtype", type,
				"paymenttype", pay, "firstname", first, "lastname", "Lee");
	}

	@Test
	void orderWritesLogAndCardThenRedirects() throws Exception {
		Page page = order("700", "1", "VI", "Ann");
		assertEquals(302, page.status);
		// A successful order answers with a redirect to the order list that carries the same sid,
		// rather than with a page body.
		assertEquals("http://localhost:8080/ease/cardorder?sid=" + sid, page.headers.get("Location"));
		assertEquals("700 1 VI Ann", value("SELECT card_number || ' ' || card_type || ' ' || payment_type || ' ' || first_name FROM card_order_log"));
		assertEquals("Ann", value("SELECT first_name FROM card WHERE number = 700"));

		order("701", "2", "CA", "Bob");
		// A log row dated one day back must stay out of today's list and total. Today's total is
		// 25.50 for the first order plus 10.00 for the second, giving 35.50.
		sql("INSERT INTO card_order_log (dt_order, card_number, card_type, payment_type, first_name) VALUES (DATEADD(-1 DAY TO CURRENT_TIMESTAMP), '9', 2, 'CA', 'Old')");
		Page list = get(new CardOrderPage(), "cardorder", "sid", sid);
		assertTrue(list.body.contains("id=\"cardorderform\""));
		assertTrue(list.body.contains("<td>Ann</td>"));
		assertTrue(list.body.contains("<td>Bob</td>"));
		assertFalse(list.body.contains("<td>Old</td>"));
		assertTrue(list.body.contains("<td>$35.50</td>"), "today's total");
		assertTrue(list.body.contains("Card Type Listing"));
		// The card type cost table prints costs without a currency sign, unlike the totals.
		assertTrue(list.body.contains("<td>25.50</td>"), "cost table");
	}

	@Test
	void orderIsRolledBackWhenTheCardCannotBeWritten() throws Exception {
		// The card number already exists, so writing the card fails after the log row was
		// inserted; zero log rows afterwards show that the log insert was rolled back with it.
		sql("INSERT INTO card (number, type_id) VALUES (800, 1)");
		Page page = order("800", "1", "VI", "Ann");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("Error: Card cannot be added."));
		assertEquals("0", value("SELECT count(*) FROM card_order_log"));
		assertEquals("0", value("SELECT count(*) FROM card WHERE first_name = 'Ann'"));

		// A card number that is not numeric fails earlier, at the log insert, and reports a
		// different error.
		Page notNumber = order("8x", "1", "VI", "Ann");
		assertTrue(notNumber.body.contains("Error: Failed to log down this purchase. Aborted."));
		assertEquals("0", value("SELECT count(*) FROM card_order_log"));
	}

	@Test
	void receiptOfOneOrder() throws Exception {
		order("700", "1", "VI", "Ann");
		// The log id is assigned by the database, so it is read back from the only row.
		String id = value("SELECT log_id FROM card_order_log");
		Page page = get(new CardOrderPage(), "cardorder", "sid", sid, "print", "receipt", "id", id);
		assertEquals("text/plain", page.contentType);
		assertTrue(page.body.contains("Parking Receipt " + id + "\n"));
		assertTrue(page.body.contains("Name: Ann Lee\n"));
		// Receipt lines are fixed-width plain text with number, type name and cost padded into
		// columns, so any change to the padding breaks these exact matches.
		assertTrue(page.body.contains("700       Forever             $25.50\n"));
		assertTrue(page.body.contains("Total:                        $25.50\n"));

		// An unknown id and a missing id each produce a single plain line instead of a receipt.
		assertEquals("Cannot load order with id 99999\n", get(new CardOrderPage(), "cardorder", "sid", sid, "print", "receipt", "id", "99999").body);
		assertEquals("Order id not specified.\n", get(new CardOrderPage(), "cardorder", "sid", sid, "print", "receipt").body);
	}

	@Test
	void receiptsAndSummaryOfToday() throws Exception {
		order("700", "1", "VI", "Ann");
		order("701", "1", "CA", "Bob");
		order("702", "2", "VI", "Cid");
		// Three orders today and one from the day before; the receipts list totals only today's,
		// 25.50 + 25.50 + 10.00 = 61.00.
		sql("INSERT INTO card_order_log (dt_order, card_number, card_type, payment_type, first_name) VALUES (DATEADD(-1 DAY TO CURRENT_TIMESTAMP), '9', 2, 'CA', 'Old')");

		Page receipts = get(new CardOrderPage(), "cardorder", "sid", sid, "print", "receipts");
		assertTrue(receipts.body.contains("id=\"cardorderlistreceipts\""));
		for (String name : new String[] {"Ann", "Bob", "Cid"})
			assertTrue(receipts.body.contains("<td>" + name + "</td>"), name);
		assertFalse(receipts.body.contains("<td>Old</td>"));
		assertTrue(receipts.body.contains("<td>$61.00</td>"));

		// Whitespace is stripped so the table cells match however the page indents them.
		String summary = get(new CardOrderPage(), "cardorder", "sid", sid, "print", "summary").body.replaceAll("\\s+", "");
		// The first type was ordered twice at 25.50, giving 51.00; by payment, VI covers 25.50 +
		// 10.00 = 35.50 and CA covers 25.50.
		assertTrue(summary.contains("<td>Forever</td><td>2</td><td>$25.50</td><td>51.00</td>"), summary);
		assertTrue(summary.contains("<td>Visitor</td><td>1</td><td>$10.00</td><td>10.00</td>"));
		assertTrue(summary.contains("<td>VI</td><td>2</td><td>$35.50</td>"));
		assertTrue(summary.contains("<td>CA</td><td>1</td><td>$25.50</td>"));
		// The grand total must appear twice, once under each summary table. Splitting with limit
		// -1 keeps a trailing empty part, so the number of parts minus one counts the occurrences.
		assertEquals(2, summary.split("<td>61.00</td>", -1).length - 1, "both totals");
	}

	@Test
	void printsHeadTodayWithItsMonthByDefault() throws Exception {
		java.time.LocalDate today = java.time.LocalDate.now();
		// Month and day come from int getters, so the expected heading has no leading zeros.
		String heading = "Cards ordered on: " + today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth();
		for (String print : new String[] {"summary", "receipts"})
			assertTrue(get(new CardOrderPage(), "cardorder", "sid", sid, "print", print).body.contains(heading), print);
	}

	@Test
	void printsOfATypedDate() throws Exception {
		order("700", "1", "VI", "Ann");
		// One order is placed today and one is inserted at a fixed past date, so each chosen day
		// must show only its own order.
		sql("INSERT INTO card_order_log (dt_order, card_number, card_type, payment_type, first_name) VALUES ('2025-01-07 09:00:00', '9', 2, 'CA', 'Jan')");
		java.time.LocalDate today = java.time.LocalDate.now();
		String y = "" + today.getYear(), m = "" + today.getMonthValue(), d = "" + today.getDayOfMonth();

		String summary = get(new CardOrderPage(), "cardorder", "sid", sid, "print", "summary", "Year", y, "Month", m, "Day", d).body;
		assertTrue(summary.contains("Cards ordered on: " + y + "-" + m + "-" + d));
		String cells = summary.replaceAll("\\s+", "");
		assertTrue(cells.contains("<td>Forever</td><td>1</td>"), summary);
		assertTrue(cells.contains("<td>VI</td><td>1</td>"));

		// Zero-padded month and day values select the same day as unpadded ones.
		String january = get(new CardOrderPage(), "cardorder", "sid", sid, "print", "summary", "Year", "2025", "Month", "01", "Day", "07").body;
		cells = january.replaceAll("\\s+", "");
		assertTrue(cells.contains("<td>Visitor</td><td>1</td>"), january);
		assertTrue(cells.contains("<td>CA</td><td>1</td>"));
		assertFalse(january.contains("<td>Forever</td>"));

		// The heading shows year, month and day as plain numbers, and the receipts follow the
		// typed date rather than today.
		String receipts = get(new CardOrderPage(), "cardorder", "sid", sid, "print", "receipts", "Year", "2025", "Month", "1", "Day", "7").body;
		assertTrue(receipts.contains("Cards ordered on: 2025-1-7"));
		assertTrue(receipts.contains("<td>Jan</td>"));
		assertFalse(receipts.contains("<td>Ann</td>"));
	}

	@Test
	void cardHoldersSubMenuOffersSellOrder() throws Exception {
		assertTrue(get(new CardsPage(), "cards", "sid", sid).body.contains("<a href=\"cardorder?sid=" + sid + "\">Sell/Order</a>"));
	}

	@Test
	void ordersNeedTheCardModifyRight() throws Exception {
		// Card right 3 lets a user list cards but is not enough to order them.
		user("viewer", "pw", 0, "N", "Y", 3, "N", 0, "N", 0, 0);
		String viewer = login("viewer", "pw");
		assertTrue(get(new CardOrderPage(), "cardorder", "sid", viewer).body.contains("Access Denied."));
		// A denied POST must leave the log empty.
		Page page = post(new CardOrderPage(), "cardorder", "sid", viewer, "action", "Add", "cardno", "1", "cardtype", "1");
		assertTrue(page.body.contains("Access Denied."));
		assertEquals("0", value("SELECT count(*) FROM card_order_log"));
	}
}
