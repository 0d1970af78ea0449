/*
 * Turns a form description read from an XmlParser into an LCDUI Form, and when a submit command
 * fires, turns the form's items back into a query string that is posted through Browser. buildForm
 * must run first, because it creates the form that getDisplayable returns and commandAction reads.
 * Elements marked required are remembered by label while the form is built, and only text fields
 * are checked against them at submit time. Link, post and submit elements become commands, and
 * commandAction resolves their URLs against baseLink.
 */
package com.eldano.mobileadmin;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import admin.Url;
import app.locale.LocalizedMessages;
import commands.LinkCommand;
import commands.PostCommand;
import commands.SubmitCommand;

/**
 * Acts as the command listener and the item-state listener for the one form it builds.
 */
public class FormScreen extends BaseScreen implements CommandListener, ItemStateListener {
    /**
     * Holds the screen built by buildForm and is null until then; commandAction walks its items in
     * display order.
     */
    private Form errorForm = null;
    /**
     * Labels of elements whose m attribute is "true". Submit matches text field labels against
     * this list with equals, so fields that share a label share the requirement.
     */
    private Vector requiredLabels = new Vector();

    public FormScreen(MobileAdminMidlet midlet, Url parentLink, Url link, boolean showRefresh) {
        super(midlet, parentLink, link, showRefresh);
    }

    /**
     * Reads parser events from just after the form start up to the next element named form, and
     * appends one item or command for each recognised start tag; unknown tags are ignored. The
     * backup flag is only passed on to Browser.loadContent for remote images.
     */
    public final void buildForm(XmlParser parser, boolean backup) {
        // Priority for the next command: the first command gets 100, the second 99 and so on, so
        // commands later in the document get lower priority values.
        int commandIndex = 100;
        this.errorForm = new Form(parser.getAttribute(null, "title"));
        // With a session, the menu command is offered, plus back when showRefresh is set; without
        // one, only the exit command is offered, and commandAction maps it to the settings screen.
        if (Browser.sessionId != null) {
            this.errorForm.addCommand(this.menuCommand);
            if (this.showRefresh) {
                this.errorForm.addCommand(this.backCommand);
            }
        } else {
            this.errorForm.addCommand(this.exitCommand);
        }
        this.errorForm.setCommandListener(this);
        this.errorForm.setItemStateListener(this);
        // The loop stops as soon as the current event's name is form, which after the opening tag
        // is the closing tag; only events of type 2 are inspected.
        for (int eventType = parser.next(); !"form".equals(parser.getName()); eventType = parser.next()) {
            if (eventType == 2) {
                if ("label".equals(parser.getName())) {
                    Item item = new StringItem(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"));
                    // 512 is Item.LAYOUT_NEWLINE_AFTER, so each label ends its row.
                    item.setLayout(512);
                    this.errorForm.append(item);
                } else if ("textfield".equals(parser.getName())) {
                    // Text inputs allow up to 300 characters. The last argument is the MIDP input
                    // constraint: 0 for any text here, then password (65536), numeric (2), email
                    // (1), phone (3) and URL (4) below.
                    this.errorForm.append(new TextField(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"), 300, 0));
                } else if ("password".equals(parser.getName())) {
                    this.errorForm.append(new TextField(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"), 300, 65536));
                } else if ("numeric".equals(parser.getName())) {
                    this.errorForm.append(new TextField(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"), 300, 2));
                } else if ("email".equals(parser.getName())) {
                    this.errorForm.append(new TextField(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"), 300, 1));
                } else if ("phone".equals(parser.getName())) {
                    this.errorForm.append(new TextField(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"), 300, 3));
                } else if ("url".equals(parser.getName())) {
                    this.errorForm.append(new TextField(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"), 300, 4));
                } else if ("date".equals(parser.getName())) {
                    // Mode 1 is DateField.DATE; mode 3 below is DATE_TIME. The value attribute
                    // holds milliseconds since the epoch, and a non-numeric value makes
                    // Long.parseLong throw out of buildForm.
                    DateField dfield = new DateField(parser.getAttribute(null, "label"), 1);
                    // An optional date is shown as a checkbox carrying the label, followed
                    // directly by an unlabelled DateField; submit relies on the two being
                    // adjacent. The checkbox starts unchecked and is ticked only when a value is
                    // given.
                    if ("true".equals(parser.getAttribute(null, "optional"))) {
                        ChoiceGroup optional = new BooleanChoiceGroup(parser.getAttribute(null, "label"), false);
                        this.errorForm.append(optional);
                        dfield.setLabel("");
                        if (parser.getAttribute(null, "value") != null) {
                            dfield.setDate(new Date(Long.parseLong(parser.getAttribute(null, "value"))));
                            optional.setSelectedIndex(0, true);
                        }
                    } else if (parser.getAttribute(null, "value") != null) {
                        dfield.setDate(new Date(Long.parseLong(parser.getAttribute(null, "value"))));
                    }
                    this.errorForm.append(dfield);
                } else if ("datetime".equals(parser.getName())) {
                    // Same layout as date, but with mode 3, DATE_TIME.
                    DateField dfield = new DateField(parser.getAttribute(null, "label"), 3);
                    if ("true".equals(parser.getAttribute(null, "optional"))) {
                        ChoiceGroup optional = new BooleanChoiceGroup(parser.getAttribute(null, "label"), false);
                        this.errorForm.append(optional);
                        dfield.setLabel("");
                        if (parser.getAttribute(null, "value") != null) {
                            dfield.setDate(new Date(Long.parseLong(parser.getAttribute(null, "value"))));
                            optional.setSelectedIndex(0, true);
                        }
                    } else if (parser.getAttribute(null, "value") != null) {
                        dfield.setDate(new Date(Long.parseLong(parser.getAttribute(null, "value"))));
                    }
                    this.errorForm.append(dfield);
                } else if ("image".equals(parser.getName())) {
                    // Any failure while loading is swallowed, including a response that is not an
                    // ImageViewer, and the image item is then left out.
                    try {
                        Image image;
                        if (parser.getAttribute(null, "url") != null) {
                            // A remote image is resolved against baseLink and fetched through
                            // Browser.loadContent before buildForm continues; a file attribute
                            // instead names a resource under /img/.
                            Url targetUrl = new Url(this.baseLink, parser.getAttribute(null, "url"));
                            image = ((ImageViewer) Browser.loadContent(this.midlet, null, targetUrl, backup, false)).getImage();
                            ImageItem imgItem = new ImageItem(parser.getAttribute(null, "label"), image, 3, null);
                            imgItem.setLayout(ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER);
                            this.errorForm.append(imgItem);
                        } else if (parser.getAttribute(null, "file") != null) {
                            image = Image.createImage("/img/" + parser.getAttribute(null, "file"));
                            ImageItem imgItem = new ImageItem(parser.getAttribute(null, "label"), image, 3, null);
                            imgItem.setLayout(ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER);
                            this.errorForm.append(imgItem);
                        }
                    } catch (Exception e) {
                    }
                } else if ("checkbox".equals(parser.getName())) {
                    // A one-entry multiple-choice group (type 2) stands for a checkbox. Its entry
                    // text is the label, and submit sends it as label=true or label=false. Fit
                    // policy 1 wraps long labels.
                    ChoiceGroup grp = new ChoiceGroup(null, 2, new String[]{parser.getAttribute(null, "label")}, null);
                    grp.setFitPolicy(1);
                    if (parser.getAttribute(null, "value") != null) {
                        // Any value other than the exact string true leaves the box unchecked.
                        grp.setSelectedFlags(new boolean[]{parser.getAttribute(null, "value").equals("true")});
                    }
                    this.errorForm.append(grp);
                } else if ("select".equals(parser.getName())) {
                    // Options are read here in an inner loop up to the closing select, so the
                    // outer loop never sees the item tags. Each item with selected="true" is
                    // selected as it is appended.
                    ValueChoiceGroup group = new ValueChoiceGroup(parser.getAttribute(null, "label"));
                    this.errorForm.append(group);
                    int nextEvent = parser.next();
                    while (!"select".equals(parser.getName())) {
                        if (nextEvent == 2 && "item".equals(parser.getName())) {
                            group.appendValue(parser.getAttribute(null, "label"), parser.getAttribute(null, "value"));
                            if ("true".equals(parser.getAttribute(null, "selected"))) {
                                group.setSelectedIndex(group.size() - 1, true);
                            }
                        }
                        nextEvent = parser.next();
                    }
                } else if ("submit".equals(parser.getName())) {
                    // The command keeps its URL and status for commandAction; Command.OK marks it
                    // as the submit.
                    this.errorForm.addCommand(new SubmitCommand(parser.getAttribute(null, "label"), Command.OK, commandIndex--, parser.getAttribute(null, "url"), parser.getAttribute(null, "status")));
                } else if ("a".equals(parser.getName())) {
                    // A type of cancel makes the link a CANCEL command, which commandAction passes
                    // to Browser.navigate as a true last argument; other links are ITEM commands.
                    int type = "cancel".equals(parser.getAttribute(null, "type")) ? Command.CANCEL : Command.ITEM;
                    this.errorForm.addCommand(new LinkCommand(parser.getAttribute(null, "label"), type, commandIndex--, parser.getAttribute(null, "url")));
                } else if ("post".equals(parser.getName())) {
                    this.errorForm.addCommand(new PostCommand(parser.getAttribute(null, "label"), Command.ITEM, commandIndex--, parser.getAttribute(null, "url"), parser.getAttribute(null, "post"), parser.getAttribute(null, "confirm")));
                }
                // This is checked for every start tag, so the m attribute marks the element's
                // label as required whatever its kind. Only text fields are enforced at submit.
                if ("true".equals(parser.getAttribute(null, "m"))) {
                    this.requiredLabels.addElement(parser.getAttribute(null, "label"));
                }
            }
        }
    }

    /**
     * Records the time of every edit in lastActivity.
     */
    public final void itemStateChanged(Item item) {
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Returns null until buildForm has run.
     */
    public final Displayable getDisplayable() {
        return this.errorForm;
    }

    /**
     * Dispatches on the command's class first, then on the screen's shared commands by identity.
     */
    public final void commandAction(Command c, Displayable arg1) {
        int i;
        if (c instanceof PostCommand) {
            PostCommand postCommand = (PostCommand) c;
            // A post command without url does nothing. The second URL is the post attribute
            // resolved against baseLink, or baseLink itself when that attribute is absent. With a
            // confirm text, the post waits for the user's answer on an InfoForm handled by
            // ConfirmCommandListener.
            if (postCommand.url != null) {
                Url postUrl = postCommand.postData != null ? new Url(this.baseLink, postCommand.postData) : this.baseLink;
                if (postCommand.confirm != null) {
                    InfoForm infoForm = new InfoForm(this.midlet, postCommand.confirm);
                    infoForm.setCommandListener(new ConfirmCommandListener(postUrl, postCommand.url, this.midlet, this.errorForm, this.baseLink));
                    Display.getDisplay(this.midlet).setCurrent(infoForm);
                } else {
                    Browser.post(this.midlet, this.baseLink, postUrl, postCommand.url);
                }
            }
        } else if (c instanceof SubmitCommand) {
            // Items are walked in display order to build label=value pairs joined by &. For
            // example, a text field Name holding Bob and a checked checkbox Active give
            // Name=Bob&Active=true.
            StringBuffer buffer = new StringBuffer();
            i = 0;
            while (i < this.errorForm.size()) {
                Item item = this.errorForm.get(i);
                ChoiceGroup grp;
                if (item instanceof TextField) {
                    TextField field = (TextField) item;
                    // A required text field that is empty, or holds only spaces, stops the whole
                    // submit with an error alert that returns to the form; nothing is posted.
                    if (this.requiredLabels.contains(item.getLabel()) && field.getString().trim().length() == 0) {
                        Display.getDisplay(this.midlet).setCurrent(new Alert(LocalizedMessages.getMessage(LocalizedMessages.requiredFieldError, field.getLabel()), null, null, AlertType.ERROR), this.errorForm);
                        return;
                    }
                    if (buffer.length() > 0) {
                        buffer.append("&");
                    }
                    buffer.append(Url.encode(field.getLabel())).append("=").append(Url.encode(field.getString()));
                } else if (item instanceof BooleanChoiceGroup) {
                    grp = (ChoiceGroup) item;
                    // When the optional date's box is ticked, the DateField at i + 1 is sent as
                    // label=milliseconds and skipped by the extra increment. An unticked box
                    // leaves the DateField to the next pass, where no branch matches it;
                    // DateFields of non-optional dates likewise match no branch.
                    if (grp.isSelected(0)) {
                        DateField dfield = (DateField) this.errorForm.get(i + 1);
                        if (dfield.getDate() != null) {
                            if (buffer.length() > 0) {
                                buffer.append("&");
                            }
                            buffer.append(Url.encode(grp.getString(0))).append("=").append(dfield.getDate().getTime());
                        }
                        i++;
                    }
                } else if (item instanceof ValueChoiceGroup) {
                    ValueChoiceGroup grp2 = (ValueChoiceGroup) item;
                    if (buffer.length() > 0) {
                        buffer.append("&");
                    }
                    // Sends the value attribute of the chosen option rather than its display text.
                    buffer.append(Url.encode(grp2.getLabel())).append("=").append(Url.encode(grp2.getSelectedValue()));
                } else if (item instanceof ChoiceGroup) {
                    grp = (ChoiceGroup) item;
                    if (buffer.length() > 0) {
                        buffer.append("&");
                    }
                    buffer.append(Url.encode(grp.getString(0))).append("=").append(grp.isSelected(0));
                }
                i++;
            }
            SubmitCommand sCommand = (SubmitCommand) c;
            // Posts to the submit's url resolved against baseLink, or to baseLink when none is
            // given, and passes the status attribute along.
            Url targetUrl = sCommand.url != null ? new Url(this.baseLink, sCommand.url) : this.baseLink;
            Browser.post(this.midlet, this.baseLink, targetUrl, buffer.toString(), sCommand.status);
        } else if (c instanceof LinkCommand) {
            Url linkUrl = new Url(this.baseLink, ((LinkCommand) c).url);
            i = c.getCommandType();
            // The last argument is true for BACK, CANCEL or EXIT commands; the links built here
            // are only CANCEL or ITEM.
            Browser.navigate(this.midlet, this.baseLink, linkUrl, true, i == Command.BACK | i == Command.CANCEL | i == Command.EXIT);
        } else if (c == this.backCommand) {
            // Reopens this screen's own link, with parentLink as its parent.
            Browser.navigate(this.midlet, this.parentLink, this.baseLink, false);
        } else if (c == this.menuCommand) {
            this.midlet.showHome();
        } else if (c == this.exitCommand) {
            // The exit command opens the settings screen rather than leaving the application.
            this.midlet.showSettings();
        }
    }
}
