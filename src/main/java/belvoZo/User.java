/*
 * Holds one row of the users table and derives permission checks from its flag and level columns.
 * SelectID queries by id and copies the first row in through rsPopulate. Each perm method then
 * combines a Y flag with a numeric level threshold.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class User {
    private int Id;
    private String Name;
    private String Password;
    private String Retired;
    private String Access;
    private String Reports;
    private int Entry;
    private String Devices;
    private int Device;
    private int Loop;
    private int Card;
    
    /**
     * Empty strings rather than null let the perm methods call equals on a fresh object and return
     * false.
     */
    public User() {
    	Id = 0;
    	Name = "";
    	Password = "";
    	Retired = "";
    	Access = "";
    	Reports = "";
    	Entry = 0;
    	Devices = "";
    	Device = 0;
    	Loop = 0;
    	Card = 0;
    }
 
    // populate object from rs
    public void rsPopulate(ResultSet rs) throws SQLException {
    	Id = rs.getInt("id");
    	Name = rs.getString("name");
    	Password = rs.getString("passwrd");
    	Retired = rs.getString("retired");
    	Access = rs.getString("acc_ess");
    	Reports = rs.getString("reports");
    	Entry = rs.getInt("entry");
    	Devices = rs.getString("devi_ces");
    	Device = rs.getInt("device");
    	Loop = rs.getInt("loop");
    	Card = rs.getInt("card");
    }
    
    public boolean Insert (Connection conn) {
    	return false;
    }
    
    // fetch data from db
    public boolean SelectID (Connection conn, int id) {
    	Statement stmt = null;
    	ResultSet rs = null;
	    String sql;
	    boolean result = false;
	
    	try {
	    	stmt = conn.createStatement();
    		sql = "SELECT * FROM users WHERE id=" + Integer.toString(id);
    		rs = stmt.executeQuery(sql);
    		// Only the first matching row is read; result stays false when no row is found or the
    		// query throws.
    		if (rs.next()) {
    			this.rsPopulate(rs);	    		
    			result = true;
    		}
	    } catch(SQLException ex){
	    	SQLHelper.HandleEx(ex);
	    }finally {
	    	SQLHelper.Release(rs, stmt);
	    }
    	return result;
    }
    
    public boolean permTransactions(){
    	// True only when Reports is exactly Y and Entry is at least 1; Entry 0 gives false.
    	if (Reports.equals("Y") && Entry >= 1)
    		return true;
    	else
    		return false;
    }
    
    public boolean permStatus(){
    	if (Devices.equals("Y") && Device >= 1 && Loop >= 1)
    		return true;
    	else
    		return false;
    }
    
    public boolean permCard(){
    	if (Access.equals("Y") && Card >= 1)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Card must be at least 4 on top of permCard's Y flag, so Card 3 gives false.
     */
    public boolean permCardMod(){
    	if (permCard() && Card >= 4)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Checks only for a Device level of 2 or higher; unlike permStatus, Loop is not consulted.
     */
    public boolean permDevice(){
    	if (Devices.equals("Y") && Device >= 2)
    		return true;
    	else
    		return false;
    }
}
