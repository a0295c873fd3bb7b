/*
 * Loads every card_type row into an in-memory list of CardType objects and renders their names and
 * costs as an HTML listing div. LoadTable must run first, because OutputCostTable reads only what
 * GetTable returns from that list.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jdom2.Element;

public class CardTypes {
	/**
	 * Holds CardType objects only; LoadTable clears and refills it on each call.
	 */
	private Vector Table;

	public CardTypes() {
		Table = new Vector();
	}

	/**
	 * With an empty list, toArray fills the one-slot array it is given and returns it. The result
	 * is then a single null element rather than an empty array.
	 */
	public CardType[] GetTable() {
		return (CardType[]) Table.
				toArray(new CardType[ 1 ]);
	}

	public Element OutputTable() {
		return ( null );
	}

	public Element OutputCostTable() {
		Element table = new Element( "table" );

		CardType t[] = GetTable();

		Element tr = new Element( "tr" );
		tr.addContent( (new Element( "th" )).addContent( "Type" ) );
		tr.addContent( (new Element( "th" )).addContent( "Cost" ) );
		table.addContent( tr );

		for (int i = 0; i < t.length; i++) {
			CardType c = t[ i ];
			// Skips the null slot that GetTable yields when no rows were loaded, so an empty table
			// renders just the header row.
			if( c != null ) {
				tr = new Element( "tr" );
				tr.addContent( (new Element( "td" )).addContent( c.Name ) );
				tr.addContent( (new Element( "td" )).addContent( c.CardCost ) );
				table.addContent( tr );
			}
                }

		Element div = (new Element( "div" ))
			.setAttribute( "id", "cardtypelist" );
		div.addContent( ( new Element("h1")).addContent( "Card Type Listing" ) );
		div.addContent( table );

		return ( div );
	}

	public Element InputForm() {
		return ( null );
	}

	public boolean LoadTable( Connection conn )
	{
		return LoadTable(conn, null, null, 0, 0 );
	}

	/**
	 * The list is cleared before the query runs. A failed load therefore leaves it empty, or
	 * holding only the rows read before the error, while the method returns false.
	 */
	public boolean LoadTable( Connection conn, String where, String order, int start, int amount )
	{
		Statement stmt = null;
		ResultSet rs = null;

		Table.clear();

		try {
			stmt = conn.createStatement();
			String sql = "SELECT * FROM card_type";
        		rs = stmt.executeQuery(sql);
        		while (rs.next()) {
				CardType t = new CardType();
				t.rsPopulate( rs );
				Table.add( t );
			}
		}
		catch( SQLException ex ) {
			SQLHelper.HandleEx(ex);
                       	return false;
		}
		finally {
        		SQLHelper.Release(rs, stmt);
		}

		return true;
	}
}
