/*
 * Maps one device row, joined to its loop for the loop name and last update time, onto public
 * fields, and exposes the id and name as a select-list entry. SelectID loads a device by id
 * through rsPopulate. The static SetPermOpen and SetTempOpen write the perm_open or open_flag
 * column, together with the remote IP and user they are given.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class Device implements SelectListItem {

	public int Id = 0;
	public String Name = "";
	public int LoopId = 0;
	public int Direction = 0;
	public int Address = 0;
	public int Online = 0;
	public String ServerStatus = "";
	public int PermOpen = 0;
	public int OpenFlag = 0;
	public int GateUpFlag = 0;
	/**
	 * Comes from the joined loop row; it is null when that value is missing or cannot be read.
	 */
	public Timestamp LastUpdate;
	public String LoopName = "";
	public float Lastup = 0;

	/**
	 *
	 * @param mode int
	 * @return String
	 * @implNote implementation of SelectListItem interface
	 */
	public String getLID(int mode) {
		return Integer.toString(Id);
	}

	/**
	 *
	 * @param mode int
	 * @return String
	 * @implNote implementation of SelectListItem interface
	 */
	public String getLValue(int mode) {
		return Name;
	}

	/**
	 * Expects the column aliases used by SelectID, including loop_name and lastupdate from the
	 * loop table.
	 */
	public void rsPopulate(ResultSet rs)
			throws SQLException {
		Id = rs.getInt("id");
		Name = rs.getString("name");
		LoopId = rs.getInt("loop_id");
		Direction = rs.getInt("dir_ection");
		Address = rs.getInt("addr_ess");
		Online = rs.getInt("online_flag");
		PermOpen = rs.getInt("perm_open");
		OpenFlag = rs.getInt("open_flag");
		GateUpFlag = rs.getInt("gate_up");
		// With no matching loop row the LEFT JOIN yields NULL here, so LoopName becomes null,
		// while columns read with getInt come back as 0.
		LoopName = rs.getString("loop_name");
		try {
			LastUpdate = rs.getTimestamp("lastupdate");
		} catch (Exception ex) {
			// if the timestamp cannot be read, set it to null instead of failing
			LastUpdate = null;
		}
	}

	public boolean Insert(Connection conn) {
		return false;
	}

	public boolean SelectID(Connection conn, int id) {
		Statement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			stmt = conn.createStatement();
			// The left join keeps devices that have no loop. Because id is an int, the
			// concatenated text is only digits.
			String sql = "SELECT device.name, loop_id, device.id, dir_ection, addr_ess, gate_up, online_flag, open_flag, perm_open, loop.name as loop_name, loop.lastupdate FROM device LEFT JOIN loop on loop.id = device.loop_id WHERE device.id=" +
					Integer.toString(id);
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				rsPopulate(rs);
				result = true;
			}
		} catch (SQLException ex) {
			SQLHelper.HandleEx(ex);
		} finally {
			SQLHelper.Release(rs, stmt);
		}
		// Returns true only when the device row was found and loaded.
		return result;
	}

	/**
	 * Sets the persistent open state. It returns true whenever the update executes, even if no row
	 * has that id, and false after an SQLException.
	 */
	public static boolean SetPermOpen(Connection conn, int id, int open,
	                                  String ip, String user) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sql =
					"UPDATE device SET perm_open=?, remote_ip=?, remote_user=? WHERE id=?";

			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, open);
			stmt.setString(2, ip);
			stmt.setString(3, user);
			stmt.setInt(4, id);

			stmt.executeUpdate();
			result = true;
		} catch (SQLException ex) {
			SQLHelper.HandleEx(ex);
		} finally {
			SQLHelper.Release(rs, stmt);
		}

		return result;
	}

	/**
	 * Same shape as SetPermOpen, but it writes open_flag instead of perm_open, along with the same
	 * remote_ip and remote_user columns.
	 */
	public static boolean SetTempOpen(Connection conn, int id, int open,
	                                  String ip, String user) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sql =
					"UPDATE device SET open_flag=?, remote_ip=?, remote_user=? WHERE id=?";

			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, open);
			stmt.setString(2, ip);
			stmt.setString(3, user);
			stmt.setInt(4, id);

			stmt.executeUpdate();
			result = true;
		} catch (SQLException ex) {
			SQLHelper.HandleEx(ex);
		} finally {
			SQLHelper.Release(rs, stmt);
		}

		return result;
	}
}
