/*
 * Runs an interactive console page. load fills a LogCanvas with the text from the XML and builds a
 * TextBox for input, and commandAction switches between the two screens. sendInput shows the log
 * and starts a SendTask thread, and postRequest posts the given bytes to the page URL. postRequest
 * carries the server-supplied state back and forth in a State header. It either returns the reply
 * body or, for an XML reply, builds and shows a new page through Browser.createPage. The static
 * accessors expose the close command, log, text box and close-command flag to other classes in
 * this package.
 */
package com.eldano.mobileadmin;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import admin.Url;
import app.locale.LocalizedMessages;

/**
 * Shows a log of the page's text and a text box whose contents are posted back to this page; the
 * reply is appended to the log or shown as a new page.
 */
public class ConsoleScreen extends BaseScreen implements CommandListener {

	/**
	 * Added to the log only when the page has a parent link. It reloads the parent with the cache
	 * allowed and skip set.
	 */
	private Command refreshCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.REFRESH), Command.CANCEL, 100);

	private Command closeCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.CLOSE), Command.CANCEL, 1);

	private Command sendCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.SEND), Command.OK, 1);

	private Command clearCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.CLEAR), Command.SCREEN, 2);

	/**
	 * Holds at most 200 characters, and constraint 0 puts no restriction on the input.
	 */
	private TextBox textBox;

	private LogCanvas log;

	private Url pageUrl;

	private String state;

	/**
	 * commandAction clears it when close is taken off the log. setCloseCommandShown sets it from
	 * outside.
	 */
	private boolean closeCommandShown = false;

	public ConsoleScreen(MobileAdminMidlet midlet, Url parentLink,
			Url baseLink, boolean showRefresh) {

		super(midlet, parentLink, baseLink, showRefresh);
	}

	public void load(XmlParser xml) {

		if (xml.getAttribute(null, "img") != null) {
			try {
				Image.createImage("/img/" + xml.getAttribute(null, "img"));
			} catch (Exception ex) {
			}
		}
		// create a new log canvas
		log = new LogCanvas(this);

		// create a new textbox
		textBox = new TextBox(xml.getAttribute(null, "title"), "", 200, 0);
		textBox.addCommand(sendCommand);
		textBox.addCommand(closeCommand);
		textBox.setCommandListener(this);

		// Sent back as the "State" request header on each post, and replaced by the server's
		// "State" header after a reply that is not XML.
		state = xml.getAttribute(null, "state");

		// Posts from this console always go back to the page's own URL.
		pageUrl = baseLink;

		int eventType = xml.next();

		// Reads until the parser is on an element named "console"; only text events (type 4)
		// before that go into the log.
		while (!"console".equals(xml.getName())) {

			// text event
			if (eventType == 4) {
				String line = xml.getText();
				log.append(line);
			}
			eventType = xml.next();
		}

		// With a session there is a menu command, plus back when showRefresh is set; without one
		// there is only exit to settings.
		if (Browser.sessionId != null) {

			log.addCommand(menuCommand);

			if (showRefresh) {
				log.addCommand(backCommand);
			}
		} else {

			log.addCommand(exitCommand);
		}

		if (parentLink != null) {
			log.addCommand(refreshCommand);
		}

		log.addCommand(clearCommand);
		log.addCommand(sendCommand);
		log.setCommandListener(this);
	}

	public void showInput() {

		Display.getDisplay(midlet).setCurrent(textBox);
	}

	public Displayable getDisplayable() {

		return log;
	}

	/**
	 * send and close depend on which displayable fired them. From the text box, send posts and
	 * close returns to the log and drops the typed text. From the log, send opens the text box and
	 * close takes itself off the log.
	 */
	public void commandAction(Command c, Displayable d) {

		if (c == refreshCommand) {

			// The parent is both referer and target, and the cache may answer.
			Browser.navigate(midlet, parentLink, parentLink, true, true);
		} else if (c == this.backCommand) {

			// Reloads this page's own URL from the network, with the parent as referer.
			Browser.navigate(midlet, parentLink, baseLink, false);
		} else if (c == menuCommand) {

			midlet.showHome();
		} else if (c == exitCommand) {

			midlet.showSettings();
		} else if (c == clearCommand) {

			log.clear();
		} else if (c == sendCommand) {

			if (d == textBox) {
				sendInput();
			} else {
				showInput();
			}
		} else if (c == closeCommand) {

			if (d == textBox) {
				Display.getDisplay(midlet).setCurrent(log);
				textBox.setString("");
			} else {
				this.closeCommandShown = false;
				log.removeCommand(closeCommand);
			}
		}
	}

	/**
	 * The post runs on its own thread so network I/O does not block the event thread; the log is
	 * shown first.
	 */
	public void sendInput() {

		Display.getDisplay(midlet).setCurrent(log);

		SendTask s = new SendTask(this);

		new Thread(s).start();
	}

	/**
	 * Returns the response body, or null when the reply is text/xml, which is shown as a new page
	 * instead. Any exception, checked or not, reaches the caller unchanged.
	 */
	public byte[] postRequest(Url url, byte[] data) {

		try {
			HttpConnection con = null;

			try {

				con = (HttpConnection) Connector.open(url.toString());
				con.setRequestProperty("User-agent", "ExampleVendor/3.3.18");
				// A locale such as "en_US" is sent as "en-US".
				con.setRequestProperty("Accept-Language", System
						.getProperty("microedition.locale").replace('_', '-'));

				if (Browser.sessionId != null) {
					con.setRequestProperty("X-SessionID",
							Browser.sessionId);
				}

				con.setRequestProperty("Content-Type", "text/plain");

				if (state != null) {
					con.setRequestProperty("State", state);
				}

				// All request headers are set before the output stream is opened, because the
				// connection accepts them only before it connects.
				con.setRequestMethod(HttpConnection.POST);

				// send data
				OutputStream out = ((OutputConnection) con).openOutputStream();
				out.write(data);
				out.flush();
				out.close();

				// wait for the response; the status code is not checked
				con.getResponseCode();

				// check headers
				if (con.getHeaderField("X-SessionID") != null) {
					midlet.setSessionId(con.getHeaderField("X-SessionID"));
				}

				// Exact match, so a type with parameters such as "text/xml; charset=utf-8" takes
				// the plain-text route.
				if ("text/xml".equals(con.getHeaderField("Content-Type"))) {

					// The body is read only after the Content-Type check, because readResponseBody
					// consumes the stream.
					byte[] body = Browser.readResponseBody(con);

					String contentType = con.getHeaderField("Content-type");

					LengthPrefixedMessage m = new LengthPrefixedMessage(contentType, body);

					// useCache, saveUrl and skip are all false, so nothing from this reply is
					// cached, and url serves as both referer and target.
					Browser.createPage(midlet, url, url, m, false, false,
							false).show();

					return null;

				} else {

					// A reply without a State header sets state to null, so the next post sends no
					// State header.
					state = con.getHeaderField("State");

				}

				// get the response
				byte[] responseBody = Browser.readResponseBody(con);

				return responseBody;

			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (IOException ex) {
					}
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Returns the value it stored so the call can be used inside an expression.
	 */
	static boolean setCloseCommandShown(ConsoleScreen consoleScreen,
			boolean shown) {

		consoleScreen.closeCommandShown = shown;
		return shown;
	}

	static Command getCloseCommand(ConsoleScreen consoleScreen) {

		return consoleScreen.closeCommand;
	}

	static LogCanvas getLog(ConsoleScreen consoleScreen) {

		return consoleScreen.log;
	}

	static TextBox getTextBox(ConsoleScreen consoleScreen) {

		return consoleScreen.textBox;
	}

	static boolean isCloseCommandShown(ConsoleScreen consoleScreen) {

		return consoleScreen.closeCommandShown;
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {

		// The cast is erased and never checked, so the original throwable propagates; the return
		// type only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
