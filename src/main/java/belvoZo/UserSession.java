/*
 * Tracks a login session stored in the phpsession table. The constructor reloads a session by id,
 * disables it after more than SESSION_MAX_LENGTH ms idle, and stamps the current time. Login
 * checks credentials against users and, on success, assigns a new random id, which BeginSession
 * then inserts as an enabled row. UpdateSession writes the last-activity time and enable flag, and
 * Logout clears the flag through it. Permissions come from the UserPerm loaded for the session's
 * user.
 */
package belvoZo;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

public class UserSession {
	private String Id = "";
    private int UserId = 0;
    private Timestamp DtIn = null;
    private Timestamp DtLast = null;
    private int Enable = 0;
    private String decodedPassword = "";
    private UserPerm usrp;
    /**
     * Idle limit in milliseconds: 1,200,000 ms is 20 minutes.
     */
    public static final int SESSION_MAX_LENGTH = 1200000;
    public  static final String SID = "sid";
    
    public UserSession(){
    	Id = "";
    	UserId = 0;
    	DtIn = null;
    	DtLast = null;
    	Enable = 0;
    }
    
    /**
     * When no row matches or a query fails, Enable stays 0 and usrp stays null, so callers check
     * isEnabled before getUserPerm.
     */
    public UserSession(Connection conn, String id) {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
	    String sql;
	
    	try {
    		sql = "SELECT id, user_id, dt_in, dt_last, enable FROM phpsession WHERE id=?";
    		stmt = conn.prepareStatement(sql);
    		stmt.setString(1, id);
    		rs = stmt.executeQuery();
    		if (rs.next()) {
    			rsPopulate(rs);
    			// check for session idle time
        		long lastact = (new GregorianCalendar()).getTimeInMillis() - DtLast.getTime();
        		if ( lastact > SESSION_MAX_LENGTH)
        			Enable = 0;
        		
    			// fetch userperm
    			usrp = new UserPerm();
    			usrp.SelectID(conn, UserId);
    			// Runs after the idle check so the disabled flag is written along with the new
    			// dt_last; otherwise the refreshed time would let an expired session pass the next
    			// check.
    			UpdateSession(conn);
    		}
	    } catch(SQLException ex) {
	    	SQLHelper.HandleEx(ex);
	    } catch (Exception e) {
	    	// Any other exception only prints a message, and fields already set by rsPopulate
	    	// remain.
	    	System.out.println("Other exceptions.");
	    } finally {
	    	SQLHelper.Release(rs, stmt);
	    }
    }
    
    /**
     * Returns true once the update executes, even if no row has the session id.
     */
    public boolean UpdateSession(Connection conn){
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
	    String sql;
	    boolean result = false;
    	
	    try {
    		sql = "UPDATE phpsession SET dt_last = ?, enable = ? WHERE id=?";
    		stmt = conn.prepareStatement(sql);
    		Timestamp ts = new Timestamp((new GregorianCalendar()).getTimeInMillis());
    		stmt.setTimestamp(1, ts);
    		stmt.setInt(2, Enable);   
    		stmt.setString(3, Id);
    		stmt.executeUpdate();
    		result = true;
	    } catch(SQLException ex) {
	    	SQLHelper.HandleEx(ex);
	    } finally {
	    	SQLHelper.Release(rs, stmt);
	    }
	    return result;
    }
    
    public boolean Logout(Connection conn) {
    	Enable = 0;
    	return UpdateSession(conn);    		
    }
    
    private String DecodePassw(String s) {
    	String asciimap3 = "#<=XEK9:RY;3VO?5MQ67@AUC01H4>B2DW8FGJT~ISNZPL x+e{kr\\yv^o*mq-/a!u\"c(h&b`dw_f}g$jt|isn)zpl.";
    	String Result = "";
    	int i;
    	int ln = asciimap3.length();
		
    	for (int p = 0; p < s.length(); p++) {
    		// Each character is replaced by the table character p+1 places before it, wrapping by
    		// adding the table length. Index 2 at position 4 gives -3, then -3 plus the length. A
    		// character missing from the table starts from -1.
    		i = asciimap3.indexOf(s.charAt(p)) - p - 1;
    		while (i < 0) i += ln;
    		Result += asciimap3.substring(i, i+1);
    	}
	
    	return Result;
    }
    
    public boolean Login(Connection conn, String user, String passwd){
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
	    String sql;
	    boolean result = false;
    	
    	try {
    		// Only non-retired users match. Both the stored and the supplied password are trimmed
    		// before comparing, and stored values with encode 1 are decoded first.
    		sql = "SELECT * FROM users WHERE name=? AND retired='N'";
    		stmt = conn.prepareStatement(sql);
    		stmt.setString(1, user);
    		rs = stmt.executeQuery();
    		if (rs.next()) {
    			String passwrd = rs.getString("passwrd").trim();
    			if (rs.getInt("encode") == 1){
    				passwrd = DecodePassw(passwrd);
    			}
    			if (passwrd.equals(passwd.trim())){
    				// Success only sets the new id and user; Enable is unchanged and nothing is
    				// written, so BeginSession must follow to make the session usable.
    				Id = keyGen();
    				UserId = rs.getInt("id");
    				// fetch userperm
    				usrp = new UserPerm();
    				usrp.SelectID(conn, UserId);
    				
    				result = true;
    			}
    		}
	    } catch(SQLException ex) {
	    	SQLHelper.HandleEx(ex);
	    } finally {
	    	SQLHelper.Release(rs, stmt);
	    }
	    return result;
    }
    
    public boolean BeginSession(Connection conn) {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
	    String sql;
	    boolean result = false;
    	
	    try {
    		// Values go by column position (id, user_id, dt_in, dt_last) with enable fixed at 1,
    		// and both timestamps are the same current time.
    		sql = "INSERT INTO phpsession VALUES(?, ?, ?, ?, 1)";
    		stmt = conn.prepareStatement(sql);
    		stmt.setString(1,Id);
    		stmt.setInt(2, UserId);    		
    		Timestamp ts = new Timestamp((new GregorianCalendar()).getTimeInMillis());
    		stmt.setTimestamp(3, ts);
    		stmt.setTimestamp(4, ts);

    		stmt.executeUpdate();

    		// Enable is set only after the insert succeeds, so a failed insert leaves the object
    		// disabled.
    		Enable = 1;
    		result = true;
	    } catch(SQLException ex) {
	    	SQLHelper.HandleEx(ex);
	    } finally {
	    	SQLHelper.Release(rs, stmt);
	    }
	    return result;
    }
    
    // populate object from rs
    private void rsPopulate(ResultSet rs) throws SQLException {
    	Id = rs.getString("id");
    	UserId = rs.getInt("user_id");
    	DtIn = rs.getTimestamp("dt_in");
    	DtLast = rs.getTimestamp("dt_last");
    	Enable = rs.getInt("enable");
    }
    
    public UserPerm getUserPerm() {
    	return usrp;
    }
    
    public String getId() {
    	return Id;
    }
    
    public String getDecodedPassword() {
    	return decodedPassword;
    }
    
    public int getUserId() {
    	return UserId;
    }
    
    public String getUserName() {
    	try {
    		// Returns null instead of throwing when no UserPerm was loaded.
    		return usrp.getName();
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public boolean isEnabled(){
    	if (Enable > 0)
    		return true;
    	else
    		return false;
    }
        
    public static String keyGen(){
    	SecureRandom rand = new SecureRandom();
    	// A signed decimal long, so the id may start with a minus sign.
    	return Long.toString(rand.nextLong());
    }

    public boolean Insert () {
    	return false;
    }
    
    public boolean Update(){ return false;}
}
