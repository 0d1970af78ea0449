/*
 * A BaseScreen page that shows plain text in a TextBox, built either from an XML page by load or
 * from a raw response body by loadBody. Both paths add the same fixed commands: menu, and back
 * when showRefresh is set, if there is a session; exit otherwise; and refresh when there is a
 * parent link. Both then register this object as the listener. commandAction turns link, post and
 * submit commands into Browser navigate or post calls, with urls resolved against baseLink, and
 * sends the fixed commands to reload, back, home or settings. getDisplayable returns whichever box
 * was built last.
 */
package com.eldano.mobileadmin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import admin.Url;
import app.locale.LocalizedMessages;
import commands.LinkCommand;
import commands.PostCommand;
import commands.SubmitCommand;

/**
 * Shows page text in an editable box with commands built from the a, post and submit elements.
 */
public class TextScreen extends BaseScreen implements CommandListener {

	/**
	 * Labelled as refresh but typed CANCEL at priority 2; it is added only when there is a parent
	 * link, because it reloads that parent.
	 */
	private Command reloadCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.REFRESH), Command.CANCEL, 2);

	/**
	 * Set only by load; loadBody never sets it, so a box built from a raw body never refuses a
	 * submit.
	 */
	private boolean requireInput = false;

	private TextBox textBox;

	public TextScreen(MobileAdminMidlet midlet, Url parentLink,
			Url baseLink, boolean showRefresh) {

		super(midlet, parentLink, baseLink, showRefresh);
	}

	public void load(XmlParser xml) {

		// The title and m attributes come from the parser's current event, so the caller must
		// leave it on the page's start tag; reading continues from the next event. The box starts
		// empty with a 65550-character limit, and constraint 0 is TextField.ANY.
		textBox = new TextBox(xml.getAttribute(null, "title"), "", 65550, 0);

		// With a session id the box offers menu (home) and, when showRefresh is set, back; without
		// one it offers only exit, which opens settings.
		if (Browser.sessionId != null) {

			textBox.addCommand(menuCommand);

			if (showRefresh) {
				textBox.addCommand(backCommand);
			}
		} else {

			textBox.addCommand(exitCommand);
		}

		if (parentLink != null) {
			textBox.addCommand(reloadCommand);
		}

		textBox.setCommandListener(this);
		// m="true" makes the box required: submit is refused while it is blank.
		if ("true".equals(xml.getAttribute(null, "m"))) {
			requireInput = true;
		}

		// Each later element gets a value one lower. In LCDUI a lower value means higher
		// importance, so later links rank higher.
		int priority = 100;
		int eventType = xml.next();
		// Stops at the element named "text". Text events (4) extend the box and start tags (2) add
		// commands.
		while (!"text".equals(xml.getName())) {
			// text event
			if (eventType == 4) {
				// Text events are concatenated as they arrive, so text split by child tags is
				// joined without separators.
				textBox.setString(textBox.getString() + xml.getText());
			// start tag event
			} else if (eventType == 2) {
				// Priorities count down in document order: an a, then a post, then a submit get
				// 100, 99 and 98. Other start tags leave the priority unchanged.
				if ("a".equals(xml.getName())) {
					// type="cancel" becomes a CANCEL command; any other type becomes SCREEN.
					textBox.addCommand(new LinkCommand(xml
							.getAttribute(null, "label"),
							"cancel".equals(xml.getAttribute(null, "type")) ? Command.CANCEL
									: Command.SCREEN, priority--, xml
									.getAttribute(null, "url")));
				} else if ("post".equals(xml.getName())) {
					// confirm may be null; commandAction then posts without asking first.
					textBox.addCommand(new PostCommand(xml
							.getAttribute(null, "label"), Command.SCREEN,
							priority--, xml.getAttribute(null, "url"), xml
									.getAttribute(null, "post"), xml
									.getAttribute(null, "confirm")));
				} else if ("submit".equals(xml.getName())) {
					// status is handed to Browser.post along with the box text when the command is
					// pressed.
					textBox.addCommand(new SubmitCommand(xml
							.getAttribute(null, "label"), Command.SCREEN,
							priority--, xml.getAttribute(null, "url"), xml
									.getAttribute(null, "status")));
				}
			}
			eventType = xml.next();
		}
	}

	/**
	 * Builds the box from a raw body instead of XML. The title is the page url, and there are no
	 * link, post or submit commands, so only the fixed commands apply.
	 */
	public void loadBody(InputStream in) {

		StringBuffer buffer = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(in);
			// Decodes with the platform default encoding, one char at a time. An IOException keeps
			// whatever was read so far.
			for (int i = reader.read(); i != -1; i = reader.read()) {
				buffer.append((char) i);
			}
		} catch (IOException ex) {

			ex.printStackTrace();
		}

		// The box's maximum size equals the text length so the whole body fits. An empty body uses
		// the 9-character placeholder with size 10, because a TextBox cannot have size 0.
		if (buffer.toString().length() > 0) {

			textBox = new TextBox(baseLink.toString(), buffer.toString(),
					buffer.toString().length(), 0);
		} else {

			textBox = new TextBox(baseLink.toString(), "<NO BODY>", 10, 0);
		}

		// Same fixed commands as load, so both kinds of page navigate alike.
		if (Browser.sessionId != null) {

			textBox.addCommand(menuCommand);
			if (showRefresh) {
				textBox.addCommand(backCommand);
			}
		} else {

			textBox.addCommand(exitCommand);
		}

		if (parentLink != null) {
			textBox.addCommand(reloadCommand);
		}

		textBox.setCommandListener(this);
	}

	/**
	 * Null until load or loadBody has run.
	 */
	public Displayable getDisplayable() {

		return textBox;
	}

	public void commandAction(Command c, Displayable d) {

		if (c instanceof LinkCommand) {

			// follow the link (make sure it is an absolute url)
			Url target = new Url(baseLink,
					((LinkCommand) c).url);

			// The last argument is true only for BACK, CANCEL or EXIT links; links built in load
			// are CANCEL or SCREEN.
			Browser.navigate(midlet, baseLink, target, true, (((c
					.getCommandType() == Command.BACK) | (c
					.getCommandType() == Command.CANCEL)) | (c
					.getCommandType() == Command.EXIT)));

		} else if (c instanceof PostCommand) {

			PostCommand postCommand = (PostCommand) c;

			// A post command without a url does nothing.
			if (postCommand.url != null) {

				Url target = null;

				// The target is postData resolved against this page, or this page itself when
				// postData is null. The command's url is passed as the last argument, both to
				// Browser.post and to the confirm listener.
				if (postCommand.postData != null) {

					target = new Url(baseLink, postCommand.postData);
				} else {

					target = baseLink;
				}

				// With confirm text, an InfoForm is shown first, and its listener decides whether
				// the post goes ahead.
				if (postCommand.confirm != null) {
					// build and show confirmation screen
					Displayable infoForm = new InfoForm(midlet,
							postCommand.confirm);

					// The listener receives everything the direct post below uses, plus the text
					// box.
					infoForm.setCommandListener(new ConfirmCommandListener(
							target, postCommand.url, midlet, textBox,
							baseLink));

					Display.getDisplay(midlet).setCurrent(infoForm);
				} else {
					Browser.post(midlet, baseLink, target,
							postCommand.url);
				}
			}

		} else if (c instanceof SubmitCommand) {

			// Trimmed, so a box holding only spaces counts as empty. The alert returns to the box
			// when dismissed.
			if (requireInput && (textBox.getString().trim().length() == 0)) {

				// show an alert
				Display.getDisplay(midlet).setCurrent(
						new Alert(LocalizedMessages
								.getMessage(LocalizedMessages.REQUIRED_FIELD),
								null, null, AlertType.ERROR), textBox);
			} else {

				// The text is sent as typed, untrimmed, even though the emptiness check above
				// trims it.
				String data = textBox.getString();
				SubmitCommand submitCommand = (SubmitCommand) c;

				Url target = null;
				// A relative url is resolved against this page; without a url, the data is
				// submitted to this page.
				if (submitCommand.url != null) {

					target = new Url(baseLink, submitCommand.url);
				} else {

					target = baseLink;
				}

				Browser.post(midlet, baseLink, target, data, submitCommand.status);
			}

		} else if (c == reloadCommand) {

			// Refresh uses parentLink both as the referring page and as the target, and passes
			// true for both flags.
			Browser.navigate(midlet, parentLink, parentLink, true, true);
		} else if (c == backCommand) {

			Browser.navigate(midlet, parentLink, baseLink, false);
		} else if (c == menuCommand) {

			midlet.showHome();
		} else if (c == exitCommand) {

			// Exit opens settings rather than ending the MIDlet.
			midlet.showSettings();
		}
	}
}
