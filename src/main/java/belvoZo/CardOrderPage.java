/*
 * Serves the card ordering pages. GET builds an XHTML page showing an order form, today's orders
 * and a card cost table. When a "print" parameter is given, GET instead shows a day's summary, a
 * day's receipt list or one plain-text receipt. POST with action "Add" saves an order and its card
 * in one transaction, then redirects back to the page. Each request opens its own connection,
 * rebuilds the session from "sid" and requires an enabled session with card-modify permission
 * before doing any order work; once the try block is entered, the connection is closed in finally.
 */
package belvoZo;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class CardOrderPage extends HttpServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Database db = new Database();
        // When the connection fails, only the database error page is written. The method returns
        // before the try, so there is no connection for finally to close.
        if(!db.Connect())
        {
        	XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
        	htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
            return;
        }
        
        Connection conn = db.getConn();
        try {
        // The session id is copied into forms and links below, so later requests carry the same
        // "sid".
        UserSession session = new UserSession(conn, request.getParameter("sid"));
        DocType dt = ElemFactory.XhtmlStrict();
        Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Order a Card");
        Element body = ElemFactory.HtmlBody();
        html.addContent(body);
        body.addContent(CustomElem.StdHead(session));
        body.addContent(CardsPage.SubMenu(session));
        // Without both an enabled session and card-modify permission, the page shows only the
        // header, submenu and an access-denied message.
        if(session.isEnabled() && session.getUserPerm().permCardMod())
        {
        	// A "print" value other than the three handled below matches no branch, so the page
        	// holds just the header and submenu.
        	if(request.getParameter("print") == null)
        	{
        		CardOrders cardorders = new CardOrders();
        		cardorders.sid = session.getId();
        		body.addContent(cardorders.InputForm(conn));
        		cardorders.LoadToday(conn);
        		Element outputtable = cardorders.OutputTable();
        		// Inserting at index 0 puts the heading above the table's existing content, while
        		// the search form goes at the end.
        		outputtable.addContent(0, new Element("h1").addContent("Cards Ordered on Today"));
        			outputtable.addContent(cardorders.OrderSearchForm());
        		body.addContent(outputtable);
        		CardTypes cardtypes = new CardTypes();
        		cardtypes.LoadTable(conn);
        		body.addContent(cardtypes.OutputCostTable());
        	}
        	else if(request.getParameter("print").equals("summary"))
        	{
        		CardOrders cardorders = new CardOrders();
        		cardorders.sid = session.getId();
        		// Clearing the body drops the header and submenu so the printable output holds
        		// only the summary; the html element and title stay.
        		body.removeContent();
        		int year, month, day;
        		// A missing or non-numeric Year, Month or Day makes parseInt throw, a null value
        		// included. All three then fall back to today, so one bad field also replaces the
        		// two good ones.
        		try
        		{
        			year = Integer.parseInt(request.getParameter("Year"));
            		month = Integer.parseInt(request.getParameter("Month"));
            		day = Integer.parseInt(request.getParameter("Day"));
        		}
        		catch(Exception e) // use today's date as default.
        		{
        			Calendar c = new GregorianCalendar();
        			year = c.get(Calendar.YEAR);
        			// Calendar.MONTH counts from zero, so +1 gives the same 1-based month the
        			// request uses: December is 11 and becomes 12.
        			month = c.get(Calendar.MONTH) + 1;
        			day = c.get(Calendar.DAY_OF_MONTH);
        		}
        		// Parts are joined without zero padding, so month 3 prints as "3".
        		body.addContent("Cards ordered on: " + (year) + "-" + month + "-" + day);
        		
        		// The loaders take a zero-based month, so Month=12 from the request is passed as
        		// 11. Both loaders receive the same date.
        		cardorders.LoadPaymentSummaryTable(conn, year, month - 1, day);
        		cardorders.LoadCardTypeOrderedTable(conn, year, month - 1, day);
        		
        		body.addContent(cardorders.OrderedSummaryTable());
        		body.addContent(cardorders.PaymentSummaryTable());        		
        	}
        	else if(request.getParameter("print").equals("receipts"))
        	{
        		CardOrders cardorders = new CardOrders();
        		cardorders.sid = session.getId();
        		body.removeContent();
        		int year, month, day;
        		try
        		{
        			year = Integer.parseInt(request.getParameter("Year"));
            		month = Integer.parseInt(request.getParameter("Month"));
            		day = Integer.parseInt(request.getParameter("Day"));
        		}
        		catch(Exception e) // use today's date as default.
        		{
        			Calendar c = new GregorianCalendar();
        			year = c.get(Calendar.YEAR);
        			month = c.get(Calendar.MONTH) + 1;
        			day = c.get(Calendar.DAY_OF_MONTH);
        		}
        		body.addContent("Cards ordered on: " + (year) + "-" + month + "-" + day);
        		
        		cardorders.LoadDate(conn, year, month - 1, day);
        		// setAttribute returns the element itself, so the tagged table can be added to the
        		// body directly.
        		body.addContent(cardorders.OutputTable().setAttribute("id", "cardorderlistreceipts"));
        	}
        	else if(request.getParameter("print").equals("receipt"))
        	{
        		// The content type changes before anything is written. This branch returns early,
        		// so no HTML document is produced; finally still closes the connection.
        		response.setContentType("text/plain");
        		String id = request.getParameter("id");
        		if(id == null)
        		{
        			out.println("Order id not specified.");
        		}
        		else
        		{
        			CardOrder co = new CardOrder();
        			// A false result means no order could be loaded for this id, and the id is
        			// echoed back in the message.
        			boolean res = co.LoadId(conn, id);
        			if(res)
        			{
        				out.println(CardOrders.OrderReceipt(co));
        			}
        			else
        			{
        				out.println("Cannot load order with id " + id);
        			}
        		}
        		
        		return;
        	}
        }
        else
        {
            body.addContent(CustomElem.ErrorMsg("Access Denied."));
        }
        
        Document document = new Document(html, dt);
		XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
		htmlout.output(document, out);
        } finally { SQLHelper.Close(conn); }
    }

    /**
     * Handles order submission for users with card-modify permission; any other action value
     * redisplays the card input form.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Database db = new Database();
        if(!db.Connect())
        {
        	XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
        	htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
            return;
        }
        Connection conn = db.getConn();
        try {
        UserSession session = new UserSession(conn, request.getParameter("sid"));
        DocType dt = ElemFactory.XhtmlStrict();
        
        try
    	{
    		// With autocommit off, the order insert and the card insert form one transaction, and
    		// neither is kept until SQLHelper.Commit succeeds.
    		conn.setAutoCommit(false);
    	}
    	catch(SQLException se)
    	{
    		// If autocommit cannot be disabled, an error page is written and the method returns
    		// without touching the order data.
    		Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Order a Card - Failure");
            Element body = ElemFactory.HtmlBody();
            html.addContent(body);
            body.addContent(CustomElem.StdHead(session));
            body.addContent(CardsPage.SubMenu(session));
            body.addContent("Error: Could not turn off autocommit.");
            Document document = new Document(html, dt);
    		XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
    		htmlout.output(document, out);
    		return;
    	}
        
        Element html;
        if(session.isEnabled() && session.getUserPerm().permCardMod())
        {
            String action = request.getParameter("action");
            // Comparing from the literal avoids a null check, so a missing action falls through to
            // the input form.
            if("Add".equals(action))
            {            	
            	// Log down the order
            	CardOrder cardorder = new CardOrder();
            	// The order and the card below are both filled from the same request parameters.
            	cardorder.requestPopulate(request);
            	
            	boolean result = cardorder.Insert(conn);
            	if(result)
            	{
            		Card card = new Card();
            		card.requestPopulate(request);
            		// Unlike the order insert, Card.Insert returns an int, and only 0 counts as
            		// success here.
            		int cardresult = card.Insert(conn);
            		if(cardresult == 0)
            		{
            			// The commit happens only after both inserts succeed. If the commit itself
            			// fails, both are rolled back and the error page is shown.
            			if(SQLHelper.Commit(conn))
            			{
            				// Redirect back to the order page
            				String[] sidparam = {"sid", session.getId()};
        	            	// A 302 to the "cardorder" page with the sid means a browser refresh
        	            	// repeats the GET rather than re-posting the order.
        	            	String redirlink = ElemFactory.FullPathLink(request.getServerName(), request.getServerPort(), request.getContextPath(), "cardorder", sidparam);
        	            	response.addHeader("Location", redirlink);
        	    	        response.setStatus(HttpServletResponse.SC_FOUND);
                			return;
            			}
            			else
            			{
            				SQLHelper.Rollback(conn);
            				html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Order a Card - Failure");
            		        Element body = ElemFactory.HtmlBody();
            		        html.addContent(body);
            		        body.addContent(CustomElem.StdHead(session));
            		        body.addContent(CardsPage.SubMenu(session));
            		        body.addContent("Error: Cannot commit changes.");
            			}
            		}
            		else
            		{
            			// The order row was already inserted, so rolling back here also removes
            			// it, leaving no order without its card.
            			SQLHelper.Rollback(conn);
            			html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Order a Card - Failure");
    			        Element body = ElemFactory.HtmlBody();
    			        html.addContent(body);
    			        body.addContent(CustomElem.StdHead(session));
    			        body.addContent(CardsPage.SubMenu(session));
    			        body.addContent("Error: Card cannot be added.");
            		}
            	}
            	else
            	{
            		// The order insert failed before the card was tried, so only the order's work
            		// is rolled back.
            		SQLHelper.Rollback(conn);
            		html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Order a Card - Failure");
		            Element body = ElemFactory.HtmlBody();
		            html.addContent(body);
		            body.addContent(CustomElem.StdHead(session));
		            body.addContent(CardsPage.SubMenu(session));
		            body.addContent("Error: Failed to log down this purchase. Aborted.");
            	}
                
            }
            else
            {
            	html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Order a Card");
            	Element body = ElemFactory.HtmlBody();
            	html.addContent(body);
            	body.addContent(CustomElem.StdHead(session));
            	body.addContent(CardsPage.SubMenu(session));
            	Cards cards = new Cards();
            	cards.sid = session.getId();
            	// An empty second argument to InputForm yields the card form without a preselected
            	// value.
            	body.addContent(cards.InputForm(conn, ""));
            }
        }
        else
        {
        	html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders");
            Element body = ElemFactory.HtmlBody();
            html.addContent(body);
            body.addContent(CustomElem.StdHead(session));
            body.addContent(CardsPage.SubMenu(session));
            body.addContent(CustomElem.ErrorMsg("Access Denied."));
        }
        // Every branch that reaches here has set html, while the success path returned after the
        // redirect.
        Document document = new Document(html, dt);
		XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
		htmlout.output(document, out);
        } finally { SQLHelper.Close(conn); }
    }
}
