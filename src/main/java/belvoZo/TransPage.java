/*
 * Serves the transaction monitor. It opens a database connection and loads the session named by
 * the sid parameter, then lists the newest transactions as an XHTML page that reloads itself every
 * ten seconds. When an xls parameter is present, it sends the same table as a spreadsheet download
 * instead. The finally block closes the connection on every path after it opens, including the
 * early download return. SubMenu builds the submenu that the search page shares.
 */
package belvoZo;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

@SuppressWarnings("serial")
public class TransPage extends HttpServlet {
    public void doGet(
			HttpServletRequest request,
			HttpServletResponse response)
						throws IOException, ServletException 
	{
		response.setContentType("text/html");
		// Refresh interval in tens of seconds: the header below sends updatetime * 10, so 1 gives
		// a 10 second reload.
		int updatetime = 1;
		
		PrintWriter out = response.getWriter();
		
		// open db connection
		Database db = new Database();
		// On connect failure an error page is written and there is no connection to close, so the
		// method returns before the try block.
		if (db.Connect()== false) {
			// print error page
			XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
			htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
			return;
		}
		Connection conn = db.getConn();
		try {
	    
	    // check for user session
		UserSession session = new UserSession(conn, request.getParameter(UserSession.SID));
		// Writes the current time and the session's enable state back; a session found idle too
		// long was already set to disabled, so it stays disabled.
		session.UpdateSession(conn);
		
		// create xhtml page
		DocType dt = ElemFactory.XhtmlStrict();
		Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Transaction > Monitor");
		Element body = ElemFactory.HtmlBody();
		html.addContent(body);
		
		body.addContent(CustomElem.StdHead(session));
		body.addContent(SubMenu(session));
		
		// if page number is valid, get it
		int page = 0;
		try {
			// The page parameter is one-based, so page=3 gives 2. A missing or non-numeric value
			// makes parseInt throw, and the first page is used.
			page = Integer.parseInt(request.getParameter("page")) - 1;
		} catch (Exception ex) {
			page = 0;
		}
		
		// isEnabled is tested first, so getUserPerm, which is null for an unknown session id, is
		// not dereferenced in that case.
		if (session.isEnabled() && session.getUserPerm().permTransactions())
		{		
			Trans trans = new Trans();
			trans.searchpage = page;			
			
			// load the table
			boolean LoadOk;
			if (request.getParameter("xls") != null){
				// Export sets searchpage to -1 and passes 0, 0 where the page view passes 0, 100.
				trans.searchpage = -1;
				LoadOk = trans.LoadTable(conn, "", "dat_e desc", 0, 0);				
			} else {
				LoadOk = trans.LoadTable(conn, "", "dat_e desc", 0, 100);				
			}
			
			if (LoadOk == true) {
				// create table
				String param[] = {UserSession.SID, session.getId()};
				Element table = trans.OutputTable();	
				
				if (request.getParameter("xls") != null){
					// The download replaces the HTML response with the table alone, without
					// doctype or XML declaration. Returning from inside try still runs the finally
					// that closes the connection.
					response.setContentType("application/octet-stream");
					response.addHeader("Content-Disposition", "attachment; filename=Transactions.xls");
					Document document = new Document(table);
					XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat().setOmitDeclaration(true));
					htmlout.output(document, out);
					return;
				} else {
					// The reload URL is built from the request URI plus the sid pair only.
					response.addHeader("refresh", (updatetime * 10)+"; url=" + ElemFactory.Hyperlink(request.getRequestURI(),param));
					body.addContent(table);
					
					// print spreadsheet export link
					Element div = new Element("div").setAttribute("class","center");
					// The link sends page 0, which parses to -1, and the xls branch sets
					// searchpage to -1 itself anyway.
					String[] xls = {UserSession.SID, session.getId(),"page","0","xls","1"};
					div.addContent(ElemFactory.Anchor("Download as Spreadsheet", "trans-mon", xls));
					body.addContent(div);
				}
			} else
				body.addContent("No transaction found.");
		} else
			body.addContent(CustomElem.ErrorMsg("Access Denied."));		
		
		// close xhtml page
	    Document document = new Document(html, dt);
	    XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
	    htmlout.output(document, out);	   					
		} finally { SQLHelper.Close(conn); }
	} // doGet
    
    /**
     * Builds the submenu div. The Search and Monitor links are added only for an enabled session
     * with transaction permission, while the empty span is appended in every case.
     */
    public static Element SubMenu(UserSession session)
    {
    	Element menu = new Element("div").setAttribute("id", "trans-menu");
    	menu.setAttribute("class", "sub menu");
    	Element menuitem = new Element("span");
    	if (session.isEnabled()&&session.getUserPerm().permTransactions())
    	{
    		menu.addContent(CustomElem.MenuLink("Search", "trans-search", session.getId()));
    		menu.addContent(CustomElem.MenuLink("Monitor", "trans-mon", session.getId()));
    	}
    	menu.addContent(menuitem);
    	return menu;
    }
}
