/*
 * Maps one access card between three places: a database row (rsPopulate, filled by Load's join of
 * card with card_type), the fields of an HTTP form (requestPopulate), and INSERT or UPDATE
 * statements (Insert, Update). All values live in public fields, so a caller fills them from the
 * request or the database and then calls Insert or Update. Insert and Update look up the card's
 * type and let its debit, monthly and no-expiry flags decide which of start_dt, exp_iry and
 * debit_left get written. Dates go out and come back as MM/dd/yyyy text plus a separate time
 * string, which ParseDateTime joins into a java.sql.Date.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

/**
 * Plain field holder; every string field starts as "" so callers can test with equals("") before
 * any populate call, though the populate methods may later store null from a missing column or
 * parameter.
 */
public class Card {
    public String CardNumber = "";
    public String FirstName = "";
    public String LastName = "";
    public String Days = "";
    public String StartDate = "";
    public String StartTime = "";
    public String ExpiryDate = "";
    public String ExpiryTime = "";
    public String PhoneBus = "";
    public String Misc1 = "";
    public String Misc2 = "";
    public String Misc3 = "";
    public String Misc4 = "";
    public String Notes = "";
    public String Descr = "";
    public String PhoneRes = "";
    public String CompanyName = "";
    public String CardTypeName = "";
    public String NoExpiry = "";
    public String License1 = "";
    public String License2 = "";
    public String Street = "";
    public String City = "";
    public String Postal = "";
    public String StateProv = "";
    public String CardExpiry = "";
    /**
     * Becomes 1 only in rsPopulate, when none of the debit, monthly, no-expiry or first-use flags
     * of the card's type is 1.
     */
    public int CustomTerm = 0;
    /**
     * Remaining debit count; filled from the debit_left column or from the "term" form parameter,
     * and written only for debit-type cards.
     */
    public int DebitLeft = 0;
    public int CardType = 0;
    /**
     * Not set by either populate method, so it stays 0 unless a caller assigns it before Insert or
     * Update writes it to the paid column.
     */
    public int Paid = 0;
    
    /**
     * Expects the column names and aliases produced by Load's query (card_type_name, no_expire,
     * first_use, debit_flg, monthly_flg); the type-specific flags are read with getInt below.
     */
    public void rsPopulate(ResultSet rs) throws SQLException
    {
        CardNumber = rs.getString("number");
        FirstName = rs.getString("first_name");
        LastName = rs.getString("last_name");
        Days = rs.getString("days");
        DebitLeft = rs.getInt("debit_left");
        // Same MM/dd/yyyy layout that ParseDateTime later splits on "/", so a loaded card can be
        // saved again without reformatting.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        // Any exception here, such as from a null start_dt, is swallowed and leaves StartDate at
        // its previous value.
        try{
            StartDate = df.format(rs.getDate("start_dt"));
        }catch(Exception e){}
        
        try{
            ExpiryDate = df.format(rs.getDate("exp_iry"));
        }catch(Exception e){}

        try{
            // Takes characters 11 to 18 of the timestamp text, the HH:mm:ss part after "yyyy-MM-dd
            // " (10 date characters plus a space); a shorter or null value throws and is ignored.
            StartTime = rs.getString("start_dt").substring(11, 19);
        }catch(Exception e){}
        
        try{
            ExpiryTime = rs.getString("exp_iry").substring(11, 19);
        }catch(Exception e){}
        
        PhoneBus = rs.getString("phone_bus");
        PhoneRes = rs.getString("phone_res");
        Misc1 = rs.getString("misc_1");
        Misc2 = rs.getString("misc_2");
        Misc3 = rs.getString("misc_3");
        Misc4 = rs.getString("misc_4");
        Notes = rs.getString("notes");
        Descr = rs.getString("descr");
        CompanyName = rs.getString("company_name");
        CardTypeName = rs.getString("card_type_name");
        NoExpiry = rs.getString("no_expire");
        License1 = rs.getString("license_1");
        License2 = rs.getString("license_2");
        // These columns are read inside try blocks, so a failure on any of them leaves that field
        // as it was instead of aborting the whole populate.
        try{CardType = rs.getInt("type_id");}catch(Exception e){}
        try{Street = rs.getString("str_eet");}catch(Exception e){}
        try{City = rs.getString("ci_ty");}catch(Exception e){}
        try{Postal = rs.getString("post_code");}catch(Exception e){}
        try{StateProv = rs.getString("state_prov");}catch(Exception e){}
        // Reset first so a Card reused for a second row does not keep a 1 from an earlier
        // custom-term card.
        CustomTerm = 0;
        // The flags are checked in a fixed order: debit, then monthly, then no expiry, then first
        // use. A card with no matching card_type row gets NULL flags from the LEFT JOIN, getInt
        // turns them into 0, and the card falls through to Custom Term.
        if (rs.getInt("debit_flg") == 1)
        {
            CardExpiry = "Debit";
        }
        else if (rs.getInt("monthly_flg") == 1)
        {
            CardExpiry = "Monthly";
        }
        else if (rs.getInt("no_expire") == 1)
        {
            CardExpiry = "No Expiry";
        }
        else if (rs.getInt("first_use") == 1)
        {
            CardExpiry = "First Use";
        }
        else
        {
            CardExpiry = "Custom Term";
            CustomTerm = 1;
        }
    }
    
    /**
     * Reads the add/update form; parameters that are absent come back as null and are stored as
     * null.
     */
    public void requestPopulate(HttpServletRequest request)
    {
        // Round-tripping through Integer normalizes the number, so "0042" becomes "42", while a
        // missing or non-numeric value gives "", which makes Insert and Update return -1.
        try{CardNumber = Integer.valueOf(request.getParameter("cardno")).toString();}
        catch(Exception e){CardNumber = "";}
        FirstName = request.getParameter("firstname");
        LastName = request.getParameter("lastname");
        PhoneBus = request.getParameter("phonebus");
        PhoneRes = request.getParameter("phoneres");
        Misc1 = request.getParameter("misc1");
        Misc2 = request.getParameter("misc2");
        Misc3 = request.getParameter("misc3");
        Misc4 = request.getParameter("misc4");
        Notes = request.getParameter("notes");
        Descr = request.getParameter("descr");
        CompanyName = request.getParameter("companyname");
        License1 = request.getParameter("license1");
        License2 = request.getParameter("license2");
        Street = request.getParameter("street");
        City = request.getParameter("city");
        Postal = request.getParameter("postal");
        StateProv = request.getParameter("stateprov");
        // Unlike the other numeric fields this one has no try block, so a missing or non-numeric
        // "cardtype" parameter makes parseInt throw NumberFormatException out of the method.
        CardType = Integer.parseInt(request.getParameter("cardtype"));
        StartDate = request.getParameter("startdate");
        ExpiryDate = request.getParameter("expirydate");
        ExpiryTime = request.getParameter("expirytime");
        StartTime = request.getParameter("starttime");
        // The form's "term" value is the debit count; missing or non-numeric input gives 0.
        try{DebitLeft  = Integer.parseInt(request.getParameter("term"));}catch(Exception e){DebitLeft = 0;}
    }
    
     /**
      * Repeats the field initializers, leaving every string at "" and every int at 0.
      */
     public Card(){
        CardNumber = "";
        FirstName = "";
        LastName = "";
        Days = "";
        StartDate = "";
        StartTime = "";
        ExpiryDate = "";
        ExpiryTime = "";
        PhoneBus = "";
        Misc1 = "";
        Misc2 = "";
        Misc3 = "";
        Misc4 = "";
        Notes = "";
        Descr = "";
        PhoneRes = "";
        CompanyName = "";
        CardTypeName = "";
        NoExpiry = "";
        License1 = "";
        License2 = "";
        Street = "";
        City = "";
        Postal = "";
        StateProv = "";
        CardExpiry = "";
        DebitLeft = 0;
        CardType = 0;
        Paid = 0;
        CustomTerm = 0;
    }
    
    /**
     * Fills this card from the row whose number equals cardno, using rsPopulate.
     */
    public boolean Load(Connection conn, String cardno)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The aliases here (card_type_name, no_expire, first_use) are the names rsPopulate
            // reads, so they must change together.
            String sql = 
                "SELECT card.*,  card_type.name AS card_type_name, card_type.no_expiry_flg AS no_expire, card_type.first_use_flg as first_use, card_type.debit_flg, card_type.monthly_flg  FROM card LEFT JOIN card_type ON card.type_id = card_type.id WHERE card.number = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, cardno);

                rs = stmt.executeQuery();

            // Only the first matching row is used; with no match the fields keep whatever they
            // held before.
            if(rs.next()){
                this.rsPopulate(rs);
            }

        } catch (SQLException ex) {
            SQLHelper.HandleEx(ex);
            return false;
        }
        finally
        {
            SQLHelper.Release(rs, stmt);
        }
        // True means the query ran, not that a card was found; only an SQLException, after
        // HandleEx, gives false.
        return true;
    }
    
    /**
     * Gives 0 for null, empty or non-numeric text, so a bad date or time token silently becomes 0.
     */
    private int atoi(String s)
    {
        int result = 0;
        try{
            result = Integer.parseInt(s);
        }catch(Exception e){
        }
        return result;
    }
    
    /**
     * Joins an MM/dd/yyyy date and an H:m or H:m:s time into one instant. For example, a time of
     * "9:30" gives hrs 9, mins 30, secs 0.
     */
    private java.sql.Date ParseDateTime(final String dateStr, final String timeStr)
    {//MM/dd/yyyy HH:mm:ss
        int hrs = 0;
        int mins = 0;
        int secs = 0;
        if (null != timeStr){
            String timTokens[] = timeStr.split("[:]");
            // A time with no colon, or a null time, leaves hours, minutes and seconds at 0,
            // meaning midnight.
            if (timTokens.length > 1){
                hrs = atoi(timTokens[0]);
                mins = atoi(timTokens[1]);
                if (timTokens.length > 2){
                    secs = atoi(timTokens[2]);
                }
            }
        }
        int yr = 0, mon = 0, day = 0;
        if (null != dateStr){
            String dateTokens[] = dateStr.split("[/]");
            if (dateTokens.length > 2){
                // GregorianCalendar counts months from 0, so the form's month 1 becomes 0. Fewer
                // than three "/" tokens leave year, month and day all at 0.
                mon = atoi(dateTokens[0]) - 1;
                day = atoi(dateTokens[1]);
                yr = atoi(dateTokens[2]);
            }
        }
        // GregorianCalendar is lenient by default, so out-of-range parts roll over instead of
        // failing; for example, a day of 0 becomes the last day of the previous month.
        GregorianCalendar cal = new GregorianCalendar(yr, mon, day, hrs, mins, secs);
        return new java.sql.Date(cal.getTime().getTime());
    }

    /**
     * Returns 0 after inserting, -1 when CardNumber is empty, and -2 when an SQLException was
     * passed to HandleEx.
     */
    public int Insert(Connection conn)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        if (CardNumber.equals(""))
            return -1;
        
        try {
            // The column list and the placeholder list are built side by side: 22 base columns and
            // 22 "?". Each branch below must append the same number to both.
            String ins = "INSERT INTO card(number, type_id, group_id, first_name, last_name, company_name, paid, license_1, license_2, str_eet, ci_ty, post_code, state_prov, phone_bus, phone_res, misc_1, misc_2, misc_3, misc_4, notes, descr, in_gate";
            String val = "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";

            // NOTE: Group is hardcoded to 0...
            
            // handle card expiry options
            CardType ct = new CardType();
            // The card type's flags, read into ct, decide which date columns the row gets; the
            // same tests are repeated when binding, so the two chains must stay identical.
            ct.SelectID(conn, CardType);
            if (ct.DebitFlg == 1)
            {// debit card
                ins += ", start_dt, debit_left";
                val += ", ?, ?";
            }
            else
            if (ct.MonthlyFlg == 1)
            {// monthly card
                // A monthly type with a global expiry gets no per-card exp_iry column; one without
                // it stores its own expiry date.
                if (ct.GlobalExpiry == 0)
                {
                    ins += ", exp_iry";
                    val += ", ?";
                }
            } 
            else
            if (ct.NoExpiryFlg == 0)
            {// regular card
                // A regular type is one that is neither debit nor monthly and has NoExpiryFlg 0; a
                // no-expiry type adds no date columns.
                ins += ", start_dt, exp_iry";
                val += ", ?, ?";
            }

            // Produces "INSERT INTO card(... ) VALUES (... )", closing both lists opened above.
            String sql = new StringBuilder(ins).append(") ").append(val).append(")").toString();
            stmt = conn.prepareStatement(sql);
            
            int argCnt = 1;
            // CardNumber must be numeric here, which requestPopulate ensures by normalizing it
            // through Integer or setting it to "".
            stmt.setInt(argCnt++, Integer.parseInt(CardNumber));
            stmt.setInt(argCnt++, CardType);
            stmt.setInt(argCnt++, 0); // group
            stmt.setString(argCnt++, FirstName);
            stmt.setString(argCnt++, LastName);
            stmt.setString(argCnt++, CompanyName);
            stmt.setInt(argCnt++, Paid);
            stmt.setString(argCnt++, License1);
            stmt.setString(argCnt++, License2);
            stmt.setString(argCnt++, Street);
            stmt.setString(argCnt++, City);
            stmt.setString(argCnt++, Postal);
            stmt.setString(argCnt++, StateProv);
            stmt.setString(argCnt++, PhoneBus);
            stmt.setString(argCnt++, PhoneRes);
            stmt.setString(argCnt++, Misc1);
            stmt.setString(argCnt++, Misc2);
            stmt.setString(argCnt++, Misc3);
            stmt.setString(argCnt++, Misc4);
            stmt.setString(argCnt++, Notes);
            stmt.setString(argCnt++, Descr);
            // The in_gate column is always written as -1 for a new card.
            stmt.setInt(argCnt++, -1);
            
            // Binding mirrors the column branches above. For a debit card the arguments go to
            // positions 23 and 24, after the 22 base values.
            if (ct.DebitFlg == 1)
            {
                stmt.setDate(argCnt++, ParseDateTime(StartDate, StartTime));
                stmt.setInt(argCnt++, DebitLeft);
            } 
            else 
            if (ct.MonthlyFlg == 1)
            {
                if (ct.GlobalExpiry == 0) 
                {
                    // Monthly expiry has no time field on the form, so it is pinned to 23:59:59 on
                    // the given date.
                    stmt.setDate(argCnt++, ParseDateTime(ExpiryDate, "23:59:59"));
                }
            } 
            else 
            if (ct.NoExpiryFlg == 0)
            {// regular card
            
                stmt.setDate(argCnt++, ParseDateTime(StartDate, StartTime));

                stmt.setDate(argCnt++, ParseDateTime(ExpiryDate, ExpiryTime));
            }
            
            // result is still 0 at this point, so the statement always runs once the SQL has been
            // prepared.
            if (result == 0)
                stmt.execute();
        } catch (SQLException ex) {
            SQLHelper.HandleEx(ex);
            return -2;
        }
        finally
        {
            SQLHelper.Release(rs, stmt);
        }
        return result;
    }
    
    /**
     * Same return codes and column rules as Insert. CardNumber supplies the new number while
     * cardno selects the existing row, so an update can renumber a card.
     */
    public int Update(Connection conn, String cardno)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        if (CardNumber.equals(""))
            return -1;
        
        try {
            String ins = "UPDATE card SET number = ?, type_id = ?, group_id = ?, first_name = ?, last_name = ?, ";
            ins       += "company_name = ?, paid = ?, license_1 = ?, license_2 = ?, str_eet = ?, ci_ty = ?, post_code = ?, state_prov = ?, ";
            ins       += " phone_bus = ?, phone_res = ?, misc_1 = ?, misc_2 = ?, misc_3 = ?, misc_4 = ?, notes = ?, descr = ?, in_gate = ?"; 

            // NOTE: Group is hardcoded to 1...
            
            // handle card expiry options
            CardType ct = new CardType();
            ct.SelectID(conn, CardType);
            // The same three-way flag test as Insert, producing "col = ?" pairs instead of a
            // values list.
            if (ct.DebitFlg == 1)
            {// debit card
                ins += ", start_dt = ?, debit_left = ?";
            }
            else
            if (ct.MonthlyFlg == 1)
            {// monthly card
                if (ct.GlobalExpiry == 0) {
                    ins += ", exp_iry = ?";
                }
            } 
            else
            if (ct.NoExpiryFlg == 0)
            {// regular card
                ins += ", start_dt = ?, exp_iry = ?";
            }

            // The WHERE placeholder comes last, so cardno must be bound after all the expiry
            // arguments.
            String sql = new StringBuilder(ins).append(" WHERE number = ?").toString();
            stmt = conn.prepareStatement(sql);
            
            int argCnt = 1;
            stmt.setInt(argCnt++, Integer.parseInt(CardNumber));
            stmt.setInt(argCnt++, CardType);
            // The group_id written by an update is 1, while Insert writes 0.
            stmt.setInt(argCnt++, 1); // group
            stmt.setString(argCnt++, FirstName);
            stmt.setString(argCnt++, LastName);
            stmt.setString(argCnt++, CompanyName);
            stmt.setInt(argCnt++, Paid);
            stmt.setString(argCnt++, License1);
            stmt.setString(argCnt++, License2);
            stmt.setString(argCnt++, Street);
            stmt.setString(argCnt++, City);
            stmt.setString(argCnt++, Postal);
            stmt.setString(argCnt++, StateProv);
            stmt.setString(argCnt++, PhoneBus);
            stmt.setString(argCnt++, PhoneRes);
            stmt.setString(argCnt++, Misc1);
            stmt.setString(argCnt++, Misc2);
            stmt.setString(argCnt++, Misc3);
            stmt.setString(argCnt++, Misc4);
            stmt.setString(argCnt++, Notes);
            stmt.setString(argCnt++, Descr);
            stmt.setInt(argCnt++, -1);
            
            if (ct.DebitFlg == 1)
            {
                stmt.setDate(argCnt++, ParseDateTime(StartDate, StartTime));
                stmt.setInt(argCnt++, DebitLeft);
            } 
            else
            if (ct.MonthlyFlg == 1)
            {
                if (ct.GlobalExpiry == 0) {
                    stmt.setDate(argCnt++, ParseDateTime(ExpiryDate, "23:59:59"));
                }
            } 
            else if (ct.NoExpiryFlg == 0)
            {// regular card
                // Both dates are parsed from the posted form fields, so an update with empty date
                // fields stores the calendar's year-0 result instead of leaving the existing dates
                // unchanged.
                stmt.setDate(argCnt++, ParseDateTime(StartDate, StartTime));
                stmt.setDate(argCnt++, ParseDateTime(ExpiryDate, ExpiryTime));
            }
            // card being updated
            stmt.setString(argCnt++, cardno);

            stmt.execute();
        } catch (SQLException ex) {
            SQLHelper.HandleEx(ex);
            return -2;
        }
        finally
        {
            SQLHelper.Release(rs, stmt);
        }
        return result;
    }
}
