/*
 * Servlet answering GET for the card holder listing. It opens a database connection, resolves the
 * user session from the sid parameter, and builds an XHTML page with the main menu, the card
 * submenu and a paged table of cards. Users without the card permission get an access-denied
 * message instead. With an xls parameter, the same table is streamed on its own as a spreadsheet
 * download. After a successful connect, the finally block closes the connection on every path,
 * including the early spreadsheet return.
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

public class CardsPage
extends HttpServlet {
	public void doGet(HttpServletRequest request,
	                  HttpServletResponse response) throws IOException, ServletException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		Database db = new Database();
		// On failure there is no connection, so the database error page is written and the method
		// returns before the try/finally that closes conn.
		if (!db.Connect()) {
			XMLOutputter htmlout = new XMLOutputter(Format.
					getPrettyFormat());
			htmlout.output(CustomElem.
			               DbErrorPage(db.
			                           getErrorMsg()),
			               out);
			return;
		}
		Connection conn = db.getConn();
		try {
		UserSession session = new UserSession(conn, request.
				getParameter("sid"));

		DocType dt = ElemFactory.XhtmlStrict();
		Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > View All Cards");
		Element body = ElemFactory.HtmlBody();
		html.addContent(body);
		body.addContent(CustomElem.StdHead(session));

		body.addContent(SubMenu(session));

		int page = 0;
		try {
			// The URL page is one-based and is stored zero-based. A missing or non-numeric value
			// makes parseInt throw, which leaves page at 0.
			page = Integer.parseInt(request.getParameter("page")) - 1;
		}
		catch (Exception ex) {}

		if (session.isEnabled() &&
		    session.getUserPerm().permCard()) {

			Cards cards = new Cards();
			cards.sid = session.getId();

			boolean LoadOk;
			// Spreadsheet requests use the five-argument load with zeros instead of the paged
			// load.
			if( request.getParameter("xls") != null ) {
				LoadOk = cards.LoadTable(conn, null, null, 0, 0 );
			}
			else {
				LoadOk = cards.LoadTable(conn, null, null, page );
			}
			if( LoadOk ) {

				Element table = cards.OutputTable(session.getUserPerm().permCardMod());

				//check for xls output
				if (request.getParameter("xls") != null) {
					// Only the table element becomes the document, with no doctype and no XML
					// declaration. It is sent as an attachment named CardHolders.xls.
					response.setContentType("application/octet-stream");
					response.addHeader(
							"Content-Disposition","attachment; filename=CardHolders.xls");
					Document document = new Document(table);
					XMLOutputter htmlout = new XMLOutputter(Format.
							getPrettyFormat().
							setOmitDeclaration(true));
					htmlout.output(document, out);
					return;
				}
				body.addContent(table);

				Element div = (new Element("div"))
							.setAttribute("class", "center");
						// Link parameters are name/value pairs in sequence; this link asks for the
						// spreadsheet under the same session.
						String[] xls = {"sid",
							session.getId(),
							"page", "0",
							"xls", "1"};
						div.addContent(ElemFactory.
								Anchor(
										"Download as Spreadsheet",
										"cards", xls));
						body.addContent(div);

				div = (new Element("div"))
							.setAttribute("class", "center");

				// Example: URL page=3 gives page 2, so Back links to page "2" and Next to page
				// "4". On the first page, Back is plain text rather than a link.
				if( page > 0 ) {
					String[] back = {"sid",
						session.getId(),
						"page", Integer.toString(page),
						};
					div.addContent(ElemFactory.Anchor("<<-- Back",
							"cards", back));
				}
				else {
					div.addContent( "<<-- Back" );
				}
				String[] next = {"sid",
					session.getId(),
					"page", Integer.toString(page+2),
				};
				div.addContent(ElemFactory.Anchor(
						"Next -->>", "cards",
						next));

				body.addContent(div);
			}
			else {

				body.addContent("No cards found.");

			}
		}
		else {
			body.addContent(CustomElem.ErrorMsg("Access Denied."));
		}

		Document document = new Document(html, dt);

		XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
		htmlout.output(document, out);
		} finally { SQLHelper.Close(conn); }
	}

	/**
	 * Builds the card submenu. Search and View All Cards need the card permission, Add needs the
	 * card-modify permission, and each one requires an enabled session.
	 */
	public static Element SubMenu( UserSession session )
	{
		Element menu = (new Element("div"))
				.setAttribute("id", "card-menu");
		String sid = session.getId();

		menu.setAttribute("class", "sub menu");
		Element menuitem = new Element("span");

		if (session.isEnabled() &&
		    session.getUserPerm().permCard()) {
			menu.addContent(
					CustomElem.
					MenuLink("Search",
					         "cardsearch", sid));
			menu.addContent(
					CustomElem.
					MenuLink("View All Cards",
					         "cards", sid));
		}
		if (session.isEnabled() &&
		    session.getUserPerm().permCardMod()) {
			menu.addContent(
					CustomElem.
					MenuLink("Add",
					         "cardmod", sid));
		}
		// the Sell/Order entry only appears when the CardOrder class can be loaded
		try {
			// Any exception from the lookup, including ClassNotFoundException, is swallowed, so
			// the rest of the menu is still built.
			Class.forName("belvoZo.CardOrder");
			if( session.isEnabled() ) {
				menu.addContent(
						CustomElem.MenuLink("Sell/Order",
						                    "cardorder",
								    sid));
			}
		} catch (Exception ex) {}
		menu.addContent(menuitem);

		return ( menu );
	}
}
