/*
 * Builds JDOM element trees for XHTML pages and forms through static helpers, most of which return
 * a newly created element for the caller to attach. The page helpers produce the doctype, an html
 * element holding a head with stylesheets, an optional script and a title, and a complete error
 * document. The form helpers create inputs, selects, radio groups and textareas. Each Labeled*
 * variant wraps its control in a container whose first child is a label whose for attribute
 * matches the control's id. Hyperlink and FullPathLink build query-string URLs as plain strings.
 * The class has no fields, so calls share no state.
 */
package belvoZo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.jdom2.Comment;
import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ElemFactory {
    /**
     * A new DocType instance is returned on each call, so every page document gets its own doctype
     * object.
     */
    public static DocType XhtmlStrict() {
        return new DocType("html", "-//W3C//DTD XHTML 1.0 Strict//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd");
    }
    public static DocType XhtmlTransitional() {
        return new DocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
    }
    /**
     * Uses the four default stylesheets and no script. The two names ending in -ie.css are emitted
     * by the three-argument overload as conditional comments, not as link elements.
     */
    public static Element HtmlDoc(String title) {
        String [] defCss={"base.css", "default.css", "base-ie.css", "default-ie.css"};
        return HtmlDoc(title, defCss, null);
    }
    public static Element HtmlDoc(String title, Element jscript) {
        String [] defCss={"base.css", "default.css", "base-ie.css", "default-ie.css"};
        return HtmlDoc(title, defCss, jscript);
    }
    /**
     * Returns an html element holding only a head; the caller must add the body. Head children
     * come in this order: stylesheet links or conditional comments in array order, then the
     * optional script, then the title. A null cssFiles skips all stylesheets, but a null entry
     * inside the array throws at endsWith.
     */
    public static Element HtmlDoc(String title, String [] cssFiles, Element jscript) {
		Element elHtml = new Element( "html" );
	    Element elHead = new Element( "head" );
        Element elTitle = new Element("title").setText(title);
        if (cssFiles!=null) {
            for(int i=0; i<cssFiles.length; i++) {
                // IE-specific stylesheets are wrapped in a conditional comment
                if (cssFiles[i].endsWith("-ie.css")) {
                    // The link is written as comment text, so only browsers that honour the
                    // conditional see it. For example, base-ie.css becomes <!--[if IE]><link
                    // rel="stylesheet" type="text/css" href="base-ie.css" /><![endif]-->.
                    elHead.addContent(new Comment("[if IE]><link rel=\"stylesheet\" type=\"text/css\" href=\""+cssFiles[i]+"\" /><![endif]"));                
                } else {
                    elHead.addContent(HeadLink("stylesheet", "text/css", cssFiles[i]));
                }
            }
        }
		if (jscript!=null) elHead.addContent(jscript);
        elHead.addContent(elTitle);
        elHtml.addContent(elHead);
        return elHtml;
    }
    /**
     * A null src yields an inline script element; the caller then adds the code as text content.
     */
    public static Element Script(String src) {
        Element script = new Element( "script" );
        script.setAttribute("type", "text/javascript");
        if (src!=null) script.setAttribute("src", src);
        return script;
    }
    public static Element HtmlBody() {
        return new Element( "body" );
    }
    public static Element HeadLink(String rel, String type, String href) {
        Element elLink = new Element("link");
        elLink.setAttribute("rel", rel);
        elLink.setAttribute("type", type);
        elLink.setAttribute("href", href);
        return elLink;
    }
    /**
     * Uses one string for both name and id, so the id matches the for attribute that Labeled puts
     * on the label.
     */
    public static Element Input(String type, String nameID) {
        return Input(type,nameID,nameID);
    }
	/**
	 * A null name or id leaves that attribute off, while type is always set.
	 */
	public static Element Input(String type, String name,String ID) {
        Element elInput = new Element("input");
        elInput.setAttribute("type", type);
        if (name!=null)
            elInput.setAttribute("name", name);
        if (ID!=null)
            elInput.setAttribute("id", ID);
        return elInput;
    }
    /**
     * Creates a container of tag elem whose only child is a label with text label and for set to
     * nameID. The id parameter goes on the label, not on the control. Callers append the control
     * after the label; LabeledInputRadio can instead insert it before.
     */
    public static Element Labeled(String label, String nameID, String elem, String id) {
        Element elBase = new Element(elem);
        Element elLab = new Element("label");
        if (id!=null)
            elLab.setAttribute("id", id);
        if (nameID!=null)
            elLab.setAttribute("for", nameID);
        elLab.addContent(label);
        elBase.addContent(elLab);
        return elBase;
    }
    public static Element Labeled(String label, String nameID) {
        return Labeled(label, nameID, "div", null);
    }
    public static Element InputText(String nameID, String value) {
        return InputText(nameID, value, 0, 0, false, null, false);
    }
	public static Element InputText(String nameID, String value, int maxLen) {
        return InputText(nameID, value, maxLen, 0, false, null, false);
    }
    public static Element InputText(String nameID, String value, int maxLen, int size) {
        return InputText(nameID, value, maxLen, size, false, null, false);
    }
	/**
	 * Only disabled is forwarded from here; the uppercase flag is passed as false and onfocus as
	 * null.
	 */
	public static Element InputText(String nameID, String value, int maxLen, int size, boolean disabled) {
        return InputText(nameID, value, maxLen, size, false, null, disabled);
    }	
	/**
	 * A maxLen or size of zero or less omits that attribute, which is how the shorter overloads,
	 * passing 0, mean no limit. For example, maxLen 10 and size 0 give maxlength="10" and no size
	 * attribute. The uppercase flag only sets CSS text-transform, which changes how the text is
	 * shown, not the submitted value.
	 */
	public static Element InputText(String nameID, String value, int maxLen, int size, boolean uppercase, String onfocus, boolean disabled) {
        Element elInput = Input("text", nameID);
        if (maxLen>0)
            elInput.setAttribute("maxlength", Integer.toString(maxLen));
        if (size>0)
            elInput.setAttribute("size", Integer.toString(size));
        if (value!=null)
            elInput.setAttribute("value", value);
        if (uppercase)
            elInput.setAttribute("style", "text-transform:uppercase");
        if (onfocus!=null)
            elInput.setAttribute("onfocus", onfocus);
        if (disabled)
            elInput.setAttribute("disabled", "true");
       return elInput;
    }
	/**
	 * Passes 0 for both limits, which InputText treats as absent.
	 */
	public static Element LabeledInputText(String label, String nameID, String value) {
        return LabeledInputText(label, nameID, value, 0, 0);
    }
    public static Element LabeledInputText(String label, String nameID, String value, int maxLen) {
        return LabeledInputText(label, nameID, value, maxLen, 0, false);
    }
    public static Element LabeledInputText(String label, String nameID, String value, int maxLen, int size) {
        return LabeledInputText(label, nameID, value, maxLen, size, false);
    }
	public static Element LabeledInputText(String label, String nameID, String value, int maxLen, int size, boolean uppercase) {
        // The label and the input share nameID, so the label's for attribute points at this
        // input's id.
        Element elBase=Labeled(label, nameID);
        elBase.addContent(InputText(nameID,value,maxLen,size,uppercase,null,false));
        return elBase;
    }	
    public static Element LabeledInputText(String label, String nameID, String value, int maxLen, int size, boolean uppercase, String onfocus) {
        Element elBase=Labeled(label, nameID);
        elBase.addContent(InputText(nameID,value,maxLen,size,uppercase,onfocus,false));
        return elBase;
    }
	public static Element LabeledInputText(String label, String nameID, String value, int maxLen, int size, boolean uppercase, String onfocus, boolean disabled) {
        Element elBase=Labeled(label, nameID);
        elBase.addContent(InputText(nameID,value,maxLen,size,uppercase,onfocus,disabled));
        return elBase;
    }
    /**
     * Follows the same rules as InputText: a non-positive maxLen or size is omitted, and so is a
     * null value.
     */
    public static Element InputPassword(String nameID, String value, int maxLen, int size) {
        Element elInput = Input("password", nameID);
        if (maxLen>0)
            elInput.setAttribute("maxlength", Integer.toString(maxLen));
        if (size>0)
            elInput.setAttribute("size", Integer.toString(size));
        if (value!=null)
            elInput.setAttribute("value", value);
       return elInput;
    }
	public static Element LabeledInputPassword(String label, String nameID, String value, int maxLen, int size) {
        Element elBase=Labeled(label, nameID);
        elBase.addContent(InputPassword(nameID,value,maxLen,size));
        return elBase;
    }
    /**
     * The box is checked when defValue equals value. defValue must not be null, because equals is
     * called on it.
     */
    public static Element InputCheckbox(String nameID, String value, String defValue) {
        Element elInput = Input("checkbox", nameID);
        elInput.setAttribute("value",value);
        if (defValue.equals(value))
            elInput.setAttribute("checked","checked");
        return elInput;
    }
    /**
     * Treats "1" as the checked value: InputCheckbox("x","1") is checked and
     * InputCheckbox("x","0") is not.
     */
    public static Element InputCheckbox(String nameID, String value) {
        return InputCheckbox(nameID,value,"1");
    }
    public static Element LabeledInputCheckbox(String label, String nameID, String value, String defValue) {
        Element elBase=Labeled(label, nameID);
        elBase.addContent(InputCheckbox(nameID,value,defValue));
        return elBase;
    }
    public static Element InputHidden(String nameID, String value) {
        Element elInput = Input("hidden", nameID);
        if (value!=null)
            elInput.setAttribute("value",value);
        return elInput;
    }
    public static Element InputSubmit(String nameID, String value ) {
		Element elInput = Input("submit", nameID);
		if (value!=null) 
			elInput.setAttribute("value",value);
        return elInput;
    }
	public static Element LabeledInputSubmit(String label, String nameID, String value) {
        Element elBase=Labeled(label, nameID);
        elBase.addContent(InputSubmit(nameID,value));
        return elBase;
    }
    // option values and texts are taken from the no-arg methods named by ID and Text
    public static Element SelectBoxVar(String nameID, String value, Object [] obj, String ID, String Text) throws NoSuchFieldException,NoSuchMethodException,IllegalAccessException,InvocationTargetException {
        Element elSelect = new Element("select");
        if (nameID!=null) {
			elSelect.setAttribute("name", nameID);
			elSelect.setAttribute("id", nameID);
		}
        
        for(int i=0; i<obj.length; i++) {
            Class cls=obj[i].getClass();
            
            // getDeclaredMethod searches only methods declared on the object's own class, not
            // inherited ones; with a null parameter list it looks up a no-argument method. A
            // missing name throws NoSuchMethodException, and a method that returns null fails at
            // toString.
            String optID=cls.getDeclaredMethod(ID, null).invoke(obj[i],null).toString();
            Element elOpt = new Element("option").setAttribute("value",optID);
			elOpt.addContent(cls.getDeclaredMethod(Text, null).invoke(obj[i],null).toString());
			// Selection compares the option's value string against value, so a null value selects
			// nothing.
			if (optID.equals(value))
				elOpt.setAttribute("selected", "selected");
            elSelect.addContent(elOpt);
        }
        return elSelect;        
    }    
    public static Element LabeledSelectBoxVar(String label, String nameID, String value, Object [] obj, String objID, String objText) throws NoSuchFieldException,NoSuchMethodException,IllegalAccessException,InvocationTargetException {        
        Element elBase=Labeled(label, nameID);
        elBase.addContent(SelectBoxVar(nameID,value,obj,objID,objText));
        return elBase;        
    }    
	/**
	 * When emptyopt is non-null, a leading option with an empty value and emptyopt as its text is
	 * added; it is never marked selected. Each item's getLID(mode) supplies the option value and
	 * getLValue(mode) the text. value must not be null, because equals is called on it for every
	 * item.
	 */
	public static Element SelectBox(String nameID, String value, SelectListItem [] obj, int mode, String emptyopt, String onChange) {
        Element elSelect = new Element("select");
        if (nameID!=null) {
			elSelect.setAttribute("name", nameID);
			elSelect.setAttribute("id", nameID);
		}
		if (onChange!=null)
			elSelect.setAttribute("onchange", onChange);
		if (emptyopt!=null) {
			Element elOpt = new Element("option").setAttribute("value","");
			elOpt.addContent(emptyopt);
			elSelect.addContent(elOpt);
		}        
        for(int i=0; i<obj.length; i++) {            
            Element elOpt = new Element("option").setAttribute("value",obj[i].getLID(mode));
			elOpt.addContent(obj[i].getLValue(mode));
			if (value.equals(obj[i].getLID(mode)))
				elOpt.setAttribute("selected", "selected");
            elSelect.addContent(elOpt);
        }
        return elSelect;        
    }    
	/**
	 * Adds no empty option and no onchange handler.
	 */
	public static Element SelectBox(String nameID, String value, SelectListItem [] obj, int mode) {        
		return SelectBox(nameID, value, obj, mode, null, null);
    }    
    public static Element LabeledSelectBox(String label, String nameID, String value, SelectListItem [] obj, int mode) {        
        Element elBase=Labeled(label, nameID);
        elBase.addContent(SelectBox(nameID,value,obj,mode));
        return elBase;        
    }    
	public static Element LabeledSelectBox(String label, String nameID, String value, SelectListItem [] obj, int mode, String emptyopt) {        
        Element elBase=Labeled(label, nameID);
        elBase.addContent(SelectBox(nameID,value,obj,mode,emptyopt,null));
        return elBase;        
    }    
	public static Element LabeledSelectBox(String label, String nameID, String value, SelectListItem [] obj, int mode, String emptyopt, String onChange) {        
        Element elBase=Labeled(label, nameID);
        elBase.addContent(SelectBox(nameID,value,obj,mode,emptyopt,onChange));
        return elBase;        
    }    
    /**
     * Option values are the array indexes as strings, so value must be an index string. With str
     * {"a","b"} and value "1", option "b" is selected. value must not be null.
     */
    public static Element SelectBox(String nameID, String value, String [] str) {        
        Element elSelect = new Element("select");
		 if (nameID!=null) {
			elSelect.setAttribute("name", nameID);
			elSelect.setAttribute("id", nameID);
		}	
        for(int i=0; i<str.length; i++) {            
            Element elOpt = new Element("option").setAttribute("value",Integer.toString( i ));
			if (value.equals(Integer.toString(i)))
				elOpt.setAttribute("selected", "selected");
			elOpt.addContent(str[i]);
            elSelect.addContent(elOpt);
        }
        return elSelect;        
    }    
    public static Element LabeledSelectBox(String label, String nameID, String value, String [] str) {        
        Element elBase=Labeled(label, nameID);
        elBase.addContent(SelectBox(nameID,value,str));
        return elBase;        
    }    
	/**
	 * The id is name followed by id, so radios sharing one name get distinct ids; name "g" and id
	 * "2" give id "g2". A null id appends the text "null".
	 */
	public static Element InputRadio(String name, String value, String id, boolean checked) {
        Element elInput = Input("radio", name, name+id);
		if (value!=null)
			elInput.setAttribute("value", value);
		if (checked)
			elInput.setAttribute("checked", "checked");
        return elInput;
    }
    /**
     * Wraps the radio in a span whose label targets name+id, the same id InputRadio builds. With
     * rev true the radio is inserted at index 0, before the label; otherwise it follows the label.
     */
    public static Element LabeledInputRadio(String label, String name, String value, String id, boolean checked, boolean rev) {
        Element elBase=Labeled(label, name+id, "span", null);
		if (rev)
			elBase.addContent(0, InputRadio(name, value, id, checked));
		else
			elBase.addContent(InputRadio(name, value, id, checked));
		return elBase;
    }
	public static Element RadioBox(String nameID, String value, SelectListItem [] obj, int mode) {        
        Element elRadioDiv = new Element("div");
		for(int i=0; i<obj.length; i++) {            
            // A null value checks nothing; otherwise each item whose getLID(mode) equals value is
            // checked. Each radio's id suffix is its array index, which keeps ids unique within
            // the group.
            boolean checked=(value!=null && value.equals(obj[i].getLID(mode)));
            Element elRadio=LabeledInputRadio(obj[i].getLValue(mode), nameID, obj[i].getLID(mode), Integer.toString( i ), checked, true);
			elRadioDiv.addContent(elRadio);
        }
        return elRadioDiv;        
    }
    public static Element LabeledRadioBox(String label, String nameID, String value, SelectListItem [] obj, int mode) {        
        Element elBase=Labeled(label, nameID);
        elBase.addContent(RadioBox(nameID,value,obj,mode));
        return elBase;        
    }
	public static Element RadioBox(String nameID, String value, String [] str) {        
		return RadioBox(nameID, value, str, null);
	}	   
	public static Element LabeledRadioBox(String label, String nameID, String value, String [] str) {        
		return LabeledRadioBox(label, nameID, value, str, null);
	}
	/**
	 * Without vallist, each radio submits its index. With vallist it submits vallist[i], and
	 * vallist must be at least as long as str. The checked test always compares value with the
	 * index, not with vallist[i].
	 */
	public static Element RadioBox(String nameID, String value, String [] str, String [] vallist) {        
		Element elRadioDiv = new Element("div");
		for(int i=0; i<str.length; i++) {            
			Element elRadio;
			boolean checked=(value!=null && value.equals(Integer.toString(i)));
			if (vallist==null)
				elRadio=LabeledInputRadio(str[i], nameID, Integer.toString( i ), Integer.toString( i ), checked, true);
			else
				elRadio=LabeledInputRadio(str[i], nameID, vallist[i], Integer.toString( i ), checked, true);
			elRadioDiv.addContent(elRadio);
		}
		return elRadioDiv;        
	}
	public static Element LabeledRadioBox(String label, String nameID, String value, String [] str, String [] vallist) {        
		Element elBase=Labeled(label, nameID);
		// getChild returns the label that Labeled created as the first child, and that label gets
		// class radlist.
		elBase.getChild("label").setAttribute("class","radlist");
		elBase.addContent(RadioBox(nameID,value, str, vallist));
		return elBase;        
	}
	/**
	 * rows and cols are always written, even when zero. The value becomes text content, which JDOM
	 * escapes when the document is output.
	 */
	public static Element Textarea(String nameID, String value, int rows, int cols) {
		Element elInput = new Element("textarea");
        elInput.setAttribute("rows",Integer.toString(rows));
		elInput.setAttribute("cols",Integer.toString(cols));
		 if (nameID!=null) {
			elInput.setAttribute("name", nameID);
			elInput.setAttribute("id", nameID);
		}
		if (value!=null)
			elInput.setText(value);
        return elInput;
    }
    public static Element LabeledTextarea(String label, String nameID, String value, int rows, int cols) {        
        Element elBase=Labeled(label, nameID);
        elBase.addContent(Textarea(nameID,value,rows,cols));
        return elBase;        
    }    
	public static Element Anchor(String content, String href) {
		Element ahref = new Element("a").setText(content);
		ahref.setAttribute("href", href);
		return ahref;
	}
	// param holds name/value pairs; pairs with a null value are skipped
	public static String Hyperlink(String href, String param [] ) {
		String h=href;
		String p="";
		// Loops over param.length/2 pairs, so an odd trailing element is ignored. For example,
		// href "p" with {"id","5","q",null,"s","x"} gives p?id=5&s=x. Names and values are
		// appended verbatim, and when no pair remains the href is returned unchanged.
		for(int i=0; i<param.length/2;i++)
			if (param[i*2+1]!=null) {
				if (!p.equals(""))
					p+="&";
				p+=param[i*2]+"="+param[i*2+1];
			}
		if (!p.equals(""))
			h=href+"?"+p;
		return h;
	}
	public static Element Anchor(String content, String href, String param [] ) {
		Element ahref = new Element("a").setText(content);
		// The href is rebuilt by Hyperlink before it is set, so the anchor carries the full query
		// string.
		href=Hyperlink( href,  param );
		ahref.setAttribute("href", href);
		return ahref;
	}
	public static String FullPathLink(String server, int port, String path, String file, String [] param) {
		String result= server;
		if (port!=80)
			result+=":"+port;		
		result="http://"+result+path+"/"+file;
		return Hyperlink( result, param );
	}
	public static Element Form(String method, String action) {
		Element el = new Element("form");
		el.setAttribute("method", method);
        el.setAttribute("action", action);
        return el;
	}	
	public static Element LineClear() {
		return new Element("br").setAttribute("class","clear");
	}
	public static Element LineBreak() {
		return new Element("br");
	}
	public static Document ErrorPage(String msg) {
		String [] msgs={msg};
		return ErrorPage(msgs);
	}
	/**
	 * Builds a whole strict-doctype document containing one div of class error per message, in
	 * array order. The page has no standard header; its title is CustomElem.defTitle followed by "
	 * - Error".
	 */
	public static Document ErrorPage(String [] msgs) {
		DocType dt=XhtmlStrict();
		Element html = ElemFactory.HtmlDoc(CustomElem.defTitle+" - Error");
		Element body = HtmlBody();
		for(int i=0; i<msgs.length; i++) {
	        Element error = new Element("div").setText(msgs[i]);
			error.setAttribute("class","error");
	        body.addContent(error);
		}
        html.addContent(body);
		Document document = new Document(html, dt);
		return document;
	}
	private Element parseXml(String str) {
		return parseXml("div", str);
	}
	// parses str as markup wrapped in tag; falls back to plain text if it is not well-formed
	private Element parseXml(String tag, String str) {
		// Wrapping the string in tag gives the parser a single root, so plain text or several
		// sibling elements still parse. getBytes uses the platform default charset.
		String strwork="<"+tag+">"+str+"</"+tag+">";
		SAXBuilder sb=new SAXBuilder();
		InputStream is=new ByteArrayInputStream(strwork.getBytes());
		try {
			Document doc=sb.build(is);
			// Detaching frees the root from the temporary Document, since JDOM adds an element to
			// a new parent only when it has none.
			return doc.detachRootElement();
		} catch(Exception e) {
			// Any parse failure, including malformed markup, lands here, and the raw string
			// becomes the text of a tag element instead.
			return new Element(tag).setText(str);
		}
	}
}
