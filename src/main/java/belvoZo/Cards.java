/*
 * Builds the HTML pieces of a card-management page as JDOM elements and loads card rows from the
 * card table joined to card_type. The public fields act as a search and edit model: callers fill
 * them from request values, Search turns the non-empty ones into a parameterised WHERE clause with
 * values in param and dtparam, and LoadTable binds those values, skips to the requested page and
 * fills Table with Card objects. OutputTable then renders Table as a list, while InputForm and
 * SearchForm render entry forms that echo the fields and sid. InputForm also embeds the card types
 * as JSON together with a script that switches the date and term inputs when the type changes.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cards {
  /**
   * Rows per page; page n starts at zero-based row n * 50, so page 2 covers rows 100 to 149.
   */
  public final static int PAGE_SIZE = 50;
  /**
   * Card objects from the latest LoadTable call; it is cleared at the start of each load, so a
   * query that fails part way leaves only the rows added before the error.
   */
  private Vector Table;
  /**
   * String bind values for the ? markers in the WHERE clause, in the order the markers appear;
   * LoadTable binds them first, from index 1.
   */
  private Vector param;
  /**
   * Timestamp bind values, bound after all of param, so their markers must follow every string
   * marker in the SQL; Search keeps this by appending the date clauses last.
   */
  private Vector dtparam;
  public String cardno;
  public String firstname;
  public String lastname;
  public String cardtype;
  public String license1;
  public String license2;
  public String companyname;
  public String stateprov;
  public String action;
  /**
   * Report filter picked in SearchForm: "0" valid, "1" expired, "2" expiring within daysLeft days;
   * "3" or empty adds no date condition.
   */
  public String reporttype;
  /**
   * Number of days ahead used only by report type "2".
   */
  public int daysLeft;
  public String startdate;
  public String starttime;
  public String expirydate;
  public String expirytime;
  public String phonebus;
  public String phoneres;
  public String misc1;
  public String misc2;
  public String misc3;
  public String misc4;
  public String notes;
  public String descr;

  public String street;
  public String city;
  public String postal;

  /**
   * Zero-based result page for Search; a negative value loads every matching row.
   */
  public int searchpage;

  /**
   * Session id echoed into both forms as a hidden field and into the card links and the New Search
   * link.
   */
  public String sid;

  public Cards () {
    Table = new Vector();
    param = new Vector();
    dtparam = new Vector();
    Clear();
  }

  /**
   * Resets every search field to empty and the page and day counts to zero, and drops the string
   * bind values; dtparam is left as it is until the next Search rebuilds it.
   */
  public void Clear() {
    cardno = "";
    firstname = "";
    lastname = "";
    cardtype = "";
    license1 = "";
    license2 = "";
    companyname = "";
    stateprov = "";
    action = "";
    reporttype = "";
    searchpage = 0;
    daysLeft = 0;
    startdate = "";
    starttime = "";
    expirydate = "";
    expirytime = "";
    phonebus = "";
    phoneres = "";
    misc1 = "";
    misc2 = "";
    misc3 = "";
    misc4 = "";
    notes = "";
    descr = "";
    street = "";
    postal = "";
    city = "";
    param.clear();
  }

  /**
   * Copies Table into an array; when Table is empty, toArray fills and returns the supplied
   * one-element array, so callers get a single null entry rather than an empty array.
   */
  public Card[] GetTable() {
    return (Card [])Table.toArray(new Card[1]);
  }

  /**
   * Renders Table as a div of class "list" holding a table: a banner row with the generation time,
   * a header row, then one row per card. With modifyPerm true, each card number links to cardmod
   * carrying sid and that number.
   */
  public Element OutputTable(boolean modifyPerm) {
    Element table = new Element("table");
    Card[] t = GetTable();
    Element tr = new Element("tr");
    Element genhead = new Element("th").addContent("Report generated on: " + CustomElem.now());
    genhead.setAttribute("colspan","11");
    tr.addContent(genhead);
    table.addContent(tr);
    tr = new Element("tr");
    tr.addContent(new Element("th").addContent("Card #"));
    tr.addContent(new Element("th").addContent("Card Type"));
    tr.addContent(new Element("th").addContent("Name"));
    tr.addContent(new Element("th").addContent("License 1"));
    tr.addContent(new Element("th").addContent("License 2"));
    tr.addContent(new Element("th").addContent("Start"));
    tr.addContent(new Element("th").addContent("Expiry"));
    tr.addContent(new Element("th").addContent("Phone #"));
    tr.addContent(new Element("th").addContent("Company"));
    table.addContent(tr);
    for(int i = 0; i < t.length; i++) {
      Card c = t[i];
      // Skips the null entry GetTable returns for an empty Table, so an empty result shows only
      // the two heading rows.
      if(c == null)
        continue;
      tr = new Element("tr");
      if (modifyPerm)
        tr.addContent(new Element("td").addContent(ElemFactory.Anchor(c.CardNumber,"cardmod?sid="+sid+"&cardno="+c.CardNumber)));
      else
        tr.addContent(new Element("td").addContent(c.CardNumber));
      tr.addContent(new Element("td").addContent(c.CardTypeName));
      tr.addContent(new Element("td").addContent(c.LastName + ", " + c.FirstName));
      tr.addContent(new Element("td").addContent(c.License1));
      tr.addContent(new Element("td").addContent(c.License2));
      tr.addContent(new Element("td").addContent(c.StartDate));
      tr.addContent(new Element("td").addContent(c.ExpiryDate));
      tr.addContent(new Element("td").addContent(c.PhoneBus));
      tr.addContent(new Element("td").addContent(c.CompanyName));
      // Alternates row classes by array index: rows 0, 1, 2 get c0, c1, c0.
      tr.setAttribute("class", "c" + (i % 2));
      table.addContent(tr);
    }
    Element div = new Element("div").setAttribute("class", "list");
    div.addContent(table);
    return div;
  }

  /**
   * Returns a script element that loads the calendar control file, with a placeholder function as
   * its body text.
   */
  public Element GetCalendarScript() {
    Element script = ElemFactory.Script("js/CalendarControl.js");
    script.addContent("function dummy() { }");
    return script;
  }

  /**
   * Returns one line of JavaScript that sets the text of the element held in the variable named
   * lblName, trying textContent, then innerText, then innerHTML. The value goes inside single
   * quotes exactly as given, so ChangeLabel("termlbl", "Uses") sets the termlbl text to Uses.
   */
  public String ChangeLabel(String lblName, String value) {
    return String.format("if(%s.textContent) %s.textContent = '%s'; else if (%s.innerText) %s.innerText = '%s'; else %s.innerHTML = '%s';\n",
      lblName, lblName, value, lblName, lblName, value, lblName, value);
  }

  /**
   * Builds the inline ctChange handler that runs when the Card Type select changes. It parses the
   * JSON array stored in the hidden ctvalues field, takes the entry at the select's selectedIndex,
   * and enables, disables and fills the start, expiry and term inputs by that type's flags. The
   * flag order (firstuse, debit, noexpiry, monthly, otherwise) matches the branch order in
   * InputForm, so the first render and a later change show the same layout for a given type.
   */
  public Element GetJavaScript() {
    Element script = ElemFactory.Script(null);
    script.addContent("function ctChange(ctrl)");
    script.addContent("{\n");
    script.addContent("var elem = document.getElementById('ctvalues');\n");
    script.addContent("var myarray = JSON.parse(elem.value);\n");
    script.addContent("var startdate = document.getElementById('startdate');\n");
    script.addContent("var starttime = document.getElementById('starttime');\n");
    script.addContent("var expirydate = document.getElementById('expirydate');\n");
    script.addContent("var expirytime = document.getElementById('expirytime');\n");
    script.addContent("var termlbl = document.getElementById('termlbl');\n");
    script.addContent("var term = document.getElementById('term');\n");
    // Indexing by selectedIndex relies on the options listing the card types in the same order as
    // the JSON array, with no extra leading option.
    script.addContent("var seltype = myarray[ctrl.selectedIndex];\n");
    // First-use types: all four date inputs are cleared and locked, and term shows the type's day
    // count read-only.
    script.addContent("if (seltype.firstuse) {\n");
    script.addContent("startdate.disabled=true;\n");
    script.addContent("starttime.disabled=true;\n");
    script.addContent("expirydate.disabled=true;\n");
    script.addContent("expirytime.disabled=true;\n");
    script.addContent("startdate.value = '';\n");
    script.addContent("starttime.value = '';\n");
    script.addContent("expirydate.value = '';\n");
    script.addContent("expirytime.value = '';\n");
    script.addContent(ChangeLabel("termlbl", "Term in Days"));
    script.addContent("if (seltype.days) term.value=seltype.days.toString(); else term.value=seltype.days.toString();\n");
    script.addContent("term.disabled=true;\n");
    script.addContent("} else if (seltype.debit) {\n");
    script.addContent("startdate.disabled=false;\n");
    script.addContent("starttime.disabled=false;\n");
    // The type's start text is split into its first 10 characters for the date and the 8
    // characters from position 11 for the time, so a "date time" text with one separator fills
    // both inputs.
    script.addContent("startdate.value = seltype.start.substr(0, 10);\n");
    script.addContent("starttime.value = seltype.start.substr(11, 8);\n");
    script.addContent("expirydate.disabled=true;\n");
    script.addContent("expirytime.disabled=true;\n");
    script.addContent("expirydate.value = '';\n");
    script.addContent("expirytime.value = '';\n");
    script.addContent(ChangeLabel("termlbl", "Uses"));
    script.addContent("term.value=seltype.uses.toString();\n");
    script.addContent("term.disabled=false;\n");
    script.addContent("} else if (seltype.noexpiry) {\n");
    script.addContent("startdate.disabled=true;\n");
    script.addContent("starttime.disabled=true;\n");
    script.addContent("expirydate.disabled=true;\n");
    script.addContent("expirytime.disabled=true;\n");
    script.addContent("startdate.value = '';\n");
    script.addContent("starttime.value = '';\n");
    script.addContent("expirydate.value = '';\n");
    script.addContent("expirytime.value = '';\n");
    script.addContent(ChangeLabel("termlbl", "N/A"));
    script.addContent("term.value='';\n");
    script.addContent("term.disabled=true;\n");
    script.addContent("} else if (seltype.monthly) {\n");
    script.addContent("startdate.disabled=true;\n");
    script.addContent("starttime.disabled=true;\n");
    // Monthly types with gexp take the expiry date from the type and lock it; otherwise the date
    // is left blank for the user. The expiry time is fixed at 23:59:59 for every monthly type.
    script.addContent("if (seltype.gexp) {\n");
    script.addContent("expirydate.disabled=true;\n");
    script.addContent("expirydate.value = seltype.expiry.substr(0, 10);\n");
    script.addContent("} else {\n");
    script.addContent("expirydate.disabled=false;\n");
    script.addContent("expirydate.value = '';\n");
    script.addContent("}\n");
    script.addContent("expirytime.disabled=true;\n");
    script.addContent("expirytime.value = '23:59:59';\n");
    script.addContent("startdate.value = '';\n");
    script.addContent("starttime.value = '';\n");
    script.addContent("term.disabled=true;\n");
    script.addContent(ChangeLabel("termlbl", "N/A"));
    script.addContent("term.value='';\n");
    script.addContent("} else {\n");
    script.addContent("startdate.disabled=false;\n");
    script.addContent("starttime.disabled=false;\n");
    script.addContent("expirydate.disabled=false;\n");
    script.addContent("expirytime.disabled=false;\n");
    // Remaining types prefill from the type's start and expiry when a start is present, and
    // otherwise clear all four inputs.
    script.addContent("if (seltype.start) {\n");
    script.addContent("startdate.value = seltype.start.substr(0, 10);\n");
    script.addContent("starttime.value = seltype.start.substr(11, 8);\n");
    script.addContent("expirydate.value = seltype.expiry.substr(0, 10)\n");
    script.addContent("expirytime.value = seltype.expiry.substr(11, 8);\n");
    script.addContent("} else {\n");
    script.addContent("startdate.value = '';\n");
    script.addContent("starttime.value = '';\n");
    script.addContent("expirydate.value = '';\n");
    script.addContent("expirytime.value = '';\n");
    script.addContent("}\n");
    script.addContent(ChangeLabel("termlbl", "N/A"));
    script.addContent("term.disabled=true;\n");
    script.addContent("term.value='';\n");
    script.addContent("}\n");
    script.addContent("}\n");
    return script;
  }

  /**
   * Builds the add and edit form. A non-empty cardno loads that card and adds a hidden id field
   * only if the load succeeds; an empty cardno starts a new card with today's date at midnight for
   * both start and expiry. The submit button reads Update or Add by the same test on cardno, which
   * must not be null because equals is called on it.
   */
  public Element InputForm(Connection conn, String cardno) {
    Element form = ElemFactory.Form("POST", "");
    form.setAttribute("class", "entry");
    form.setAttribute("id", "cardmodform");
    Element div = new Element("div").setAttribute("class", "leftlabel");
    Card t = new Card();
    if (!cardno.equals("")) {
      if(t.Load(conn, cardno))
        div.addContent(ElemFactory.InputHidden("id", cardno));
    } else {
      // Formats today as two-digit month, two-digit day and four-digit year for both date inputs.
      DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
      Date today = Calendar.getInstance().getTime();
      t.StartDate = df.format(today);
      t.StartTime = "00:00:00";
      t.ExpiryDate = df.format(today);
      t.ExpiryTime = "00:00:00";
    }
    div.addContent(ElemFactory.LabeledInputText("Card Number", "cardno", t.CardNumber, 20));
    div.addContent(ElemFactory.LabeledInputText("First Name", "firstname", t.FirstName, 40));
    div.addContent(ElemFactory.LabeledInputText("Last Name", "lastname", t.LastName, 40));
    div.addContent(ElemFactory.LabeledInputText("Company Name", "companyname", t.CompanyName, 20));
    div.addContent(ElemFactory.LabeledInputText("License 1", "license1", t.License1, 20));
    div.addContent(ElemFactory.LabeledInputText("License 2", "license2", t.License2, 20));
    div.addContent(ElemFactory.LabeledInputText("Street", "street", t.Street, 20));
    div.addContent(ElemFactory.LabeledInputText("City", "city", t.City, 20));
    div.addContent(ElemFactory.LabeledInputText("State/Prov", "stateprov", t.StateProv, 2, 0, true));
    div.addContent(ElemFactory.LabeledInputText("Postal", "postal", t.Postal, 20, 0, true));
    div.addContent(ElemFactory.LabeledInputText("Phone (Bus.)", "phonebus", t.PhoneBus, 20));
    div.addContent(ElemFactory.LabeledInputText("Phone (Res.)", "phoneres", t.PhoneRes, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 1", "misc1", t.Misc1, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 2", "misc2", t.Misc2, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 3", "misc3", t.Misc3, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 4", "misc4", t.Misc4, 20));
    div.addContent(ElemFactory.LabeledInputText("Descr", "descr", t.Descr, 20));
    div.addContent(ElemFactory.LabeledInputText("Notes", "notes", t.Notes, 200, 75));
    // Loads all card types once, so the JSON array and the select box are both built from the same
    // objs array.
    CardTypes ct = new CardTypes();
    ct.LoadTable(conn);
    CardType[] objs = ct.GetTable();
    JSONArray ctArray = new JSONArray();
    CardType cardtype = null;

    for (CardType ctyp : objs) {
      JSONObject obj = new JSONObject();
      try {
      	obj.put("id", ctyp.Id);
      	// Keeps the card's own type while the array is built; if no type's Id equals t.CardType,
      	// cardtype stays null and the generic date inputs further down are used.
      	if (ctyp.Id == t.CardType)
          cardtype = ctyp;
      	obj.put("start", ctyp.StartDT);
        obj.put("expiry", ctyp.Expiry);
        obj.put("firstuse", ctyp.FirstUseFlg);
        obj.put("noexpiry", ctyp.NoExpiryFlg);
        obj.put("monthly", ctyp.MonthlyFlg);
        obj.put("debit", ctyp.DebitFlg);
        obj.put("gexp", ctyp.GlobalExpiry);
        obj.put("days", ctyp.Days);
        obj.put("uses", ctyp.Uses);
        ctArray.put(obj);
      } catch (JSONException e) {
      	// On a JSON failure the stack trace is printed and this type's object is not added to the
      	// array.
      	e.printStackTrace();
      }
    }

    // Serialised card types for ctChange, read back with JSON.parse in the browser.
    div.addContent(ElemFactory.InputHidden("ctvalues", ctArray.toString()));
    // Preselects the card's type by its id and calls ctChange on each change.
    div.addContent(ElemFactory.LabeledSelectBox("Card Type", "cardtype", Integer.toString(t.CardType), objs, 0, null, "ctChange(this)"));

    div.addContent(ElemFactory.Labeled("", ""));

    // Server-side counterpart of ctChange, chosen by the loaded card's type flags in the same
    // order so the first render matches what the script would show.
    if (cardtype != null) {
      // First-use: dates are blank and read-only, and term shows the type's Days.
      if (cardtype.FirstUseFlg == 1) {
        Element estart = ElemFactory.LabeledInputText("Valid From", "startdate", "", 10, 15, false, "calendarControl.show(this)", true);
        estart.addContent(ElemFactory.InputText("starttime", "", 10, 10, true));
        div.addContent(estart);
        Element eexpiry = ElemFactory.LabeledInputText("Valid To", "expirydate", "", 10, 15, false, "calendarControl.show(this)", true);
        eexpiry.addContent(ElemFactory.InputText("expirytime", "", 10, 10, true));
        div.addContent(eexpiry);
        Element termBase = ElemFactory.Labeled("Term in Days", null, "div", "termlbl");
        termBase.addContent(ElemFactory.InputText("term", Integer.toString(cardtype.Days), 10, 10, true));
        div.addContent(termBase);
      } else if (cardtype.DebitFlg == 1) {
        Element estart = ElemFactory.LabeledInputText("Valid From", "startdate", t.StartDate, 10, 15, false, "calendarControl.show(this)");
        estart.addContent(ElemFactory.InputText("starttime", t.StartTime, 10, 10));
        div.addContent(estart);
        Element eexpiry = ElemFactory.LabeledInputText("Valid To", "expirydate", "", 10, 15, false, "calendarControl.show(this)", true);
        eexpiry.addContent(ElemFactory.InputText("expirytime", "", 10, 10, true));
        div.addContent(eexpiry);
        Element termBase = ElemFactory.Labeled("Uses", null, "div", "termlbl");
        termBase.addContent(ElemFactory.InputText("term", Integer.toString(t.DebitLeft), 10));
        div.addContent(termBase);
      } else if (cardtype.NoExpiryFlg == 1) {
        Element estart = ElemFactory.LabeledInputText("Valid From", "startdate", "", 10, 15, false, "calendarControl.show(this)", true);
        estart.addContent(ElemFactory.InputText("starttime", "", 10, 10, true));
        div.addContent(estart);
        Element eexpiry = ElemFactory.LabeledInputText("Valid To", "expirydate", "", 10, 15, false, "calendarControl.show(this)", true);
        eexpiry.addContent(ElemFactory.InputText("expirytime", "", 10, 10, true));
        div.addContent(eexpiry);
        Element termBase = ElemFactory.Labeled("N/A", null, "div", "termlbl");
        termBase.addContent(ElemFactory.InputText("term", "", 10, 10, true));
        div.addContent(termBase);
      } else if (cardtype.MonthlyFlg == 1) {
        Element estart = ElemFactory.LabeledInputText("Valid From", "startdate", "", 10, 15, false, "calendarControl.show(this)", true);
        estart.addContent(ElemFactory.InputText("starttime", "", 10, 10, true));
        div.addContent(estart);
        Element eexpiry;
        if (cardtype.GlobalExpiry == 1)
          eexpiry = ElemFactory.LabeledInputText("Valid To", "expirydate", cardtype.Expiry.substring(0, 10), 10, 15, false, "calendarControl.show(this)", true);
        else
          eexpiry = ElemFactory.LabeledInputText("Valid To", "expirydate", t.ExpiryDate, 10, 15, false, "calendarControl.show(this)");
        eexpiry.addContent(ElemFactory.InputText("expirytime", "23:59:59", 10, 10, true));
        div.addContent(eexpiry);
        Element termBase = ElemFactory.Labeled("N/A", null, "div", "termlbl");
        termBase.addContent(ElemFactory.InputText("term", "", 10, 10, true));
        div.addContent(termBase);
      } else {
        // Any other type: all four date inputs show the card's values and stay editable, while
        // term is blank and locked.
        Element estart = ElemFactory.LabeledInputText("Valid From", "startdate", t.StartDate, 10, 15, false, "calendarControl.show(this)");
        estart.addContent(ElemFactory.InputText("starttime", t.StartTime, 10, 10));
        div.addContent(estart);
        Element eexpiry = ElemFactory.LabeledInputText("Valid To", "expirydate", t.ExpiryDate, 10, 15, false, "calendarControl.show(this)");
        eexpiry.addContent(ElemFactory.InputText("expirytime", t.ExpiryTime, 10, 10));
        div.addContent(eexpiry);
        Element termBase = ElemFactory.Labeled("N/A", null, "div", "termlbl");
        termBase.addContent(ElemFactory.InputText("term", "", 10, 10, true));
        div.addContent(termBase);
      }
    } else {
      // No type matched the card's type id: the dates from t stay editable, and an empty editable
      // term is labelled Term in Days.
      Element estart = ElemFactory.LabeledInputText("Valid From", "startdate", t.StartDate, 10, 15, false, "calendarControl.show(this)");
      estart.addContent(ElemFactory.InputText("starttime", t.StartTime, 10, 10));
      div.addContent(estart);
      Element eexpiry = ElemFactory.LabeledInputText("Valid To", "expirydate", t.ExpiryDate, 10, 15, false, "calendarControl.show(this)");
      eexpiry.addContent(ElemFactory.InputText("expirytime", t.ExpiryTime, 10, 10));
      div.addContent(eexpiry);
      Element termBase = ElemFactory.Labeled("Term in Days", null, "div", "termlbl");
      termBase.addContent(ElemFactory.InputText("term", "", 10));
      div.addContent(termBase);
    }
    div.addContent(ElemFactory.InputHidden("sid", sid));
    if (!cardno.equals(""))
      div.addContent(ElemFactory.LabeledInputSubmit("Action", "action", "Update"));
    else
      div.addContent(ElemFactory.LabeledInputSubmit("Action", "action", "Add"));
    // The calendar script goes inside the div, and the ctChange script is added after it at the
    // end of the form.
    div.addContent(GetCalendarScript());
    form.addContent(div);
    form.addContent(GetJavaScript());
    return form;
  }

  /**
   * Builds the GET search form from the current field values, so a submitted search reappears
   * filled in. The report-type radios use values 0 to 3, matching the reporttype values Search
   * checks, and the third radio carries the daysLeft input.
   */
  public Element SearchForm(Connection conn) {
    Element form = ElemFactory.Form("GET", "");
    form.setAttribute("class", "entry");
    form.setAttribute("id", "cardsearchform");
    Element div = new Element("div").setAttribute("class", "leftlabel");
    String[] str = { "Valid", "Expired", "Expiry Imminent in ", "All" };
    Element rad = new Element("div");
    String nameID = "reporttype";
    for (int i = 0; i < str.length; i++)	{
      // A radio is checked when reporttype equals its index as text; with reporttype empty, none
      // is checked.
      boolean checked = reporttype.equals(Integer.toString(i));
      Element elRadio = ElemFactory.LabeledInputRadio(str[i], nameID, Integer.toString(i), Integer.toString(i), checked, true);
      if (i == 2) {
      	elRadio.addContent(ElemFactory.InputText("daysLeft", Integer.toString(daysLeft), 3, 3));
      	elRadio.addContent(" days");
      }
      rad.addContent(elRadio);
    }
    Element raddiv = new Element("div").addContent(rad);
    raddiv.setAttribute("class", "radiolistv");
    div.addContent(raddiv);
    div.addContent(ElemFactory.LabeledInputText("Card Number", "cardno", cardno, 20));
    div.addContent(ElemFactory.LabeledInputText("First Name", "firstname", firstname, 40));
    div.addContent(ElemFactory.LabeledInputText("Last Name", "lastname", lastname, 40));
    div.addContent(ElemFactory.LabeledInputText("Company Name", "companyname", companyname, 20));
    CardTypes ct = new CardTypes();
    ct.LoadTable(conn);
    CardType[] objs = ct.GetTable();
    // Unlike the one in InputForm, this box adds an [all] option and has no change handler.
    div.addContent(ElemFactory.LabeledSelectBox("Card Type", "cardtype", cardtype, objs, 0, "[all]"));

    div.addContent(ElemFactory.Labeled("", ""));

    div.addContent(ElemFactory.LabeledInputText("Street", "street", street, 20));
    div.addContent(ElemFactory.LabeledInputText("City", "city", city, 20));
    div.addContent(ElemFactory.LabeledInputText("State/Prov", "stateprov", stateprov, 2, 0, true));
    div.addContent(ElemFactory.LabeledInputText("Postal", "postal", postal, 20, 0, true));
    div.addContent(ElemFactory.LabeledInputText("Phone (Bus.)", "phonebus", phonebus, 20));
    div.addContent(ElemFactory.LabeledInputText("Phone (Res.)", "phoneres", phoneres, 20));
    // Labelled License but bound to license1; Search matches it against both license columns.
    div.addContent(ElemFactory.LabeledInputText("License", "license1", license1, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 1", "misc1", misc1, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 2", "misc2", misc2, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 3", "misc3", misc3, 20));
    div.addContent(ElemFactory.LabeledInputText("Misc 4", "misc4", misc4, 20));
    div.addContent(ElemFactory.LabeledInputText("Descr", "descr", descr, 20));
    div.addContent(ElemFactory.LabeledInputText("Notes", "notes", notes, 200, 75));
    div.addContent(ElemFactory.InputHidden("sid", sid));
    Element act = ElemFactory.LabeledInputSubmit("Action", "action", "Search");
    // The query parameters for the "New Search" link.
    String[] sidparam = { "sid", this.sid };
    // The link carries only sid, giving a search form with every other field empty.
    Element lnk = ElemFactory.Anchor("New Search", "cardsearch", sidparam);
    lnk.setAttribute("class", "btn");
    act.addContent(lnk);
    div.addContent(act);
    form.addContent(div);

    return form;
  }

  /**
   * Runs the joined select with optional WHERE and ORDER BY text, binds param and then dtparam,
   * skips start rows by stepping the cursor, then reads up to amount rows into Table, or every
   * remaining row when amount is 0. It returns true on success; on SQLException it passes the
   * error to SQLHelper and returns false. The statement and result set are released in every case.
   */
  public boolean LoadTable(Connection conn, String where, String order, int start, int amount) {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Table.clear();
    try {
      String sql = "SELECT card.*,  card_type.name AS card_type_name, card_type.no_expiry_flg AS no_expire,"
            				+ "  card_type.first_use_flg as first_use, card_type.debit_flg, card_type.monthly_flg "
            				+ " FROM card LEFT JOIN card_type ON card.type_id = card_type.id ";
      // where and order are spliced in as text, so only values held in param and dtparam go
      // through bind markers.
      if(where != null)
        sql = sql + " WHERE " + where;
      // Without an order, rows come by card number, so paging follows card number order.
      if(order != null)
        sql = sql + " ORDER BY " + order;
      else
        sql = sql + " ORDER BY card.number";
      stmt = conn.prepareStatement(sql);
      int i = 0;
      for(i = 0; i < param.size(); i++)
        stmt.setString(i + 1, param.get(i).toString());
      // Timestamp markers are numbered after the strings: with 3 strings and 2 timestamps, the
      // timestamps go to indexes 4 and 5.
      for(i = 0; i < dtparam.size(); i++)
        stmt.setTimestamp(i + param.size() + 1, (Timestamp)dtparam.get(i));
      rs = stmt.executeQuery();
      // Paging reads and drops rows on the client: start 100 reads 100 rows before the first kept
      // one, and stops early if the result runs out.
      for(i = 0; i < start; i++)
        if(!rs.next())
          break;
      // amount 0 makes the condition always true, so the loop ends only when rs.next() returns
      // false.
      for(i = 0; (i < amount) || (amount == 0); i++) {
        if(rs.next()) {
          Card t = new Card();
          t.rsPopulate(rs);
          Table.add(t);
        } else
          break;
      }
      return true;
    } catch(SQLException ex) {
      SQLHelper.HandleEx(ex);
    } finally {
      SQLHelper.Release(rs, stmt);
    }
    return false;
  }

  /**
   * Page form: page n loads up to 50 rows from row n * 50, and a negative page loads all rows from
   * the first.
   */
  public boolean LoadTable(Connection conn, String where, String order, int page) {
    int start, pagesize;
    if (page < 0) { start = 0; pagesize = 0; }
    else { start = page * PAGE_SIZE; pagesize = PAGE_SIZE; }
    return LoadTable(conn, where, order, start, pagesize);
  }

  /**
   * Builds the WHERE clause from each non-empty search field; each one adds "AND" plus a condition
   * and appends its bind values in marker order. Then it loads page searchpage ordered by card
   * number. First and last names match by case-insensitive prefix, card number and type match
   * exactly, and the other text fields match whole values case-insensitively. Returns LoadTable's
   * result.
   */
  public boolean Search(Connection conn) {
    String where = "";
    // param is rebuilt from scratch so that markers and values stay aligned.
    param.clear();
    if(!cardno.equals("")) {
      where = where + "AND card.number=? ";
      param.add(cardno);
    }
    if(!firstname.equals("")) {
      where = where + "AND Upper(card.first_name) like ?";
      param.add(firstname.toUpperCase() + "%");
    }
    if(!lastname.equals("")) {
      where = where + "AND Upper(card.last_name) like ?";
      param.add(lastname.toUpperCase() + "%");
    }
    if(!cardtype.equals("")) {
      where = where + "AND card.type_id=?";
      param.add(cardtype);
    }
    // One input checks both license columns, so the same value is added twice, once for each
    // marker.
    if(!license1.equals("")) {
      where = where + "AND (Upper(card.license_1)=? OR Upper(card.license_2)=?)";
      param.add(license1.toUpperCase());
      param.add(license1.toUpperCase());
    }
    if (!street.equals("")) {
      where = where + "AND Upper(card.str_eet)=?";
      param.add(street.toUpperCase());
    }
    if (!city.equals("")) {
      where = where + "AND Upper(card.ci_ty)=?";
      param.add(city.toUpperCase());
    }
    if (!stateprov.equals("")) {
      where = where + "AND Upper(card.state_prov)=?";
      param.add(stateprov.toUpperCase());
    }
    if (!postal.equals("")) {
      where = where + "AND Upper(card.post_code)=?";
      param.add(postal.toUpperCase());
    }
    if (!phoneres.equals("")) {
      where = where + "AND Upper(card.phone_res)=?";
      param.add(phoneres.toUpperCase());
    }
    if (!phonebus.equals("")) {
      where = where + "AND Upper(card.phone_bus)=?";
      param.add(phonebus.toUpperCase());
    }
    if (!companyname.equals("")) {
      where = where + "AND Upper(card.company_name)=?";
      param.add(companyname.toUpperCase());
    }
    if (!misc1.equals("")) {
      where = where + "AND Upper(card.misc_1)=?";
      param.add(misc1.toUpperCase());
    }
    if (!misc2.equals("")) {
      where = where + "AND Upper(card.misc_2)=?";
      param.add(misc2.toUpperCase());
    }
    if (!misc3.equals("")) {
      where = where + "AND Upper(card.misc_3)=?";
      param.add(misc3.toUpperCase());
    }
    if (!misc4.equals("")) {
      where = where + "AND Upper(card.misc_4)=?";
      param.add(misc4.toUpperCase());
    }
    if (!descr.equals("")) {
      where = where + "AND Upper(card.descr)=?";
      param.add(descr.toUpperCase());
    }
    if (!notes.equals("")) {
      where = where + "AND Upper(card.notes)=?";
      param.add(notes.toUpperCase());
    }
    // Date clauses go last so that their timestamp markers come after all string markers, matching
    // LoadTable's binding order.
    dtparam.clear();
    if (!reporttype.equals("")) {
      Timestamp now = new Timestamp(new GregorianCalendar().getTimeInMillis());
      // Valid means expiry after now or a no-expiry type; expired means expiry before now on a
      // type with expiry.
      if (reporttype.equals("0")) {
      	where += "AND ((card.exp_iry > ?) OR (card_type.no_expiry_flg=1)) ";
      	dtparam.add(now);
      } else if (reporttype.equals("1")) {
      	where += "AND ((card.exp_iry < ?) AND (card_type.no_expiry_flg=0)) ";
      	dtparam.add(now);
      } else if (reporttype.equals("2")) {
      	where += "AND ((card.exp_iry > ?) AND (card.exp_iry < ?) AND (card_type.no_expiry_flg=0)) ";
      	// Milliseconds per day as a long keep the product from overflowing int: 30 days gives
      	// 2,592,000,000, above the int maximum. The window runs from now to now plus daysLeft
      	// days.
      	long millisLeft = 86400000L * daysLeft;
      	Timestamp ts = new Timestamp(new GregorianCalendar().getTimeInMillis() + millisLeft);
      	dtparam.add(now);
      	dtparam.add(ts);
      }
    }
    // drop the leading "AND"
    if(!where.equals(""))
      where = where.substring(3);
    else
      where = null;
    // Order and paging mirror the page overload of LoadTable.
    String order = " card.number";
    int start, pagesize;
    // searchpage 1 gives start 50 and page size 50; -1 gives start 0 and size 0, which loads all
    // rows.
    if (searchpage < 0) { start = 0; pagesize = 0; }
    else { start = searchpage * PAGE_SIZE; pagesize = PAGE_SIZE; }
    return LoadTable(conn, where, order, start, pagesize);
  }
}
