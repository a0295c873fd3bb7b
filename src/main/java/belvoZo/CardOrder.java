/*
 * Holds one row of the card order log. requestPopulate takes the order from a form and stamps it
 * with the current time, and Insert appends it to card_order_log. LoadId reads one log entry back
 * by id, joined with card_type for its name and cost, through rsPopulate.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

public class CardOrder
{
    /**
     * Two-letter payment codes; requestPopulate stores the "paymenttype" parameter as given and
     * does not check it against these.
     */
    public static final String PAY_VISA = "VI";
    public static final String PAY_MASTERCARD = "MC";
    public static final String PAY_CHECK = "CH";
    public static final String PAY_CASH = "CA";
    public int LogId;
    public Timestamp DtOrder;
    public String CardNumber;
    public int CardType;
    public String PaymentType;
    public String FirstName;
    public String LastName;
    public String License1;
    public String License2;
    public String Cost;
    public String CardTypeName;
    
    public CardOrder()
    {
        Clear();
    }
    
    /**
     * Resets every field to "", 0 or null; the constructor calls it so a new order starts empty.
     */
    public void Clear()
    {
        LogId = 0;
        DtOrder = null;
        CardNumber = "";
        CardType = 0;
        PaymentType = "";
        FirstName = "";
        LastName = "";
        License1 = "";
        License2 = "";
        Cost = "";
        CardTypeName = "";
    }
    
    /**
     * Reads the columns from LoadId's query, including the aliases card_type_name and card_cost;
     * License1 and License2 are not read and keep their earlier values.
     */
    public void rsPopulate(ResultSet rs) throws SQLException
    {
        LogId = rs.getInt("log_id");        
        // A failing dt_order read leaves DtOrder as it was instead of aborting the load.
        try{DtOrder = rs.getTimestamp("dt_order");}catch(Exception e){}
        CardNumber = rs.getString("card_number");
        CardType = rs.getInt("card_type");
        PaymentType = rs.getString("payment_type");
        FirstName = rs.getString("first_name");
        LastName = rs.getString("last_name");

        CardTypeName = rs.getString("card_type_name");
        Cost = rs.getString("card_cost");
    }
    
    public void requestPopulate(HttpServletRequest request)
    {
        // The order time is the moment the request is read, not a value taken from the form.
        DtOrder = new Timestamp(new GregorianCalendar().getTimeInMillis());
        // Normalizes the card number through Integer as Card does; non-numeric input gives "",
        // which makes Insert return false without touching the database.
        try{CardNumber = Integer.valueOf(request.getParameter("cardno")).toString();}
        catch(Exception e){CardNumber = "";}
        try{CardType = Integer.parseInt(request.getParameter("cardtype"));}catch(Exception e){CardType = 0;}
        PaymentType = request.getParameter("paymenttype");
        FirstName = request.getParameter("firstname");
        LastName = request.getParameter("lastname");
        License1 = request.getParameter("license1");
        License2 = request.getParameter("license2");
    }
    
    /**
     * Returns true only after the row is written; an empty card number or an SQLException gives
     * false. License1, License2 and Cost are not part of the insert.
     */
    public boolean Insert(Connection conn)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        if (CardNumber.equals(""))
            return result;
        
        try {
            String ins = "INSERT INTO card_order_log(dt_order, card_number, card_type, payment_type, first_name, last_name) ";
            String val = "VALUES (?, ?, ?, ?, ?, ?)";
                        
            String sql = new StringBuilder(ins).append(val).toString();
            
            CardType ct = new CardType();
            ct.SelectID(conn, CardType);

            stmt = conn.prepareStatement(sql);
            
            int argCnt = 1;
            stmt.setTimestamp(argCnt++, DtOrder);

            stmt.setString(argCnt++, CardNumber);
            stmt.setInt(argCnt++, CardType);
            stmt.setString(argCnt++, PaymentType);
            stmt.setString(argCnt++, FirstName);
            stmt.setString(argCnt++, LastName);
            
            stmt.execute();
            result = true;
        } catch (SQLException ex) {
            SQLHelper.HandleEx(ex);
            return false;
        }
        finally
        {
            SQLHelper.Release(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Loads the log entry whose log_id matches id and returns whether a row was found.
     */
    public boolean LoadId(Connection conn, String id)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sql = "SELECT card_order_log.*, card_type.name card_type_name, card_type.card_cost FROM card_order_log LEFT JOIN card_type ON card_order_log.card_type = card_type.id ";
            sql += " WHERE card_order_log.log_id = ?";

            stmt = conn.prepareStatement(sql);                
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            // At most one row is used; with no match the fields stay as they were and false is
            // returned.
            result = rs.next();
            if(result){
                this.rsPopulate(rs);
            }        
        } catch (SQLException ex) {
            SQLHelper.HandleEx(ex);
            return result;
        }
        finally
        {
            SQLHelper.Release(rs, stmt);
        }
        return result;
    }
}
