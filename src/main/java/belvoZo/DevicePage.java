/*
 * Renders the device list page as XHTML for a GET request. It connects to the database, resolves a
 * UserSession from the sid parameter, then adds the standard header and sub menu. If the session
 * is enabled and has device permission it loads one Devices table and appends its output,
 * otherwise an Access Denied message. The connection is closed in the finally block once it has
 * been opened.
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

public class DevicePage extends HttpServlet
{

    public void doGet(HttpServletRequest request,HttpServletResponse response)
        throws java.io.IOException,ServletException
    {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Database db = new Database();
        // On a failed connection the database error page is sent and the method returns before any
        // Connection needs closing.
        if (!db.Connect())
        {
            XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
            htmlout.output(CustomElem.DbErrorPage(db.getErrorMsg()),out);
            return;
        }
        Connection conn = db.getConn();
        try {

        UserSession session = new UserSession(conn,request.getParameter("sid"));

        DocType dt = ElemFactory.XhtmlStrict();
        Element html = ElemFactory.HtmlDoc(CustomElem.defTitle + " - Device");
        Element body = ElemFactory.HtmlBody();

        html.addContent(body);
        body.addContent(CustomElem.StdHead(session));
        body.addContent(SubMenu(session));
        if (session.isEnabled() && session.getUserPerm().permDevice())
        {
            Devices devices = new Devices();
            // The sid must be set before OutputTable so every Open/Close link in the rows carries
            // the session id to devicemod.
            devices.sid = session.getId();
            devices.LoadTable(conn,null,null,0,Devices.PAGE_SIZE);
            body.addContent(devices.OutputTable());
        }
        else body.addContent(CustomElem.ErrorMsg("Access Denied."));
        Document document = new Document(html,dt);
        XMLOutputter htmlout = new XMLOutputter(Format.getPrettyFormat());
        htmlout.output(document,out);
        } finally { SQLHelper.Close(conn); }
    }

    /**
     * Same menu as the modification page: the All Devices link appears only for permitted sessions
     * and the empty span is always appended.
     */
    public static Element SubMenu(UserSession session)
    {
        Element menu = new Element("div").setAttribute("id","device-menu");
        menu.setAttribute("class","sub menu");
        Element menuitem = new Element("span");
        if (session.isEnabled() && session.getUserPerm().permDevice())
        {
            menu.addContent(CustomElem.MenuLink("All Devices","device",session.getId()));
        }
        menu.addContent(menuitem);

        return menu;
    }
}
