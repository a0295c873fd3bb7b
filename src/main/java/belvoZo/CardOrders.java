/*
 * Loads card order rows from card_order_log joined with card_type and renders them as JDOM XHTML
 * elements and as a plain-text receipt. It also builds daily summaries grouped by card type and by
 * payment method. LoadTable and its LoadDate/LoadToday wrappers fill Table, which GetTable and
 * OutputTable read. LoadCardTypeOrderedTable fills ctoTable for OrderedSummaryTable, and
 * LoadPaymentSummaryTable fills psTable for PaymentSummaryTable, so each loader must succeed
 * before its renderer runs. The param vector carries positional bind values into LoadTable's WHERE
 * clause, and sid is put into the generated links and forms.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.jdom2.Element;

public class CardOrders {

	/**
	 * Rows per page for the page-based LoadTable; page 2 starts at row 100 and reads up to 50
	 * rows.
	 */
	public static final int PAGE_SIZE = 50;
		
	/**
	 * CardOrder objects from the most recent LoadTable call; it is cleared at the start of each
	 * call, so a failed query can leave it empty or partly filled.
	 */
	private Vector Table = new Vector();
	
    /**
     * Bind values for the ? placeholders in the WHERE text given to LoadTable, applied in order as
     * parameters 1, 2 and so on; a caller supplying its own WHERE must fill this to match.
     */
    private Vector param = new Vector();

	/**
	 * Parallel to paymenttypeids: the label at index i is submitted as the id at the same index,
	 * so both arrays must keep the same length and order.
	 */
	public static final String[] paymenttypes = {"VISA", "MasterCard", "Check", "Cash"};
	public static final String[] paymenttypeids = {CardOrder.PAY_VISA, CardOrder.PAY_MASTERCARD, CardOrder.PAY_CHECK, CardOrder.PAY_CASH};

	public String id;
	public Timestamp DtOrder;
	public String cardno;
	public String cardtype;
	public String paymenttype;
	public String firstname;
	public String lastname;
	public String action;
	public int searchpage;
	
	/**
	 * Session id added to the links and hidden form fields this class builds, so follow-up
	 * requests stay in the same session.
	 */
	public String sid;
	
	public CardOrders() {
		Clear();
	}
	
	/**
	 * Resets the search fields to empty strings and page 0 and drops any pending bind values, so a
	 * reused instance does not carry an old filter into LoadTable.
	 */
	public void Clear()	{
		cardno = "";
		firstname = "";
		lastname = "";
		cardtype = "";
		action = "";
		searchpage = 0;
		paymenttype = "";
		
		param.clear();
	}
	
	/**
	 * Vector.toArray fills the given array when it is big enough and sets the slot after the last
	 * element to null, so with no rows this returns a one-element array holding null; callers skip
	 * null entries.
	 */
	public CardOrder[] GetTable() {
		return (CardOrder[])Table.toArray(new CardOrder[1]);
	}
	
	/**
	 * Builds a header row, one row per loaded order with a Print link, and a total row; the total
	 * adds each Cost parsed as a double and skips any that fail to parse, so costs "12.5", "7" and
	 * "n/a" give "$19.50".
	 */
	public Element OutputTable() {
		Element table = new Element("table");
		CardOrder[] t = GetTable();
		Element td;
		
		double sum = 0;
		
		Element tr = new Element("tr");
		tr.addContent(new Element("th").addContent("Number"));
		tr.addContent(new Element("th").addContent("Type"));
		tr.addContent(new Element("th").addContent("First Name"));
		tr.addContent(new Element("th").addContent("Last Name"));
		tr.addContent(new Element("th").addContent("Cost"));
		tr.addContent(new Element("th").addContent(""));
		table.addContent(tr);
		
		for (int i = 0; i < t.length; i++) {
			CardOrder c = t[i];
			if (c != null) {
				tr = new Element("tr");
				// Query parameters for the receipt link as name/value pairs: the session,
				// print=receipt and the order's LogId.
				String[] param = {"sid", sid, "print", "receipt", "id", Integer.toString(c.LogId) };
				Element lnkPrint = ElemFactory.Anchor("Print", "cardorder", param);
				lnkPrint.setAttribute("onclick", "this.target = '_blank';");
				
				tr.addContent(new Element("td").addContent(c.CardNumber));
				tr.addContent(new Element("td").addContent(c.CardTypeName));
				tr.addContent(new Element("td").addContent(c.FirstName));
				tr.addContent(new Element("td").addContent(c.LastName));
				tr.addContent(new Element("td").addContent("$" + c.Cost));
				tr.addContent(new Element("td").addContent(lnkPrint));
				
				try {
					sum += Double.parseDouble(c.Cost);
				} catch (Exception e) { }
				table.addContent(tr);
			}
		}
		
		tr = new Element("tr");
		// Spans the four name and type columns so the total lands under Cost.
		td = new Element("td").setAttribute("colspan", "4");
		td.addContent("Total:");
		tr.addContent(td);
		DecimalFormat ft = new DecimalFormat("0.00");
		String strtotal = ft.format(sum);
		td = new Element("td").addContent("$" + strtotal);
		tr.addContent(td);
		table.addContent(tr);
		
		Element div = new Element("div").setAttribute("id", "cardorderlist");
		div.addContent(table);
		
		return div;
	}
	
	public Element OrderSearchForm()
	{
		String[] strs;
		
		// The same array is reused for the summary link, with only the print value changed from
		// receipts to summary.
		strs = new String[] { "sid", sid, "print", "receipts" };
		Element lnkReceipts = ElemFactory.Anchor("Print All Receipts", "cardorder", strs).setAttribute("onclick", "this.target = '_blank';");
		
		strs[3] = "summary";
		Element div = new Element("div");
		Element lnkSummary = ElemFactory.Anchor("Print Summary", "cardorder", strs).setAttribute("onclick", "this.target = '_blank';");

		div.addContent(lnkReceipts);
		div.addContent(lnkSummary);

		
		div.addContent(new Element("div").addContent("Print summary of this date (yyyy-mm-dd):"));
		
		// GET form submitted to the current URL; the Year, Month and Day fields are limited to 4,
		// 2 and 2 characters, and the submit button's onclick opens the result in a new window.
		Element form = ElemFactory.Form("GET", "");
		form.setAttribute("id", "frmPrintSum");
		form.addContent(ElemFactory.InputHidden("sid", sid));
		form.addContent(ElemFactory.InputHidden("print", "summary"));
		form.addContent(ElemFactory.InputText("Year", "", 4, 4));
		form.addContent("-");
		form.addContent(ElemFactory.InputText("Month", "", 2, 2));
		form.addContent("-");
		form.addContent(ElemFactory.InputText("Day", "", 2, 2));
		form.addContent(ElemFactory.InputSubmit("action", "Print").setAttribute("onclick", "document.getElementById('frmPrintSum').target = '_blank';"));
		div.addContent(form);
		
		return div;
	}
		
	/**
	 * Builds the entry form for a new order; it queries the card types through CardTypes.LoadTable
	 * on the given connection to fill the Card Type select box.
	 */
	public Element InputForm(Connection conn) {
		Element form = ElemFactory.Form("POST", "");
		form.setAttribute("class", "entry");
		form.setAttribute("id", "cardorderform");

		Element div = new Element("div").setAttribute("class", "leftlabel");
		div.addContent(ElemFactory.LabeledInputText("Card Number", "cardno", "", 20));
		div.addContent(ElemFactory.LabeledInputText("First Name", "firstname", "", 40));
		div.addContent(ElemFactory.LabeledInputText("Last Name", "lastname", "", 40));
		div.addContent(ElemFactory.LabeledInputText("License 1", "license1", "", 20));
		div.addContent(ElemFactory.LabeledInputText("License 2", "license2", "", 20));
		div.addContent(ElemFactory.LabeledRadioBox("Payment", "paymenttype", "", paymenttypes, paymenttypeids).setAttribute("class", "radiolistv"));
		div.addContent(ElemFactory.LineClear());
		
		    
		CardTypes ct = new CardTypes();
		ct.LoadTable(conn);
		
		CardType[] objs = ct.GetTable();
		div.addContent(ElemFactory.LabeledSelectBox("Card Type", "cardtype", "", objs, 0));

		div.addContent(ElemFactory.InputHidden("sid", sid));
		div.addContent(ElemFactory.LabeledInputSubmit("Action", "action", "Add"));

		form.addContent(div);
		
		return form;
	}
		
	public Element SearchForm(Connection conn) {
		Element form = ElemFactory.Form("GET", "");
		return form;
	}
	
	
	/**
	 * Runs the joined query with the optional WHERE and ORDER BY text appended as given, binds
	 * param, and skips the first start rows by advancing the cursor. It then adds up to amount
	 * rows to Table, where amount 0 means no limit. On any SQLException it calls
	 * SQLHelper.HandleEx and returns false, and SQLHelper.Release runs in every case.
	 */
	public boolean LoadTable(Connection conn, String where, String order, int start, int amount)
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Table.clear();
		
		try {  
			String sql;
			sql = "SELECT card_order_log.*, card_type.name card_type_name, card_type.card_cost FROM card_order_log LEFT JOIN card_type ON card_order_log.card_type = card_type.id ";
			if (where != null) {
				sql += " WHERE " + where;			
			}
			if (order != null) {
				sql += " ORDER BY " + order;
			}
			stmt = conn.prepareStatement(sql);
			int i = 0;
			for (i = 0; i < param.size(); i++) {
				stmt.setObject(i+1, param.get(i));
			}
			rs = stmt.executeQuery();
			
			for (i = 0; i < start; i++) {
				if (!rs.next()) break;
			}
			
			// The loop condition stays true while amount is 0, so only running out of rows ends
			// it.
			for (i = 0; (i < amount || amount == 0); i++) {
				if (rs.next()) {
					CardOrder t = new CardOrder();
					t.rsPopulate(rs);
					Table.add(t);
				} else  {
					break;
				}
			}   
			return true;
		} catch (SQLException ex) {  
			SQLHelper.HandleEx(ex);
			return false;
		} finally {
			SQLHelper.Release(rs, stmt);
		}
	}

	/**
	 * Converts a zero-based page into a row offset: page 3 gives start 150 and 50 rows, and any
	 * negative page loads every row from the first.
	 */
	public boolean LoadTable(Connection conn, String where, String order, int page) {
		int start;
		int pagesize;
		
		if (page < 0) {
			start = 0;
			pagesize = 0;
		} else {
			start = page * PAGE_SIZE;
			pagesize = PAGE_SIZE;
		}
		return LoadTable(conn, where, order, start, pagesize);
	}
	
	/**
	 * Replaces param with a single Timestamp for the date and loads every order whose dt_order
	 * falls on that day, newest first.
	 */
	public boolean LoadDate(Connection conn, Calendar date) {
		
		param.clear();
		
		String where = "CAST(dt_order as DATE) = ?";
		param.add(new Timestamp(date.getTimeInMillis()));
		
		return LoadTable(conn, where, "dt_order DESC", 0, 0);
	}

	/**
	 * c.clear() zeroes every field before the date is set, so the Timestamp is midnight of that
	 * day in the default time zone; month is zero-based, with 0 being January.
	 */
	public boolean LoadDate(Connection conn, int year, int month, int day) {
		Calendar c = new GregorianCalendar();
		c.clear();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DATE, day);
		return LoadDate(conn, c);
	}

	public boolean LoadToday(Connection conn) {
		Calendar c = new GregorianCalendar();
		// Calendar.MONTH is already zero-based, so it passes straight through as the month
		// argument.
		return LoadDate(conn, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
	}
	
	public boolean Search(Connection conn) 
	{
		return false;
	}
	
	/**
	 * Rows from the last successful LoadCardTypeOrderedTable; it is null until then, and
	 * OrderedSummaryTable reads it without a check.
	 */
	private CardTypeOrdered[] ctoTable;
	
	/**
	 * One grouped row per card type, holding the query columns as strings.
	 */
	private class CardTypeOrdered {
		public String CardType = "";
		public String Ordered = "";
		public String Cost = "";
		public String TotalCost = "";
	}
	
	/**
	 * Groups one day's orders by card type. A year or day of 0 means today; month is zero-based,
	 * so 0 is January. ctoTable is replaced only when the query succeeds.
	 */
	public boolean LoadCardTypeOrderedTable(Connection conn, int year, int month, int day) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sql = "SELECT card_order_log.card_type card_type, count(card_order_log.card_type) card_type_count, card_type.name card_type_name, card_type.card_cost, sum(card_type.card_cost) card_cost_total FROM card_order_log LEFT JOIN card_type ON card_order_log.card_type = card_type.id ";
		sql += "WHERE CAST(card_order_log.dt_order AS DATE) = ? ";
		sql += "GROUP BY card_type, card_type.name, card_type.card_cost ";
		
		try {  
			stmt = conn.prepareStatement(sql);
			
			Calendar c = new GregorianCalendar();
			
			// A zero year or day falls back to the current moment; the SQL cast then keeps only the
			// date part.
			if (year != 0 && day != 0) {
				c.clear();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DATE, day);
			}
			
			// Clears the shared bind values; this query binds its one date directly on the
			// statement.
			param.clear();
			stmt.setTimestamp(1, new Timestamp(c.getTimeInMillis()));
			rs = stmt.executeQuery();
			
			Vector v = new Vector();
			while (rs.next()) {
				CardTypeOrdered cto = new CardTypeOrdered();
				cto.CardType = rs.getString("card_type_name");
				cto.Ordered = rs.getString("card_type_count");
				cto.Cost = rs.getString("card_cost");
				cto.TotalCost = rs.getString("card_cost_total");
				v.add(cto);
			}
			// An empty result yields a one-element array holding null, which OrderedSummaryTable
			// skips.
			ctoTable = (CardTypeOrdered[])v.toArray(new CardTypeOrdered[1]);
			return true;
		} catch (SQLException ex) {  
			SQLHelper.HandleEx(ex);
			return false;
		} finally {
			SQLHelper.Release(rs, stmt);
		}
	}
	
	/**
	 * Rows from the last successful LoadPaymentSummaryTable; it is null until then, and
	 * PaymentSummaryTable reads it without a check.
	 */
	private PaymentSummary[] psTable;
	
	private class PaymentSummary {
		public String PaymentMethod = "";
		public String Ordered = "";
		public String Earnings = "";
	}
	
	/**
	 * Uses the same date rules as LoadCardTypeOrderedTable but groups the day's orders by
	 * payment_type, counting them and summing card_cost; psTable is replaced only when the query
	 * succeeds.
	 */
	public boolean LoadPaymentSummaryTable(Connection conn, int year, int month, int day) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sql = "SELECT card_order_log.payment_type payment_type, count(card_order_log.payment_type) card_payment_count, sum(card_type.card_cost) card_cost_total FROM card_order_log LEFT JOIN card_type ON card_order_log.card_type = card_type.id ";
		sql += "WHERE CAST(card_order_log.dt_order AS DATE) = ? ";
		sql += "GROUP BY payment_type ";
		
		try {  
			stmt = conn.prepareStatement(sql);
			
			Calendar c = new GregorianCalendar();
			
			// A zero year or day keeps the current moment, so the query covers today.
			if (year != 0 && day != 0) {
				c.clear();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DATE, day);
			}
			
			param.clear();
			stmt.setTimestamp(1, new Timestamp(c.getTimeInMillis()));
			
			int i = 0;
			for (i = 0; i < param.size(); i++) {
				stmt.setObject(i+1, param.get(i));
			}
			
			rs = stmt.executeQuery();
			
			Vector v = new Vector();
			while (rs.next()) {
				PaymentSummary ps = new PaymentSummary();
				ps.PaymentMethod = rs.getString("payment_type");
				ps.Ordered = rs.getString("card_payment_count");
				ps.Earnings = rs.getString("card_cost_total");
				v.add(ps);
			}
			psTable = (PaymentSummary[])v.toArray(new PaymentSummary[1]);
			return true;
		} catch (SQLException ex) {  
			SQLHelper.HandleEx(ex);
			return false;
		} finally {
			SQLHelper.Release(rs, stmt);
		}
	}
	
	/**
	 * Renders ctoTable with a total row; the total sums the TotalCost values parsed as doubles,
	 * ignoring any that fail, and prints the result with two decimals and no dollar sign.
	 */
	public Element OrderedSummaryTable() {
		
		Element div = new Element("div");
		
		Element table = new Element("table");
		
		Element td;

		double sum = 0;
		
		Element tr = new Element("tr");
		tr.addContent(new Element("th").addContent("Card Type"));
		tr.addContent(new Element("th").addContent("Ordered"));
		tr.addContent(new Element("th").addContent("Cost"));
		tr.addContent(new Element("th").addContent("Total Cost"));
		table.addContent(tr);
		
		for (int i = 0; i < ctoTable.length; i++) {
			CardTypeOrdered c = ctoTable[i];
			if (c != null) {
				tr = new Element("tr");
				tr.addContent(new Element("td").addContent(c.CardType));
				tr.addContent(new Element("td").addContent(c.Ordered));
				tr.addContent(new Element("td").addContent("$"+c.Cost));
				tr.addContent(new Element("td").addContent(c.TotalCost));
				
				try {
					sum += Double.parseDouble(c.TotalCost);
				} catch (Exception e) { }
				table.addContent(tr);
			}
		}
		
		tr = new Element("tr");
		td = new Element("td").setAttribute("colspan", "3");
		td.addContent("Total:");
		DecimalFormat ft = new DecimalFormat("0.00");
		String strtotal = ft.format(sum);
		tr.addContent(td);
		tr.addContent(new Element("td").addContent(strtotal));
		table.addContent(tr);

		div.addContent(table);
		
		return div;
	}
	
	/**
	 * Renders psTable the same way as OrderedSummaryTable but sums Earnings, so earnings of "40"
	 * and "15.5" give a total of 55.50.
	 */
	public Element PaymentSummaryTable() {
		
		Element div = new Element("div");
		
		Element table = new Element("table");
		
		Element td;
		
		double sum = 0;
		
		Element tr = new Element("tr");
		tr.addContent(new Element("th").addContent("Method"));
		tr.addContent(new Element("th").addContent("Ordered"));
		tr.addContent(new Element("th").addContent("Total Earnings"));
		table.addContent(tr);
		
		for (int i = 0; i < psTable.length; i++) {
			PaymentSummary c = psTable[i];
			if (c != null) {
				tr = new Element("tr");
				tr.addContent(new Element("td").addContent(c.PaymentMethod));
				tr.addContent(new Element("td").addContent(c.Ordered));
				tr.addContent(new Element("td").addContent("$"+c.Earnings));
				
				try {
					sum += Double.parseDouble(c.Earnings);
				} catch (Exception e) { }
				table.addContent(tr);
			}
		}
		
		tr = new Element("tr");
		td = new Element("td").setAttribute("colspan", "2");
		td.addContent("Total:");
		DecimalFormat ft = new DecimalFormat("0.00");
		String strtotal = ft.format(sum);
		tr.addContent(td);
		tr.addContent(new Element("td").addContent(strtotal));
		table.addContent(tr);

		div.addContent(table);
		
		return div;
	}
	
	/**
	 * Builds a plain-text receipt for one order, and the total repeats that single card's cost.
	 * DtOrder must be set, since its toString is called.
	 */
	public static String OrderReceipt(CardOrder co) {
		String title = "[company name]";
		String result = "";
		
		result += title + '\n';
		result += "Parking Receipt " + Integer.toString(co.LogId) + '\n';
		result += co.DtOrder.toString() + '\n';
		result += "Name: " + co.FirstName + " " + co.LastName + "\n";
		result += "\n";
		result += "Card #    Type                Price\n";
		// The widths 10 and 20 match the header above: "Card #" plus four spaces, and "Type" plus
		// sixteen spaces.
		result += CustomElem.strpad(co.CardNumber, 10) + CustomElem.strpad(co.CardTypeName, 20) + "$" + co.Cost + "\n";
		result += "Total:                        $" + co.Cost + "\n";
		
		return result;
		
	}
	
}
