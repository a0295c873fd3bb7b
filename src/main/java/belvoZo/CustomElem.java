/*
 * Static helpers that build shared page pieces as JDOM elements: the main menu header, menu links
 * carrying the session id, error messages and error pages, plus small text utilities. StdHead adds
 * each menu link only when the session is enabled and holds the matching permission. Every link
 * goes through MenuLink.
 */
package belvoZo;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;

public class CustomElem {
	public static String defTitle = "Entry Access System Enterprise";

	public static Element StdHead( UserSession session )
	{
		String sid = session.getId();
		Element menu = (new Element("div"))
				.setAttribute("id", "mainmenu");
		menu.setAttribute("class", "menu");

		Element img = (new Element("img"))
				.setAttribute("id", "mainlogo");
		img.setAttribute("src", "logo.jpg");
		menu.addContent(img);

		Element menuitem = new Element("span");

		menu.addContent( MenuLink("Main Page", "index", sid) );

		if( session.isEnabled() && session.getUserPerm().permTransactions()) {
			menu.addContent( MenuLink("Transactions", "trans-mon", sid) );
		}

		if (session.isEnabled() &&
		    session.getUserPerm().permCard()) {
			menu.addContent( MenuLink("Card Holders", "cards", sid) );
		}

		if( session.isEnabled() && session.getUserPerm().permStatus()) {
			menu.addContent( MenuLink("Status", "status", sid) );
		}

		if( session.isEnabled() && session.getUserPerm().permDevice()) {
			menu.addContent( MenuLink("Device", "device", sid) );
		}

		if( session.isEnabled() ) {
			menu.addContent( MenuLink("Logout", "logout",sid) );
		}
		else {
			// The login link passes a null sid, so MenuLink adds no session parameter to it.
			menu.addContent( MenuLink("Login", "login",null) );
		}

		menu.addContent(menuitem);


		return ( menu );
	}

	public static Element MenuLink( String content, String href, String sid ) {
		Element menuitem = new Element("span");

		Vector vec = new Vector();

		if( sid != null && ! sid.equals( "" ) ) {
			vec.add( "sid" );
			vec.add( sid );
		}
		// Without a sid the vector is empty, and the result is a one-element array holding null
		// rather than an empty array. With a sid the result is {"sid", sid}.
		String[] params = (String[])vec.toArray( new String[ 1 ] );

		Element ahref = ElemFactory.Anchor(content, href, params);
		menuitem.addContent( ahref );

		return ( menuitem );
	}

	public static Element StdFoot()
	{
		return ( null );
	}

	public static Element ErrorMsg( String msg )
	{
		Element el = (new Element( "div" ) ).setText( msg );
		el.setAttribute("class", "error");

		return ( el );
	}

	/**
	 * Returns a complete XHTML document with the standard header, so the caller only has to output
	 * it.
	 */
	public static Document ErrorPage( UserSession session, String msg )
	{
		DocType dt = ElemFactory.XhtmlStrict();
		Element html = ElemFactory.HtmlDoc(defTitle + " - Error");
		Element body = ElemFactory.HtmlBody();
		html.addContent(body);
		body.addContent(CustomElem.StdHead(session));

		body.addContent(ErrorMsg(msg));

		Document document = new Document(html, dt);

		return ( document );
	}

	public static Document DbErrorPage( String dbErrorMsg )
	{
		String[] msgs = { "Cannot connect to database due to the following error:",
				dbErrorMsg };
		return( ElemFactory.ErrorPage( msgs ) );
	}

	public static String now() {
		// Uses the server's default time zone and a year-first pattern, so the resulting strings
		// sort correctly as text.
		return ( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
		                 new GregorianCalendar().getTime() ) );
        }

	/**
	 * Pads on the right with spaces up to len. For example, strpad("ab", 4) gives "ab  ", and a
	 * string already len or longer comes back unchanged.
	 */
	public static String strpad( String str, int len )
	{
		String s = str.toString();

		for(int i = s.length(); i < len; i++) {
			s += " ";
		}

		return ( s );
	}
}
