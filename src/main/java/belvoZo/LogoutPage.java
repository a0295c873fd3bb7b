/*
 * Ends the session named by the sid request parameter and renders a page saying whether a logout
 * took place. A failed database connection produces the database error page instead. Otherwise the
 * connection is closed in the finally block after the page is written.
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

public class LogoutPage extends HttpServlet {
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {    
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Database db=new Database();
        if (!db.Connect()) {
            XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
            htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
                return;
        };        
        Connection conn = db.getConn();
        try {
        UserSession session=new UserSession(conn,request.getParameter("sid"));
        DocType dt=ElemFactory.XhtmlStrict();
        // Logout runs before StdHead is built, so the header shows the session as it is after
        // logout. The returned boolean picks the message.
        boolean logoutres=session.Logout(conn);
        Element html = ElemFactory.HtmlDoc(CustomElem.defTitle+" - Logout");
        Element body = ElemFactory.HtmlBody();
        html.addContent(body);
        body.addContent(CustomElem.StdHead(session));
        if (logoutres)
            body.addContent("You are logged out.");
        else
            body.addContent("You were not logged in.");
        Document document = new Document(html, dt);
        XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
        htmlout.output(document, out);
        } finally { SQLHelper.Close(conn); }
    }
}
