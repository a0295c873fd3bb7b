/*
 * Searches, loads and renders transaction records. The public fields hold the current criteria;
 * Search turns each non-empty one into a WHERE condition with a matching bind value in param,
 * works out the page offset, and calls LoadTable, which runs the joined query and fills Table with
 * Tran rows. OutputTable renders Table as HTML, and SearchForm renders the criteria back into a
 * form.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.jdom2.Element;

public class Trans {
  /**
   * Rows from the most recent LoadTable, each a Tran; cleared at the start of every load.
   */
  private Vector Table = new Vector();
  /**
   * Bind values for the ? placeholders in the WHERE text, in placeholder order; filled by Search,
   * emptied by ClearSearch and Search, read by LoadTable.
   */
  private Vector param = new Vector();
  /**
   * Session id written into the search form's hidden field and its New Search link.
   */
  public String sid;
  
  /**
   * One result row. Fields start as empty strings so an unpopulated row renders blank cells;
   * rsPopulate may set them to null where a column is SQL NULL, such as card fields when the left
   * join finds no card.
   */
  public class Tran {
    public String CardNumber = "";
    public String TypeName;
    public String FirstName = "";
    public String LastName = "";
    public String CompanyName = "";
    public String DeviceName;
    public String TranDate;
    public String TranTime;
    public String ErrorCode;
    public String ErrorDesc;
    public String License1;
    public String License2;
    
    public Tran() {
      TypeName = "";
      DeviceName = "";
      TranDate = "";
      TranTime = "";
      ErrorCode = "";
      ErrorDesc = "";
      License1 = "";
      License2 = "";
    }
       
    /**
     * The dat_e column is read as text and split by position: for a value shaped like yyyy-mm-dd
     * hh:mm:ss, characters 0 to 9 give the date and 11 to 18 the time, so a value shorter than 19
     * characters throws StringIndexOutOfBoundsException.
     */
    public void rsPopulate( ResultSet rs ) throws SQLException {
      CardNumber = rs.getString( "card_no" );
      TypeName = rs.getString( "type_name" );
      FirstName = rs.getString( "first_name" );
      LastName = rs.getString( "last_name" );
      CompanyName = rs.getString( "company_name" );
      DeviceName = rs.getString( "device_name" );
      TranDate = rs.getString( "dat_e" ).substring( 0, 10 );
      TranTime = rs.getString( "dat_e" ).substring( 11, 19 );
      ErrorDesc = rs.getString( "error_desc" );
      License1 = rs.getString( "license_1" );
      License2 = rs.getString( "license_2" );
    }
    
  } 
  
  /**
   * Rows per search page; Search multiplies searchpage by this to get the offset.
   */
  public static final int PAGE_SIZE = 50;
  
  /**
   * Zero-based page number for Search; a negative value loads all matching rows at once.
   */
  public int searchpage;
  public String cardno;
  public String startdate;
  public String stopdate;
  public String action;
  public String firstname;
  public String lastname;
  public String companyname;
  public String cardtype;
  public String devicetype;
  public String license;
  public String stateprov;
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
  public String fromy;
  public String fromm;
  public String fromd;
  public String fromh;
  public String fromi;
  public String froms;
  public String toy;
  public String tom;
  public String tod;
  public String toh;
  public String toi;
  public String tos;

  /**
   * Starts with cleared criteria so every search field is non-null, which Search relies on when it
   * calls equals on each one.
   */
  public Trans() {
    ClearSearch();
  }
  
  /**
   * Resets every criterion to empty and the page to 0, and empties param, so a following LoadTable
   * binds nothing.
   */
  public void ClearSearch() {
    searchpage = 0;
    cardno = "";
    startdate = "";
    stopdate = "";
    action = "";
    firstname = "";
    lastname = "";
    companyname = "";
    cardtype = "";
    devicetype = "";
    license = "";
    stateprov = "";
    phonebus = "";
    phoneres = "";
    misc1 = "";
    misc2 = "";
    misc3 = "";
    misc4 = "";
    notes = "";
    descr = "";
    street = "";
    city = "";
    postal = "";
    fromy = "";
    fromm = "";
    fromd = "";
    fromh = "";
    fromi = "";
    froms = "";
    toy = "";
    tom = "";
    tod = "";
    toh = "";
    toi = "";
    tos = "";
    param.clear();
  }
  
  /**
   * toArray fills the given array when it is large enough and puts null after the last copied
   * element, so an empty Table yields a one-element array holding null; callers must skip null
   * entries.
   */
  public Tran[] GetTable() {
    return (Tran[]) Table.toArray( new Tran[1] );
  }

  /**
   * Renders Table in a div with class list: a title row with the generation time, a header row,
   * then one row per Tran.
   */
  public Element OutputTable() {
    Element table = new Element( "table" );

    Tran[] t = this.GetTable();
    
    Element tr = new Element( "tr" );
    Element genhead = new Element( "th" ).addContent( "Report generated on: "+ CustomElem.now() );
    // 11 matches the number of header and data cells in each row.
    genhead.setAttribute( "colspan", "11" );
    tr.addContent( genhead );
    table.addContent( tr );
    
    tr = new Element( "tr" );
    tr.addContent( new Element( "th" ).addContent( "Customer Code" ) );
    tr.addContent( new Element( "th" ).addContent( "First Name" ) );
    tr.addContent( new Element( "th" ).addContent( "Last Name" ) );
    tr.addContent( new Element( "th" ).addContent( "Company Name" ) );
    tr.addContent( new Element( "th" ).addContent( "Card Type" ) );
    tr.addContent( new Element( "th" ).addContent( "Device" ) );
    tr.addContent( new Element( "th" ).addContent( "License1" ) );
    tr.addContent( new Element( "th" ).addContent( "License2" ) );
    tr.addContent( new Element( "th" ).addContent( "Date" ) );
    tr.addContent( new Element( "th" ).addContent( "Time" ) );
    tr.addContent( new Element( "th" ).addContent( "Action" ) );
    table.addContent( tr );
    for( int i = 0; i < t.length; i++ ) {
      // Skips the null entry GetTable returns for an empty Table, leaving only the two heading
      // rows.
      if( t[ i ] != null ) {
        tr = new Element( "tr" );
        tr.addContent( new Element( "td" ).addContent( t[ i ].CardNumber ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].FirstName ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].LastName ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].CompanyName ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].TypeName ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].DeviceName ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].License1 ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].License2 ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].TranDate ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].TranTime ) );
        tr.addContent( new Element( "td" ).addContent( t[ i ].ErrorDesc ) );
        // Alternates row classes by array index, e.g. rows 0, 1, 2 get c0, c1, c0.
        tr.setAttribute( "class", "c"+ i%2 );
        table.addContent( tr );
      }
    }

    Element div = new Element( "div" ).setAttribute( "class", "list" );
    div.addContent( table );
    return div;
  }
  
  /**
   * Builds the GET search form, pre-filling each input from the current criteria so a redisplayed
   * form shows the last search. It queries conn for the card type and device lists, each offered
   * with an extra [all] choice.
   */
  public Element SearchForm( Connection conn ) {
    Element form = ElemFactory.Form( "GET", "" );
    form.setAttribute( "class", "entry" );
    form.setAttribute( "id", "transsearchform" );
    
    Element div = new Element( "div" ).setAttribute( "class", "leftlabel" );
    
    // The from date/time is entered as six inputs for year, month, day, hour, minute and second,
    // separated so they read as yyyy-mm-dd hh:mm:ss.
    Element spanFrom = new Element( "span" );
    spanFrom.addContent( ElemFactory.InputText( "fromy", fromy, 4, 4 ) );
    spanFrom.addContent( "-" );
    spanFrom.addContent( ElemFactory.InputText( "fromm", fromm, 2, 2 ) );
    spanFrom.addContent( "-" );
    spanFrom.addContent( ElemFactory.InputText( "fromd", fromd, 2, 2 ) );
    spanFrom.addContent( " " );
    spanFrom.addContent( ElemFactory.InputText( "fromh", fromh, 2, 2 ) );
    spanFrom.addContent( ":" );
    spanFrom.addContent( ElemFactory.InputText( "fromi", fromi, 2, 2 ) );
    spanFrom.addContent( ":" );
    spanFrom.addContent( ElemFactory.InputText( "froms", froms, 2, 2 ) );
    Element labFrom = ElemFactory.Labeled( "From Date/Time (yyyy-mm-dd)", "fromy" );
    labFrom.addContent( spanFrom );
    
    Element spanTo = new Element( "span" );
    spanTo.addContent( ElemFactory.InputText( "toy", toy, 4, 4 ) );
    spanTo.addContent( "-" );
    spanTo.addContent( ElemFactory.InputText( "tom", tom, 2, 2 ) );
    spanTo.addContent( "-" );
    spanTo.addContent( ElemFactory.InputText( "tod", tod, 2, 2 ) );
    spanTo.addContent( " " );
    spanTo.addContent( ElemFactory.InputText( "toh", toh, 2, 2 ) );
    spanTo.addContent( ":" );
    spanTo.addContent( ElemFactory.InputText( "toi", toi, 2, 2 ) );
    spanTo.addContent( ":" );
    spanTo.addContent( ElemFactory.InputText( "tos", tos, 2, 2 ) );
    Element labTo = ElemFactory.Labeled( "To Date/Time (yyyy-mm-dd)", "toy" );
    labTo.addContent( spanTo );

    
    
    
    // Search filters on action "1" (error_code = 0) and "2" (error_code > 0) and on no error code
    // for any other value; the radio box is built from these three labels with action as the
    // selected value.
    String opts[] = { "All Transactions", "Accepted Only", "Exceptions" }; 
    Element rad = ElemFactory.RadioBox( "action", action, opts );
    Element raddiv = new Element( "div" ).addContent( rad );
    raddiv.setAttribute( "class", "radiolist" );
    div.addContent( raddiv );
    div.addContent( ElemFactory.LineClear() );
    div.addContent( ElemFactory.LabeledInputText( "Card Number", "cardno", cardno, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "First Name", "firstname", firstname, 40 ) );
    div.addContent( ElemFactory.LabeledInputText( "Last Name", "lastname", lastname, 40 ) );
    div.addContent( ElemFactory.LabeledInputText( "Company Name", "companyname", companyname, 40 ) );
    div.addContent( ElemFactory.LabeledInputText( "Street", "street", street, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "City", "city", city, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "State/Prov", "stateprov", stateprov, 2, 0, true ) );
    div.addContent( ElemFactory.LabeledInputText( "Postal", "postal", postal, 20, 0, true ) );
    div.addContent( ElemFactory.LabeledInputText( "Phone (Bus.)", "phonebus", phonebus, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "Phone (Res.)", "phoneres", phoneres, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "License", "license1", license, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "Misc 1", "misc1", misc1, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "Misc 2", "misc2", misc2, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "Misc 3", "misc3", misc3, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "Misc 4", "misc4", misc4, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "Descr", "descr", descr, 20 ) );
    div.addContent( ElemFactory.LabeledInputText( "Notes", "notes", notes, 200, 75 ) );
    
    // Both lists are reloaded from the database each time the form is built.
    CardTypes ct = new CardTypes();
    ct.LoadTable( conn );
    CardType[] objs = ct.GetTable();
    div.addContent( ElemFactory.LabeledSelectBox( "Card Type", "cardtype", cardtype, objs, 0, "[all]" ) );
    
    Devices devices = new Devices();
    devices.LoadTable( conn, null, null, 0, 0 );
    Device[] dobjs = devices.GetTable();
    div.addContent( ElemFactory.LabeledSelectBox( "Device", "devicetype", devicetype, dobjs, 0, "[all]" ) );
    
    div.addContent( labFrom );
    div.addContent( labTo );

    
    div.addContent( ElemFactory.InputHidden( "sid", this.sid ) );
    div.addContent( ElemFactory.InputHidden( "sid", this.sid ) );
    Element act = ElemFactory.LabeledInputSubmit( "Action", "action", "Search" );
    String[] sidparam = { "sid", this.sid };
    // The New Search link passes only sid, so none of the current criteria are carried over.
    Element lnk = ElemFactory.Anchor( "New Search", "trans-search", sidparam );
    lnk.setAttribute( "class", "btn" );
    act.addContent( lnk );
    div.addContent( act );
    form.addContent( div );
    return form;
  }

  /**
   * Replaces Table with the query's rows. where and order are SQL text pasted into the statement,
   * and the ? placeholders in where are bound from param in order, so their counts must agree.
   * Returns true on success; on SQLException it passes the error to SQLHelper and returns false,
   * with Table holding any rows read before the failure.
   */
  public boolean LoadTable( Connection conn, String where, String order, int start, int amount ) {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Table.clear();
    boolean result = false;
    try {

      // An amount of 0 means no limit, as in Cards.LoadTable
      String sql = "SELECT";
      // Example: start 100, amount 50 gives SELECT FIRST 50 SKIP 100, rows 101 to 150 of the
      // ordered result.
      if( amount > 0 ) {
        sql += " FIRST "+ Integer.toString( amount );
      }
      if( start > 0 ) {
        sql += " SKIP "+ Integer.toString( start );
      }
      // Left joins keep transactions with no matching device, card or card type; their joined
      // columns come back NULL.
      sql += " card.company_name, card.license_1, card.license_2, device.id, device.name as device_name, card_type.name as type_name"
          + ", trans.* FROM trans"
          + " LEFT JOIN device ON (device.id = trans.device_id) "
          + " LEFT JOIN card ON (trans.card_no = card.number) "
          +" LEFT JOIN card_type ON (card.type_id = card_type.id)";

      // With no criteria the query falls back to transactions dated from the current date onward,
      // not the whole table.
      if( !where.equals( "" ) ) {
        sql += " WHERE "+ where;
      } else {
        sql += " WHERE trans.dat_e >= current_date";
      }
      if( !order.equals( "" ) ) {
        sql += " ORDER BY "+ order;
      }

      stmt = conn.prepareStatement( sql );
      // JDBC parameters are 1-based, hence i+1; every value is bound as a string.
      for( int i = 0; i < param.size(); i++ ) {
        stmt.setString( i+1, param.get( i ).toString() );
      }
      
      rs = stmt.executeQuery();
      while( rs.next() ) {
        Tran t = new Tran();
        t.rsPopulate( rs );
        Table.add( t );
      }

      result = true;
    } catch( SQLException ex ) {
      SQLHelper.HandleEx( ex );
    } finally {
      SQLHelper.Release( rs, stmt );
    }
    return result;
  }

  /**
   * Name, company and license fields are case-insensitive prefix matches (upper-cased value plus
   * %), the other card fields are case-insensitive exact matches, card number, card type and
   * device must match exactly, and the dates are inclusive bounds. Returns LoadTable's result.
   */
  public boolean Search( Connection conn ) {
    String where = "";
    // Cleared first so values from an earlier search cannot shift placeholder positions.
    param.clear();

    // Each condition starts with AND and appends its value to param in the order its ? appears;
    // e.g. card number C and last name smi give "AND trans.card_no = ? AND Upper(trans.last_name)
    // like ? " with param [C, SMI%].
    if( !cardno.equals( "" ) ) {
      where += "AND trans.card_no = ? ";
      param.add( cardno );
    }
    if( !startdate.equals( "" ) ) {
      where += "AND trans.dat_e >= ? ";
      param.add( startdate );
    }
    if( !stopdate.equals( "" ) ) {
      where += "AND trans.dat_e <= ? ";
      param.add( stopdate );
    }
    // The action condition has no placeholder, so it adds nothing to param.
    if( action.equals( "1" ) ) {
      where += "AND error_code = 0 ";
    } else if( action.equals( "2" ) ) {
      where += "AND error_code > 0 ";
    }
    if( !firstname.equals( "" ) ) {
      where += "AND Upper(trans.first_name) like ? ";
      param.add( firstname.toUpperCase()+ "%" );
    }
    if( !lastname.equals( "" ) ) {
      where += "AND Upper(trans.last_name) like ? ";
      param.add( lastname.toUpperCase()+ "%" );
    }
    if( !companyname.equals( "" ) ) {
      where += "AND Upper(card.company_name) like ? ";
      param.add( companyname.toUpperCase()+ "%" );
    }
    if( !cardtype.equals( "" ) ) {
      where += "AND card_type.id=? ";
      param.add( cardtype );
    }
    // The license condition has two placeholders, so the same prefix is added twice.
    if( !license.equals( "" ) ) {
      where += "AND (Upper(card.license_1) like ? OR Upper(card.license_2)like ?) ";
      param.add( license.toUpperCase()+ "%" );
      param.add( license.toUpperCase()+ "%" );
    }

    if( !street.equals( "" ) ) {
      where += "AND Upper(card.str_eet)=?";
      param.add( street.toUpperCase() );
    }
    if( !city.equals( "" ) ) {
      where += "AND Upper(card.ci_ty)=?";
      param.add( city.toUpperCase() );
    }
    if( !stateprov.equals( "" ) ) {
      where += "AND Upper(card.state_prov)=?";
      param.add( stateprov.toUpperCase() );
    }
    if( !postal.equals( "" ) ) {
      where += "AND Upper(card.post_code)=?";
      param.add( postal.toUpperCase() );
    }
    if( !phoneres.equals( "" ) ) {
      where += "AND Upper(card.phone_res)=?";
      param.add( phoneres.toUpperCase() );
    }
    if( !phonebus.equals( "" ) ) {
      where += "AND Upper(card.phone_bus)=?";
      param.add( phonebus.toUpperCase() );
    }
    if( !misc1.equals( "" ) ) {
      where += "AND Upper(card.misc_1)=?";
      param.add( misc1.toUpperCase() );
    }
    if( !misc2.equals( "" ) ) {
      where += "AND Upper(card.misc_2)=?";
      param.add( misc2.toUpperCase() );
    }
    if( !misc3.equals( "" ) ) {
      where += "AND Upper(card.misc_3)=?";
      param.add( misc3.toUpperCase() );
    }
    if( !misc4.equals( "" ) ) {
      where += "AND Upper(card.misc_4)=?";
      param.add( misc4.toUpperCase() );
    }
    if( !descr.equals( "" ) ) {
      where += "AND Upper(card.descr)=?";
      param.add( descr.toUpperCase() );
    }
    if( !notes.equals( "" ) ) {
      where += "AND Upper(card.notes)=?";
      param.add( notes.toUpperCase() );
    }
    if( !devicetype.equals( "" ) ) {
      where += "AND device.id=? ";
      param.add( devicetype );
    }
    
    // strip the leading "AND"
    if( !where.equals( "" ) ) {
      where = where.substring( 3 );
    }
    String order = " dat_e DESC";
    int start = 0;
    int pagesize = 0;
    // A negative page turns paging off: start and size 0 make LoadTable omit FIRST and SKIP.
    // Otherwise page 2, for example, gives start 100 and size 50, newest first.
    if( searchpage < 0 ) {
      start = 0;
      pagesize = 0;
    } else {
      start = searchpage * Trans.PAGE_SIZE;
      pagesize = PAGE_SIZE;
    }
    
    return LoadTable( conn, where, order, start, pagesize );
  }
  
  
}
