/*
 * Reads connection settings from ease.ini in Tomcat's conf directory and opens a Firebird JDBC
 * connection with them. The constructor runs LoadConfig, so each instance reads the file afresh.
 * Callers then call Connect and, on success, getConn. Both steps record failures in errorMsg
 * instead of throwing, and getErrorMsg reports the most recent one.
 */
package belvoZo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Pattern;

public class Database {
	/**
	 * Stays null until Connect succeeds.
	 */
	private Connection conn;
	private String host = null;
	private String user = null;
	private String password = null;
	private String database = null;
	/**
	 * FIREBIRD and MYSQL name database kinds; in this class only TYPE refers to them.
	 */
	public static final int FIREBIRD = 1;
	public static final int MYSQL = 2;
	public static final String CONFIG_FILE = "ease.ini";

	/**
	 * Matches the Firebird driver that Connect hard-codes.
	 */
	public static final int TYPE = FIREBIRD;

	private String errorMsg;

	public Database() {
		conn = null;
		LoadConfig();
	}

	/**
	 * Returns true once the whole file has been read, even if some keys were missing. Unknown keys
	 * and lines without "=" are ignored.
	 */
	private boolean LoadConfig() {
		BufferedReader input = null;
		boolean result = false;
		// catalina.home is the system property Tomcat sets. Without it no config path can be
		// built, and the fields stay null.
		String path = System.getProperty("catalina.home");
		if (path == null) {
			errorMsg =
					"The system variable 'CATALINA_HOME' is not set, please set it first.";
			return false;
		}
		String configfile = path +
		                    System.getProperty("file.separator") +
		                    "conf" +
		                    System.getProperty("file.separator") +
		                    Database.CONFIG_FILE;
		try {
			input = new BufferedReader(new FileReader(configfile));
			String line;
			while ( (line = input.readLine()) != null) {
				// Each line is split on "=" with surrounding whitespace. Keys compare
				// case-sensitively, because the pattern has no letters for CASE_INSENSITIVE to
				// affect. Only the first "=" splits, so "Password = a=b" stores "a=b".
				Pattern p = Pattern.compile("\\s*=\\s*",
				                            Pattern.CASE_INSENSITIVE);
				String pair[] = p.split(line, 2);
				// A known key on a line with no "=" makes pair[1] throw, and the catch below skips
				// that line. Leading spaces before a key stay in pair[0], so "  Host = x" matches
				// no key.
				try {
					if (pair[0].equals("Host")) {
						host = pair[1];
						continue;
					}
					if (pair[0].equals("User")) {
						user = pair[1];
						continue;
					}
					if (pair[0].equals("Password")) {
						password = pair[1];
						continue;
					}
					if (pair[0].equals("Database")) {
						database = pair[1];
						continue;
					}
				} catch (Exception ex) {
					//do nothing
				}
			}
			// A config failure does not stop anything here; Connect still runs with whatever
			// fields stayed null.
			result = true;
		} catch (FileNotFoundException fnf) {
			errorMsg = fnf.getMessage();
		} catch (IOException io) {
			errorMsg = io.getMessage();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException io) {
				errorMsg = io.getMessage();
			}
		}
		return result;
	}

	public Connection getConn() {
		return conn;
	}


	/**
	 * Returns true only after getConnection succeeds. Each kind of failure puts its own message in
	 * errorMsg and prints a line to standard output.
	 */
	public boolean Connect() {
		String sqldriver = "(none)";
		boolean result = false;
		try {
			sqldriver = "org.firebirdsql.jdbc.FBDriver";
			// Loading and instantiating the driver class lets it register with DriverManager
			// before the connection is requested.
			Class.forName(sqldriver).newInstance();

			conn = DriverManager.getConnection("jdbc:firebirdsql://" +
			                                   host + "/" +
			                                   database, user, password);

			result = true;
		} catch (SQLException E) {
			System.out.println("SQLException: " + E.getMessage());
			System.out.println("SQLState: " + E.getSQLState());
			System.out.println("VendorError: " + E.getErrorCode());
			errorMsg = E.getMessage();
		} catch (ClassNotFoundException e) {
			System.out.println("ClassNotFoundException: " + e.getMessage());
			errorMsg = "The dbms driver (" + sqldriver +
			           ") is not found. Please install (copy) the driver class into the java home directory, restart Tomcat and try again.";
		} catch (InstantiationException e) {
			System.out.println("InstantiationException: " +
			                   e.getMessage());
			errorMsg = "The dbms driver (" + sqldriver +
			           ") could not be instantiated.";
		} catch (IllegalAccessException e) {
			System.out.println("IllegalAccessException: " +
			                   e.getMessage());
			errorMsg = "For some reason a permission restriction prevents the driver (" +
			           sqldriver +
			           ") from starting. This should not happen.";
		} catch (RuntimeException e) {
			System.out.println("RuntimeException: " + e.getMessage());
			// When any config field is null, a runtime failure is reported as a probably
			// incomplete config file, naming the full path it is read from.
			if (host == null || user == null || password == null ||
			    database == null) {
				String path = System.getProperty("catalina.home");
				String configfile = path +
	                    		System.getProperty("file.separator") +
	                    		"conf" +
	                    		System.getProperty("file.separator") +
	                    		Database.CONFIG_FILE;
				errorMsg =
						"Runtime exception encountered, possible cause is some fields are not defined in the database configuration file (" +
						configfile + ")";
			} else {
				errorMsg = "Runtime exception error: " + e.getMessage();
			}
		} catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			errorMsg = e.getMessage();
		}
		return (result);
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
