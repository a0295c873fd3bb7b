package belvoZo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Shared handling of JDBC errors, resources and transactions for the table classes.
 */
public class SQLHelper {

	/**
	 * Reports the error on standard output, the same way Database.Connect does.
	 */
	public static void HandleEx(SQLException ex) {
		System.out.println("SQLException: " + ex.getMessage());
		System.out.println("SQLState: " + ex.getSQLState());
		System.out.println("VendorError: " + ex.getErrorCode());
	}

	/**
	 * Closes the result set and the statement; either may be null.
	 */
	public static void Release(ResultSet rs, Statement stmt) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException ex) {
			HandleEx(ex);
		}
		// This is a separate try so that a failed result-set close still lets the statement close.
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException ex) {
			HandleEx(ex);
		}
	}

	/**
	 * Closes the connection that a page opened; it may be null.
	 */
	public static void Close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException ex) {
			HandleEx(ex);
		}
	}

	/**
	 * Returns false after printing the error instead of throwing. A null connection still throws a
	 * NullPointerException, because only SQLException is caught.
	 */
	public static boolean Commit(Connection conn) {
		try {
			conn.commit();
			return true;
		} catch (SQLException ex) {
			HandleEx(ex);
			return false;
		}
	}

	/**
	 * Same contract as Commit: false after printing the error, and it throws on a null connection.
	 */
	public static boolean Rollback(Connection conn) {
		try {
			conn.rollback();
			return true;
		} catch (SQLException ex) {
			HandleEx(ex);
			return false;
		}
	}
}
