/*
 * Handles a GET that flips one device's temporary or permanent open flag and then shows the device
 * list. It opens a database connection and builds a UserSession from the sid parameter. Only when
 * that session is enabled and has device permission does it read id, open and permopen. A
 * successful change answers with a 302 redirect to the device page carrying the same sid, so no
 * page is written. A failed change adds an error message and falls through to render the Devices
 * table as XHTML, and the connection is closed in the finally block on every path after it is
 * opened.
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

public class DeviceModPage extends HttpServlet
{

    public void doGet(HttpServletRequest request,HttpServletResponse response)
        throws java.io.IOException,ServletException
    {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        Database db = new Database();
        // When the connection fails there is no Connection yet, so the error page is written and
        // the method returns before the try whose finally would close it.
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
        // This check gates both the changes and the list; any other session gets only the header,
        // the sub menu and an Access Denied message.
        if (session.isEnabled() && session.getUserPerm().permDevice())
        {
            if (request.getParameter("id") != null)
            {
                int id = -1;
                // A non-numeric id such as abc leaves -1, so the id > 0 test skips both changes
                // and the unchanged list is shown.
                try { id = Integer.parseInt(request.getParameter("id")); } catch (Exception e) { }
                if (id > 0)
                {
                    String open = request.getParameter("open");
                    String permopen = request.getParameter("permopen");
                    String[] sidparam = {"sid",session.getId()};
                    // Built once for both branches: an absolute link to the device servlet with
                    // the current sid, so the redirected browser stays in the same session.
                    String redirlink = ElemFactory.FullPathLink(request.getServerName(),
                        request.getServerPort(),request.getContextPath(),"device",sidparam);
                    if (open != null)
                    {
                        // Only the exact text 1 turns the flag on; 0, an empty value or any other
                        // text passes 0.
                        int toggle = 0; if(open.equals("1")) toggle=1;
                        if (Device.SetTempOpen(conn,id,toggle,request.getRemoteAddr(),session.getUserName()))
                        {
                            // After a successful change no page is rendered and the 302 with
                            // Location sends the browser to the list; returning inside the try
                            // still runs the finally that closes the connection.
                            response.addHeader("Location",redirlink);
                            response.setStatus(HttpServletResponse.SC_FOUND);
                            return;
                        }
                        else
                        {
                            body.addContent(CustomElem.ErrorMsg("Error: Cannot set tempopen."));
                        }
                    }
                    // Reached only when open was absent or its update failed, because a successful
                    // open update returns above; when both parameters are present, open is tried
                    // first.
                    if (permopen != null)
                    {
                        int toggle = 0; if(permopen.equals("1")) toggle=1;
                        if (Device.SetPermOpen(conn,id,toggle,request.getRemoteAddr(),session.getUserName()))
                        {
                            response.addHeader("Location",redirlink);
                            response.setStatus(HttpServletResponse.SC_FOUND);
                            return;
                        }
                        else
                        {
                            body.addContent(CustomElem.ErrorMsg("Error: Cannot set permopen."));
                        }
                    }
                }
            }
            // The list is loaded after any attempted change, so a failed update still shows the
            // flags as currently stored.
            Devices devices = new Devices();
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
     * Returns the device sub menu div; the All Devices link is added only for permitted sessions,
     * while the empty span is appended in every case, so the div always has at least one child.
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
