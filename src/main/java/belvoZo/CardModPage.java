/*
 * Servlet that shows the form for adding or editing a card and handles its submission. Each
 * request opens its own database connection, rebuilds the user's session from the "sid" parameter
 * and closes the connection in a finally block. GET shows the input form, prefilled when "cardno"
 * is given. POST with action Add or Update fills a Card from the request and calls Insert or
 * Update, then shows a success or failure page. Pages are built as JDOM elements and written out
 * as pretty-printed XHTML Strict.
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

public class CardModPage extends HttpServlet
{
    @Override
    public void doGet(HttpServletRequest request,
                       HttpServletResponse response)
        throws IOException, ServletException
    {
       response.setContentType("text/html");
       PrintWriter out = response.getWriter();
      
       // get user's session
       Database    db = new Database();
       // If the connection fails, the error page is written and the method returns before the try,
       // so there is no connection to close.
       if (!db.Connect())
       {
           XMLOutputter htmlout= new XMLOutputter(Format.getPrettyFormat());
           htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
           return;
       }
       Connection conn = db.getConn();    
       try {

       
       // The session comes only from the "sid" request parameter; its enabled state and
       // card-modify permission decide what the page shows.
       UserSession session = new UserSession(conn, request.getParameter("sid"));
       DocType dt = ElemFactory.XhtmlStrict();
       
       // The sid is passed to Cards so the form it builds can carry the session on to the next
       // request.
       Cards cards = new Cards();
       cards.sid = session.getId();
        String [] defCss = {"base.css", "default.css", "base-ie.css", "default-ie.css",
            "js/CalendarControl.css"};
       Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Add a Card", defCss, null);
       Element body = ElemFactory.HtmlBody(); 
       html.addContent(body);
       body.addContent(CustomElem.StdHead(session));
       
       body.addContent(CardsPage.SubMenu(session));
       if (session.isEnabled() && session.getUserPerm().permCardMod())
       {
           String cardno = request.getParameter("cardno");
           // An empty cardno asks InputForm for a blank form to add a card; a given number asks
           // for that card to edit.
           if (cardno == null) cardno = "";
           body.addContent(cards.InputForm(conn, cardno));
       }
       else
       {
           body.addContent(CustomElem.ErrorMsg("Access Denied."));
       }
        
        
       // The doctype from XhtmlStrict is attached to the whole page before it is written to the
       // response.
       Document document = new Document(html, dt);

       XMLOutputter htmlout= new XMLOutputter(Format.getPrettyFormat());
       htmlout.output(document, out);
       } finally { SQLHelper.Close(conn); }
    }
    
    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
            throws IOException, ServletException
    {
       response.setContentType("text/html");
       PrintWriter out = response.getWriter();
      
       // get user's session
       Database    db = new Database();
       if (!db.Connect())
       {
           XMLOutputter htmlout= new XMLOutputter(Format.getPrettyFormat());
           htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
           return;
       }
       Connection conn = db.getConn();    
       try {

       
       UserSession session = new UserSession(conn, request.getParameter("sid"));
       DocType dt = ElemFactory.XhtmlStrict();
       Element html;
       // The same permission check as doGet guards every write; without it any sid could change
       // cards.
       if (session.isEnabled() && session.getUserPerm().permCardMod())
       {
           // A POST without action falls to the else branch below.
           if ("Add".equals(request.getParameter("action")) || "Update".equals(request.getParameter("action")))
           {
               Card card = new Card();
               card.requestPopulate(request);
               // The hidden "id" field selects the mode: empty or absent means a new card through
               // Insert, otherwise the card with that number is updated.
               final String cardno = (request.getParameter("id") == null) ? "" : request.getParameter("id");
               int result;
               if (cardno.equals("")){
                    result = card.Insert(conn);
               } else {
                    result = card.Update(conn, cardno);
               }

                // Card.Insert and Card.Update return 0 on success; both -1 (empty card number) and
                // -2 (database error) lead to the failure page.
                if (result == 0)
                {
                    html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Add a Card - Success");
                    Element body = ElemFactory.HtmlBody(); 
                    html.addContent(body);
                    body.addContent(CustomElem.StdHead(session));
                    body.addContent(CardsPage.SubMenu(session));
                    body.addContent("Card added/changed successfully.");
                }
                else
                {
                    html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Add a Card - Failure");
                    Element body = ElemFactory.HtmlBody(); 
                    html.addContent(body);
                    body.addContent(CustomElem.StdHead(session));
                    body.addContent(CardsPage.SubMenu(session));
                    body.addContent("Error: Cannot add/change the card..");

                }
            }
            else
            {
                // Without a recognized action, the POST just shows a blank add form again.
                Cards cards = new Cards();
                cards.sid = session.getId();
                html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Card Holders > Add a Card");
                Element body = ElemFactory.HtmlBody(); 
                html.addContent(body);
                body.addContent(CustomElem.StdHead(session));

                body.addContent(CardsPage.SubMenu(session));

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
        // Every branch above assigns html, so exactly one page is built and sent.
        Document document = new Document(html, dt);

       XMLOutputter htmlout= new XMLOutputter(Format.getPrettyFormat());
       htmlout.output(document, out);
       } finally { SQLHelper.Close(conn); }
    }
    
}
