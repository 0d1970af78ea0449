/*
 * Builds a modal popup from the parser's current element and shows it ahead of a PopupCanvas. load
 * reads the popup attributes into an Alert and an optional next Url, then consumes nested
 * elements, evicting each cc element's url from AdminCache. show must follow load, because it
 * displays the Alert built there.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import cache.AdminCache;
import admin.Url;
import app.locale.LocalizedMessages;

/**
 * Alert or Popup page
 */
public class AlertPage extends BaseScreen  {
	private Alert alert = null;
	private Url nextUrl = null;
	private javax.microedition.lcdui.Form form = new Form(LocalizedMessages.getMessage(LocalizedMessages.POPUP_FORM_TITLE));
        
	public AlertPage(MobileAdminMidlet midlet, Url parentLink, Url url,
			boolean showRefresh) {
		super(midlet, parentLink, url, showRefresh);
	}
	
	public void load(XmlParser parser) {
			String body = parser.getAttribute(null, "label");
			// A missing or blank label becomes empty, so the message ends with the title and two
			// newlines.
			if (body == null || (body != null && body.trim().length() == 0)) {
				body = "";
			}
			alert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.POPUP_TITLE), parser.getAttribute(null, "title") + "\n\n" + body, null, null);			
                        // FOREVER keeps the alert up until the user dismisses it; show then moves
                        // the display to the canvas.
                        alert.setTimeout(Alert.FOREVER);
			if (parser.getAttribute(null, "nexturl") != null) {
				// A relative next url resolves against this page's link; getNextUrl returns null
				// when the attribute is absent.
				nextUrl = new Url(baseLink, parser.getAttribute(null, "nexturl"));
			}

		int event = parser.next();
		// Consumes events until the parser's current name is popup again; only start tags named cc
		// have an effect.
		while (!"popup".equals(parser.getName())) {
			// start tag
			if (event == 2) {
				if ("cc".equals(parser.getName())) {
					AdminCache.remove(new Url(baseLink, parser.getAttribute(null, "url")));
				}
			}

			event = parser.next();
		}
	}

	public void show() {
		PopupCanvas canvas = new PopupCanvas(this, midlet);
		canvas.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(alert, canvas);
	}
	
	public Displayable getDisplayable() {
		return alert;
	}
	
	final static Url getNextUrl(AlertPage p) {
		return p.nextUrl;
	}
}
