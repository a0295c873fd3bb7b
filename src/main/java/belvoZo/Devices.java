/*
 * Holds a list of Device rows read from the device table joined to its loop, and turns them into
 * XHTML tables. LoadTable must run first: it clears the list, runs the select, binds each value in
 * param in order and lets each Device fill itself from its result row. OutputTable then builds the
 * full grid with toggle links that point to devicemod and carry sid, so sid must be set
 * beforehand. OutputStatusTable builds a read-only view of the same list without addresses or
 * links.
 */
package belvoZo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.jdom2.Element;
import org.jdom2.EntityRef;

public class Devices
{
    /**
     * Loaded Device objects in query order; emptied at the start of each LoadTable call.
     */
    private Vector Table = new Vector();
    /**
     * Values bound positionally to the ? markers of the select, first element to index 1; empty
     * after construction and after ClearSearch.
     */
    private Vector param = new Vector();
    /**
     * Session id copied into each toggle link built by OutputTable.
     */
    public String sid;

    /**
     * Row count the page servlets pass as the amount argument of LoadTable.
     */
    public static final int PAGE_SIZE = 50;

    public Devices()
    {
        ClearSearch();
    }

    public void ClearSearch()
    {
        param.clear();
    }

    public Device[] GetTable()
    {
        // Because the passed array has length 1, an empty list still yields a one-element array
        // whose only entry is null, which is why both output loops skip null entries; with one
        // device that array is filled, and with two or more a new array of the exact size is
        // returned.
        return (Device[])Table.toArray(new Device[1]);
    }

    public Element OnOffBullet(boolean status)
    {
        String c;
        String s;
        if (status)
        {
            c = "sgreen";
            s = "On";
        }
        else
        {
            c = "sred";
            s = "Off";
        }
        // The class picks the colour (sgreen for on, sred for off), the entity draws a bullet and
        // the inner span carries the On or Off word.
        Element el = new Element("span").setAttribute("class",c);
        el.addContent(new EntityRef("bull"));
        el.addContent(new Element("span").setText(s));

        return el;
    }

    public String OnOffText(boolean status,String on,String off)
    {
        if (status) return on; else return off;
    }

    public Element OutputTable()
    {
        Element table = new Element("table");

        Device[] d = GetTable();
        Calendar cal = new GregorianCalendar();
        Element tr = new Element("tr");
        Element genhead = new Element("th").addContent("Report generated on: " + CustomElem.now());
        genhead.setAttribute("colspan","11");
        tr.addContent(genhead);
        table.addContent(tr);
        // Taken once, so every row is compared against the same instant.
        long now = cal.getTimeInMillis();

        tr = new Element("tr");
        tr.addContent(new Element("th").addContent("Name"));
        tr.addContent(new Element("th").addContent("Server Name"));
        tr.addContent(new Element("th").addContent("Server Status"));
        tr.addContent(new Element("th").addContent("Address"));
        tr.addContent(new Element("th").addContent("Direction"));
        tr.addContent(new Element("th").addContent("Online"));
        tr.addContent(new Element("th").addContent("GateUp"));
        tr.addContent(new Element("th").addContent("Perm"));
        tr.addContent(new Element("th").addContent("Temp"));
        table.addContent(tr);
        for (int i = 0; i < d.length; i++)
        {
			// A device shows Running when its loop reported within the last 120000 ms: an update
			// 90 s ago gives Running, 121 s ago gives Stopped, and a null lastupdate, as when no
			// loop row matches the LEFT JOIN, gives Stopped.
			if (d[i] != null)
			{
            	// Check last update time (threshold of 120 seconds)
            	boolean up = ((d[i].LastUpdate != null) && (now - d[i].LastUpdate.getTime() <= (120*1000)));
            	tr = new Element("tr");
            	String deviceId = Integer.toString(d[i].Id);
            	tr.addContent(new Element("td").addContent(d[i].Name));
            	tr.addContent(new Element("td").addContent(d[i].LoopName));
            	tr.addContent(new Element("td").addContent(OnOffText(up,"Running","Stopped")));
            	tr.addContent(new Element("td").addContent(Integer.toString(d[i].Address)));
            	tr.addContent(new Element("td").addContent(Integer.toString(d[i].Direction)));
            	tr.addContent(new Element("td").addContent(OnOffBullet(d[i].Online == 1)));
            	tr.addContent(new Element("td").addContent(OnOffBullet(d[i].GateUpFlag == 1)));
            	// Perm
            	String permopenstat = OnOffText(d[i].PermOpen == 0,"Open","Close");
            	// The class follows the label, so a stored 0 gives text Open with class open and
            	// any other value gives Close with class close.
            	String permopenclass = OnOffText(d[i].PermOpen == 0,"open","close");
            	// Temp
            	String openstat = OnOffText(d[i].OpenFlag == 0,"Open","Close");
            	String openclass = OnOffText(d[i].OpenFlag == 0,"open","close");
            	// permopen param
            	String[] permopen = {"sid",sid,"id",deviceId,"permopen",Integer.toString(d[i].PermOpen ^ 1)};
            	// The link asks for the opposite of the current flag: PermOpen 0 XOR 1 sends
            	// permopen=1 and PermOpen 1 sends permopen=0, which devicemod reads as on only for
            	// the text 1.
            	Element elPermOpen = ElemFactory.Anchor(permopenstat,"devicemod",permopen);
            	elPermOpen.setAttribute("class",permopenclass);
            	tr.addContent(new Element("td").addContent(elPermOpen));
            	// open param
            	String[] open = {"sid",sid,"id",deviceId,"open",Integer.toString(d[i].OpenFlag ^ 1)};
            	// Same toggle for the temporary flag: OpenFlag 0 produces open=1 under the label
            	// Open, and OpenFlag 1 produces open=0 under Close.
            	Element elOpen = ElemFactory.Anchor(openstat,"devicemod",open);
            	elOpen.setAttribute("class",openclass);
            	tr.addContent(new Element("td").addContent(elOpen));
            	// Rows alternate between classes c0 and c1 by their index in the list.
            	tr.setAttribute("class","c" + (i % 2));
            	table.addContent(tr);
            }
        }
        Element div = new Element("div").setAttribute("class","list");
        div.addContent(table);

        return div;
    }

    // Status only
    public Element OutputStatusTable()
    {
        Element table = new Element("table");

        Device[] d = GetTable();
        Element tr = new Element("tr");
        Element genhead = new Element("th").addContent("Report generated on: " + CustomElem.now());
        genhead.setAttribute("colspan","11");
        tr.addContent(genhead);
        table.addContent(tr);

        tr = new Element("tr");
        tr.addContent(new Element("th").addContent("Name"));
        tr.addContent(new Element("th").addContent("Server Name"));
        tr.addContent(new Element("th").addContent("Server Status"));
        tr.addContent(new Element("th").addContent("Online"));
        table.addContent(tr);

        // Taken once before the loop, so all rows share one reference time for the same 120 second
        // Running check.
        long now = new GregorianCalendar().getTimeInMillis();
        for (int i = 0; i < d.length; i++)
        {
            if (d[i] != null)
            {
                // Check last update time (threshold of 120 seconds)
                boolean up = ((d[i].LastUpdate != null) && (now - d[i].LastUpdate.getTime() <= (120*1000)));
                tr = new Element("tr");
                tr.addContent(new Element("td").addContent(d[i].Name));
                tr.addContent(new Element("td").addContent(d[i].LoopName));
                tr.addContent(new Element("td").addContent(OnOffText(up,"Running","Stopped")));
                tr.addContent(new Element("td").addContent(OnOffBullet(d[i].Online == 1)));
                tr.setAttribute("class","c" + (i % 2));
                table.addContent(tr);
            }
        }
        Element div = new Element("div").setAttribute("class","list");
        div.addContent(table);

        return div;
    }

    public Element SearchForm(Connection conn)
    {
        return null;
    }

    /**
     * Returns true after filling Table with every row the query yields, or false after
     * SQLHelper.HandleEx when a SQLException occurs, leaving only the rows added before it. The
     * where and order text is appended after WHERE and ORDER BY only when it is non-empty, so null
     * and an empty string both mean no clause. The finally block releases the result set and
     * statement on both paths.
     */
    public boolean LoadTable(Connection conn,String where,String order,int start,int amount)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Table.clear();

        try
        {
            String sql = "SELECT device.name, loop_id, device.id, dir_ection, gate_up, addr_ess, online_flag, perm_open, open_flag, loop.name as loop_name, loop.lastupdate FROM device LEFT JOIN loop on loop.id = device.loop_id ";
            // Where clause (if specified)
            if(where != null && !where.equals("")) sql += " WHERE " + where;
            // Optional order clause
            if(order != null && !order.equals("")) sql += " ORDER BY " + order;
            stmt = conn.prepareStatement(sql);
            for(int i=0; i<param.size(); i++)
            {
                stmt.setString(i+1,param.get(i).toString());
            }
            rs = stmt.executeQuery();
            while (rs.next())
            {
                Device d = new Device();
                d.rsPopulate(rs);
                Table.add(d);
            }
            return true;
        }
        catch (SQLException ex)
        {
            SQLHelper.HandleEx(ex);
            return false;
        }
        finally { SQLHelper.Release(rs,stmt); }
    }

    public boolean Search(Connection conn)
    {
        // Runs the same select with no WHERE or ORDER BY text, still binding any values held in
        // param.
        return LoadTable(conn,"","",0,0);
    }
}
