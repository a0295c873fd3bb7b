/*
 * Serves the card holder search page over GET. It opens a database connection, resolves the
 * session from the sid parameter, and builds the page header and submenu. When the session is
 * enabled and holds card permission, it copies each present request parameter into a Cards object
 * and adds the search form. If an action is given and the search succeeds, it renders the results
 * either inline with spreadsheet and paging links or as a downloadable .xls attachment. Once the
 * connection is open, a finally block closes it on every path.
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

public class CardSearchPage extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		
		Database db = new Database();
		// On connection failure an error page is written and the method returns before the try, so
		// there is no connection to close.
		if (db.Connect() == false) {
			XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
			htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
			return;
		}
		Connection conn = db.getConn();
		try {
		
		UserSession session = new UserSession(conn, request.getParameter("sid"));
		
		DocType dt = ElemFactory.XhtmlStrict();
		
		Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Card Search");
		Element body = ElemFactory.HtmlBody();
		html.addContent(body);	
		
		body.addContent(CustomElem.StdHead(session));
		body.addContent(CardsPage.SubMenu(session));

		// Without an enabled session and card permission, the page body gets only an Access Denied
		// message.
		if(session.isEnabled() && session.getUserPerm().permCard()) {
		
			Cards cards = new Cards();
			cards.sid = session.getId();
						
			// Each field is copied only when its parameter is present, so absent ones keep
			// whatever values Cards starts with.
			if (request.getParameter("cardno") != null) {
				cards.cardno = request.getParameter("cardno");
			}
			
			if (request.getParameter("action") != null) {
				cards.action = request.getParameter("action");
			}

			if (request.getParameter("street") != null) {
				cards.street = request.getParameter("street");
			}

			if (request.getParameter("city") != null) {
				cards.city = request.getParameter("city");
			}
			
			if (request.getParameter("stateprov") != null) {
				cards.stateprov = request.getParameter("stateprov");
			}

			if (request.getParameter("postal") != null) {
				cards.postal = request.getParameter("postal");
			}

			if (request.getParameter("phoneres") != null) {
				cards.phoneres = request.getParameter("phoneres");
			}

			if (request.getParameter("phonebus") != null) {
				cards.phonebus = request.getParameter("phonebus");
			}

			if (request.getParameter("companyname") != null) {
				cards.companyname = request.getParameter("companyname");
			}

			if (request.getParameter("misc1") != null) {
				cards.misc1 = request.getParameter("misc1");
			}

			if (request.getParameter("misc2") != null) {
				cards.misc2 = request.getParameter("misc2");
			}

			if (request.getParameter("misc3") != null) {
				cards.misc3 = request.getParameter("misc3");
			}

			if (request.getParameter("misc4") != null) {
				cards.misc4 = request.getParameter("misc4");
			}

			if (request.getParameter("descr") != null) {
				cards.descr = request.getParameter("descr");
			}

			if (request.getParameter("notes") != null) {
				cards.notes = request.getParameter("notes");
			}
			
			if (request.getParameter("firstname") != null) {
				cards.firstname = request.getParameter("firstname");
			}
			
			if (request.getParameter("lastname") != null) {
				cards.lastname = request.getParameter("lastname");
			}
			
			if (request.getParameter("cardtype") != null) {
				cards.cardtype = request.getParameter("cardtype");
			}
			
			if (request.getParameter("license1") != null) {
				cards.license1 = request.getParameter("license1");
			}
			
			if (request.getParameter("license2") != null) {
				cards.license2 = request.getParameter("license2");
			}
			
			if (request.getParameter("reporttype") != null) {
				cards.reporttype = request.getParameter("reporttype");
			}
			
			// A non-numeric daysLeft becomes 0.
			if (request.getParameter("daysLeft") != null) {
				try { 
					cards.daysLeft = Integer.parseInt(request.getParameter("daysLeft"));
				} catch (Exception e) {
					cards.daysLeft = 0;
				}
			}
			
			// The page parameter is one-based in the URL and zero-based here; a missing or
			// non-numeric value makes parseInt throw, which leaves page at 0.
			int page = 0;
			try {
				page = Integer.parseInt(request.getParameter("page")) - 1;
			} catch (Exception e) {}

			cards.searchpage = page;
			
			// xls sets searchpage to -1; otherwise searchpage keeps the zero-based page.
			if (request.getParameter("xls") != null) {
				cards.searchpage = -1;
			} else {
				cards.searchpage = page;
			}

			body.addContent(cards.SearchForm(conn));

			if (request.getParameter("action") != null) {
				if (cards.Search(conn)) {				
											
					// The card-modify permission flag is passed to OutputTable.
					Element table = cards.OutputTable(session.getUserPerm().permCardMod());
					
					// On the download path the response type becomes octet-stream with an
					// attachment header, and only the results table is written, as the document
					// root without an XML declaration. The return skips the rest of the page,
					// while the finally block still closes the connection.
					if (request.getParameter("xls") != null) {
						
						response.setContentType("application/octet-stream");
						response.addHeader("Content-Disposition", "attachment; filename=CardHolders.xls");

						Document document = new Document(table);
						XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat().setOmitDeclaration(true));
						htmlout.output(document, out);
						
						return;
					
					} else {
					
						body.addContent(table);
						
						Element div = new Element("div").setAttribute("class", "center");
	
						String q = request.getQueryString();
						
						// strip the page parameter and everything after it
						int pos = q.indexOf("page=") - 1;
						// pos must be above 0. With no page= in the query, indexOf gives -1 and
						// pos is -2, and with page= at the very start pos is -1, so the query
						// stays whole in both cases; "action=Search&page=3" is cut to
						// "action=Search".
						if (pos > 0) q = q.substring(0, pos);
						
						String req = request.getRequestURI() + "?" + q;
						div.addContent(ElemFactory.Anchor("Download as Spreadsheet", req + "&xls=1"));
						body.addContent(div);
						
						div = new Element("div").setAttribute("class", "center");
						
						// Because page is zero-based, its value is the one-based number of the
						// previous page: for URL page=3, page is 2, so Back links to page=2 and
						// Next to page=4. On the first page Back is plain text.
						if (page > 0) {
							String qback = req + "&page=" + page;
							div.addContent(ElemFactory.Anchor("<<-- Back", qback));
						} else {
							div.addContent("<<-- Back");
						}
							
						String qnext = req + "&page=" + (page + 2);
						
						div.addContent(ElemFactory.Anchor("Next -->>", qnext));
						
						body.addContent(div);
						
						
					}
				}
			}

		} else {
			body.addContent(CustomElem.ErrorMsg("Access Denied."));
		}
		
		// On the normal path the full XHTML document is written with its strict doctype.
		Document document = new Document(html, dt);
		XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
		htmlout.output(document, out);
		
		} finally { SQLHelper.Close(conn); }
	}

}
