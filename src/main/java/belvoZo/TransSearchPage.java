/*
 * Serves the transaction search page. It loads the session from the sid parameter and always
 * renders the search form. When an action parameter is present, it runs the search and shows the
 * result table with spreadsheet and back/next links. Request parameters are copied into a Trans
 * object, whose start and end bounds are each assembled from six date and time parts. With an xls
 * parameter, only the result table is streamed as a download, and the finally block still closes
 * the connection.
 */
package belvoZo;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.text.DecimalFormat;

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
public class TransSearchPage extends HttpServlet {
    public void doGet(
			HttpServletRequest request,
			HttpServletResponse response)
						throws IOException, ServletException 
	{
		
		response.setContentType("text/html");		
		PrintWriter out = response.getWriter();
		
		// open db connection
		Database db = new Database();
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
		
		// create xhtml page
		DocType dt = ElemFactory.XhtmlStrict();
		Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Transaction > Search");
		Element body = ElemFactory.HtmlBody();
		html.addContent(body);
		
		body.addContent(CustomElem.StdHead(session));
		body.addContent(TransPage.SubMenu(session));
		
		// Pads month, day and time parts to two digits, so 7 becomes 07.
		DecimalFormat twoZeros = new DecimalFormat("00");
		
		// if page number is valid, get it
		int page = 0;
		try {
			// One-based page parameter made zero-based; a missing or non-numeric value falls back
			// to 0.
			page = Integer.parseInt(request.getParameter("page")) - 1;
		} catch(Exception ex) {
			page = 0;
		}
		
		if (session.isEnabled()&&session.getUserPerm().permTransactions())
		{		
			Trans trans = new Trans();
			trans.sid = session.getId();
			
			//get parameters for search
			String from = null, to = null;
		
			try {
				// A bound is used only when year, month and day are all non-empty. A missing
				// parameter makes getParameter return null and equals throw, which the catch turns
				// into an empty bound.
				if (!request.getParameter("fromy").equals("")
				&& !request.getParameter("fromm").equals("")
				&& !request.getParameter("fromd").equals("")) {
					// Each part is prefixed with 0, so an empty hour, minute or second parses as 0
					// and formats as 00, and month 3 becomes 03. A negative entry such as -5
					// becomes 0-5 and fails to parse.
					trans.fromy = Integer.valueOf("0" + request.getParameter("fromy")).toString();
					trans.fromm = twoZeros.format(Integer.parseInt("0" + request.getParameter("fromm")));
					trans.fromd = twoZeros.format(Integer.parseInt("0" + request.getParameter("fromd")));
					trans.fromh = twoZeros.format(Integer.parseInt("0" + request.getParameter("fromh")));
					trans.fromi = twoZeros.format(Integer.parseInt("0" + request.getParameter("fromi")));
					trans.froms = twoZeros.format(Integer.parseInt("0" + request.getParameter("froms")));
					// Joins the padded parts as year-mm-dd hh:mm:ss.
					from = trans.fromy + "-" + trans.fromm + "-" + trans.fromd + " " +
					trans.fromh + ":" + trans.fromi + ":" + trans.froms;
				}
			} catch (Exception ex) {
				// On any failure all six parts are cleared, and from stays null because it is
				// assigned only after every part has parsed.
				trans.fromy = trans.fromm = trans.fromd = "";
				trans.fromh = trans.fromi = trans.froms = "";
			}
		
			// The end bound follows the same rules as the start bound.
			try {
				if (!request.getParameter("toy").equals("")
				&& !request.getParameter("tom").equals("")
				&& !request.getParameter("tod").equals("")) {
					trans.toy = Integer.valueOf("0" + request.getParameter("toy")).toString();
					trans.tom = twoZeros.format(Integer.parseInt("0" + request.getParameter("tom")));
					trans.tod = twoZeros.format(Integer.parseInt("0" + request.getParameter("tod")));
					trans.toh = twoZeros.format(Integer.parseInt("0" + request.getParameter("toh")));
					trans.toi = twoZeros.format(Integer.parseInt("0" + request.getParameter("toi")));
					trans.tos = twoZeros.format(Integer.parseInt("0" + request.getParameter("tos")));
					to = trans.toy + "-" + trans.tom + "-" + trans.tod + " " +
					trans.toh + ":" + trans.toi + ":" + trans.tos;
				}
			} catch (Exception ex) {
				trans.toy = trans.tom = trans.tod = "";
				trans.toh = trans.toi = trans.tos = "";
			}
		
			// Trans keeps its own start and stop values unless a complete bound was parsed.
			if ( from != null ) trans.startdate = from;
			if ( to != null ) trans.stopdate = to;
		
			// Only parameters present in the request overwrite Trans fields; an empty value still
			// counts as present and is copied.
			if ( request.getParameter("cardno") != null )
				trans.cardno = request.getParameter("cardno");
			if ( request.getParameter("action") != null )
				trans.action = request.getParameter("action");
			if ( request.getParameter("firstname") != null )
				trans.firstname = request.getParameter("firstname");
			if ( request.getParameter("lastname") != null )
				trans.lastname = request.getParameter("lastname");
			if ( request.getParameter("companyname") != null )
				trans.companyname = request.getParameter("companyname");
			if ( request.getParameter("license1") != null )
				trans.license = request.getParameter("license1");
			if ( request.getParameter("cardtype") != null )
				trans.cardtype = request.getParameter("cardtype");
			if ( request.getParameter("devicetype") != null )
				trans.devicetype = request.getParameter("devicetype");
			if ( request.getParameter("street") != null )
				trans.street = request.getParameter("street");
			if ( request.getParameter("city") != null )
				trans.city = request.getParameter("city");
			if ( request.getParameter("stateprov") != null )
				trans.stateprov = request.getParameter("stateprov");
			if ( request.getParameter("postal") != null )
				trans.postal = request.getParameter("postal");
			if ( request.getParameter("phoneres") != null )
				trans.phoneres = request.getParameter("phoneres");
			if ( request.getParameter("phonebus") != null )
				trans.phonebus = request.getParameter("phonebus");
			if ( request.getParameter("misc1") != null )
				trans.misc1 = request.getParameter("misc1");
			if ( request.getParameter("misc2") != null )
				trans.misc2 = request.getParameter("misc2");
			if ( request.getParameter("misc3") != null )
				trans.misc3 = request.getParameter("misc3");
			if ( request.getParameter("misc4") != null )
				trans.misc4 = request.getParameter("misc4");
			if ( request.getParameter("descr") != null )
				trans.descr = request.getParameter("descr");
			if ( request.getParameter("notes") != null )
				trans.notes = request.getParameter("notes");
			if ( request.getParameter("action") != null )
				trans.action = request.getParameter("action");
			
			// An export sets searchpage to -1 in place of the requested page.
			if ( request.getParameter("xls") != null )
				trans.searchpage = -1;
			else
				trans.searchpage = page;
		
			// The form is added on every request, but the search runs only when an action
			// parameter was sent.
			body.addContent(trans.SearchForm(conn));
			if ( request.getParameter("action") != null ) {
				// When Search returns false, nothing beyond the form is added.
				if (trans.Search(conn) == true) {
					Element table = trans.OutputTable();
					
					if (request.getParameter("xls") != null){
						// The table replaces the page as an attachment, and the return still
						// passes through the finally that closes the connection.
						response.setContentType("application/octet-stream");
						response.addHeader("Content-Disposition", "attachment; filename=Transactions.xls");
						Document document = new Document(table);
						XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat().setOmitDeclaration(true));
						htmlout.output(document, out);
						return;
					} else {
						body.addContent(table);
					
						// print spreadsheet export link
						Element div = new Element("div").setAttribute("class","center");
						// Rebuilds the query without its page part: indexOf finds page= and
						// subtracting one also drops the preceding &. For sid=5&action=x&page=2,
						// page= is at 15, so q becomes sid=5&action=x. If page= is absent (-1
						// gives -2) or first (0 gives -1), q is kept whole. Anything after page=
						// is dropped as well.
						String q = request.getQueryString();
						int pos = q.indexOf("page=") -1;
						if (pos > 0)
							q = q.substring(0, pos);
						String req = request.getRequestURI() + "?" + q;
						div.addContent(ElemFactory.Anchor("Download as Spreadsheet", req + "&xls=1"));
						body.addContent(div);
					
						// print back and next link
						div = new Element("div").setAttribute("class","center");
						// page is zero-based, so it equals the one-based number of the previous
						// page. Viewing page 3 gives page 2, so Back links to page=2 and Next to
						// page=4. On the first page, Back is plain text.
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
		} else
			body.addContent(CustomElem.ErrorMsg("Access Denied."));		
		
		// close xhtml page
	    Document document = new Document(html, dt);
	    XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
	    htmlout.output(document, out);
		} finally { SQLHelper.Close(conn); }
	}
}
