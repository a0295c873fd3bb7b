/*
 * Serves the login screen and handles its submission as a servlet. A GET first checks that the
 * database can be reached, then renders the standard header for a fresh session plus the form from
 * LoginForm. A POST whose action is Login restores the session named by the sid parameter and
 * checks user and passwd. On success it starts the session and reports it; on failure it shows
 * "Access denied.". Any other POST shows the form again. Pages are written pretty-printed as XHTML
 * strict documents.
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

public class LoginPage extends HttpServlet {
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {    
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Database db=new Database();
        // When the connection fails, the database error page is written in place of the login page
        // and the method returns.
        if (!db.Connect()) {
            XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
            htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
                return;
        };        
        // Here the connection only proves the database is reachable, so it is closed before the
        // page is built.
        SQLHelper.Close(db.getConn());
        UserSession session = new UserSession();
        
        DocType dt=ElemFactory.XhtmlStrict();
        Element html = ElemFactory.HtmlDoc(CustomElem.defTitle+" - Login");
        Element body = ElemFactory.HtmlBody();
        html.addContent(body);
        body.addContent(CustomElem.StdHead(session));
        body.addContent(LoginForm());
        Document document = new Document(html, dt);
        XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
        htmlout.output(document, out);        
    }
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Database db=new Database();
        if (!db.Connect()) {
            XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
            htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()), out);
            return;
        }
        Connection conn = db.getConn();
        try {
        Element html;
        DocType dt=ElemFactory.XhtmlStrict();
        Element body;
        UserSession session=new UserSession();
        // Calling equals on the constant keeps a missing action parameter from throwing. The
        // submit button sends action=Login because that is its value.
        if ("Login".equals(request.getParameter("action"))) {
			// Login and BeginSession run on the session rebuilt from sid, and StdHead renders that
			// same session.
			session=new UserSession(conn,request.getParameter("sid"));
            boolean result=session.Login(conn,request.getParameter("user"), request.getParameter("passwd"));
            if (result) {
                session.BeginSession(conn);
                html = ElemFactory.HtmlDoc(CustomElem.defTitle+" - Login > Success");
                body = ElemFactory.HtmlBody();
                html.addContent(body);
                body.addContent(CustomElem.StdHead(session));
                body.addContent("Logged in successfully.");
            } else {
                html = ElemFactory.HtmlDoc(CustomElem.defTitle+" - Login > Fail");
                body = ElemFactory.HtmlBody();
                html.addContent(body);
                body.addContent(CustomElem.StdHead(session));
                body.addContent(CustomElem.ErrorMsg("Access denied."));
            }
        } else {
            html = ElemFactory.HtmlDoc(CustomElem.defTitle+" - Login");
            body = ElemFactory.HtmlBody();
            html.addContent(body);
            body.addContent(CustomElem.StdHead(session));
            body.addContent(LoginForm());
        }
        Document document = new Document(html, dt);
        XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
        htmlout.output(document, out);
        } finally { SQLHelper.Close(conn); }
    }
    /**
     * The form posts to login; doPost reads the field names user, passwd and action, so renaming
     * one here needs the same change there.
     */
    public static Element LoginForm() {
        Element form=ElemFactory.Form("POST", "login");
        form.setAttribute("class", "entry");
        form.setAttribute("id", "loginform");
        Element div=new Element("div").setAttribute("class", "leftlabel");
        div.addContent(ElemFactory.LabeledInputText("Login", "user","",0,0));
        div.addContent(ElemFactory.LabeledInputPassword("Password", "passwd","",0,0));
        div.addContent(ElemFactory.LabeledInputSubmit("Action", "action", "Login"));
        form.addContent(div);
        return form;
    }
}
