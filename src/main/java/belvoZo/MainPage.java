/*
 * Serves the main page over HTTP GET as pretty-printed XHTML. It opens a database connection, or
 * writes the database error page and stops if that fails. Otherwise it builds a session from the
 * request's "sid" parameter and assembles an XHTML Strict document whose body holds only the
 * standard header. The connection is closed in a finally block, so it is released even when
 * building the page throws.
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

public class MainPage extends HttpServlet {

  public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
    response.setContentType( "text/html" );
    PrintWriter out = response.getWriter();
    
    // connect to server
    Database db = new Database();
    // The error page is written before any connection exists, so this path returns without
    // entering the try block that closes it.
    if( !db.Connect() ) {
      XMLOutputter htmlout = new XMLOutputter( Format.getPrettyFormat() );
      htmlout.output( CustomElem.DbErrorPage( db.getErrorMsg() ), out );
      return;  
    }
    //connected OK
    Connection conn = db.getConn();
    try {
    
    // initialize session
    UserSession session = new UserSession( conn, request.getParameter( "sid" ) );

    // create page    
    DocType dt = ElemFactory.XhtmlStrict();
    Element  html = ElemFactory.HtmlDoc( CustomElem.defTitle +" - Main page" );
    Element  body = ElemFactory.HtmlBody();
    html.addContent( body );
    
    // page content
    body.addContent( CustomElem.StdHead( session ) ); 
    

    Document doc = new Document(html, dt);
    XMLOutputter htmlout = new XMLOutputter( Format.getPrettyFormat() );
    htmlout.output( doc, out );
    } finally { SQLHelper.Close( conn ); }
  }
  
  
  public static Element SubMenu( UserSession session ) {
    return null;
  }
  
}
