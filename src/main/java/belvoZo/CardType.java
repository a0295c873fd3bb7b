/*
 * Maps one card_type row onto public fields and exposes the id and name as a select-list entry.
 * SelectID queries by id and passes the first matching row to rsPopulate, which copies each column
 * into a field. CardTypes also calls rsPopulate for every row of a full-table read.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class CardType
	implements SelectListItem
{
	public	int	Id = 0;
	public	String	Name = "";
	public	String	CardCost = "";
	public	int	FirstUseFlg = 0;
	public	int	NoExpiryFlg = 0;
	public	int	MonthlyFlg = 0;
	public	int	DebitFlg = 0;
	public	int	Uses = 0;
	public	String	StartDT = "";
	public	String	Expiry = "";
	public  int	GlobalExpiry = 0;
	public int Days = 0;

	/**
	 * The mode argument is ignored, so the list key is always the numeric id as text.
	 */
	public String getLID( int mode )
	{
		return Integer.toString( Id );
	}

	public String getLValue( int mode )
	{
		return Name;
	}

	public void rsPopulate( ResultSet rs )
	throws SQLException
	{
		Id = rs.getInt("id");
		Name = rs.getString("name");
		CardCost = rs.getString("card_cost");
		FirstUseFlg = rs.getInt("first_use_flg");
		NoExpiryFlg = rs.getInt("no_expiry_flg");
		MonthlyFlg = rs.getInt("monthly_flg");
		DebitFlg = rs.getInt("debit_flg");
		Uses = rs.getInt("uses");
		// Both date columns use one month-first pattern, so they are stored as text in the form
		// MM/dd/yyyy HH:mm:ss rather than as Date objects.
		DateFormat df = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );
      		Date sdt = rs.getDate("start_dt");
		// A SQL NULL start date skips the assignment, so StartDT keeps its prior value. On a fresh
		// object that value is the empty string; the expiry below behaves the same way.
		if( sdt != null ) {
			StartDT = df.format(sdt);
		}
      		Date edt = rs.getDate("exp_iry");
		if( edt != null ) {
			Expiry = df.format(edt);
		}
		GlobalExpiry = rs.getInt("global_expiry");
		Days = rs.getInt("days");
	}

	/**
	 * Returns false when no row matches or the query fails. In those cases the fields keep
	 * their current values.
	 */
	public boolean SelectID(Connection conn, int id)
	{
		Statement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			stmt = conn.createStatement();
			String sql = "SELECT * FROM card_type"
				+" WHERE id="
				+ Integer.toString(id)
			;
        		rs = stmt.executeQuery(sql);
        		// Only the first row is read, so the id is taken to identify one row.
        		if ( rs.next() ) {
				rsPopulate(rs);
				result = true;
			}
		}
		catch( SQLException ex ) {
			SQLHelper.HandleEx(ex);
		}
		finally {
        		SQLHelper.Release(rs, stmt);
		}

        	return result;
	}

}
