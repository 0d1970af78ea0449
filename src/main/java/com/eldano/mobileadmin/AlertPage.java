package com.eldano.mobileadmin;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.eldano.mobileadmin.Bootstrap;
import com.eldano.mobileadmin.PageUrl;

/**
 * Alert or Popup page
 */
public class AlertPage extends BasePage  {
	private Alert alert = null;
	private PageUrl nextUrl = null;
	private javax.microedition.lcdui.Form form = new Form(StringTable.Messages.getMessage(StringTable.Messages.messageKey20));
        
	public AlertPage(MobileAdminMidlet midlet, PageUrl parentLink, PageUrl url,
			boolean showRefresh) {
		super(midlet, parentLink, url, showRefresh);
	}
	
	/**
	 * Reads a popup element: the title is the first line and the label is the body, with a blank
	 * label treated as empty.
	 */
	public void load(Rms.XmlParser parser) {
			String body = parser.getAttribute(null, "label");
			if (body == null || (body != null && body.trim().length() == 0)) {
				body = "";
			}
			alert = new Alert(StringTable.Messages.getMessage(StringTable.Messages.messageKey5), parser.getAttribute(null, "title") + "\n\n" + body, null, null);			
                        alert.setTimeout(Alert.FOREVER);
			// nexturl is resolved against this page's link.
			if (parser.getAttribute(null, "nexturl") != null) {
				nextUrl = new PageUrl(baseLink, parser.getAttribute(null, "nexturl"));
			}

		int event = parser.next();
		// Each cc child removes the entry for its url, resolved against this page. The loop ends
		// at the popup end tag.
		while (!"popup".equals(parser.getName())) {
			// start tag
			if (event == 2) {
				if ("cc".equals(parser.getName())) {
					Bootstrap.remove(new PageUrl(baseLink, parser.getAttribute(null, "url")));
				}
			}

			event = parser.next();
		}
	}

	/**
	 * The alert shows first and the canvas follows on dismissal; canvas.midlet must be set before
	 * the canvas can be painted.
	 */
	public void show() {
		AlertCanvas2 canvas = new AlertCanvas2(this, midlet);
		canvas.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(alert, canvas);
	}
	
	public Displayable getDisplayable() {
		return alert;
	}
	
	final static PageUrl getNextUrl(AlertPage p) {
		return p.nextUrl;
	}
}
