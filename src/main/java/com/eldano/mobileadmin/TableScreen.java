/*
 * Screen that turns a table element from the server into a TableCanvas and reacts to its commands.
 * load reads the attributes, rows, cells, links and post actions, keeping one link per row in
 * rowLinks. commandAction follows links, posts, or goes back, home or to settings. When the server
 * marks more rows, loadMore starts a LoadMoreTask thread, and fetchMore appends the next page's
 * rows and links, guarded by loadingMore.
 */
package com.eldano.mobileadmin;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import commands.PostCommand;
import commands.UrlCommand;
import cache.AdminCache;
import admin.Url;
import app.locale.LocalizedMessages;
import ui.CellListener;
import ui.TableCanvas;
import com.eldano.mobileadmin.XmlParser;

public class TableScreen extends BaseScreen implements CommandListener, CellListener {
    TableCanvas table;
    private Command moreCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.MORE), Command.SCREEN, 7);
    String moreUrl = null;
    int moreSize = 0;
    boolean loadingMore = false;
    /**
     * One entry per parsed row, in row order and possibly null, indexed by the table's selected
     * row.
     */
    Vector rowLinks = new Vector();

    public TableScreen(MobileAdminMidlet midlet, Url parentLink, Url baseLink, boolean showRefresh) {
        super(midlet, parentLink, baseLink, showRefresh);
    }

    public final void load(XmlParser xp) {
        // rows and columns are required; parseInt throws if either is missing or not a number.
        int rows = Integer.parseInt(xp.getAttribute(null, "rows"));
        int columns = Integer.parseInt(xp.getAttribute(null, "columns"));
        String strWidth = xp.getAttribute(null, "widths");
        int[] widths = new int[0];
        if (strWidth != null) {
            Vector widthCols = new Vector();
            // Splits the comma list into ints; for example, "30,50,20" gives {30, 50, 20}. Without
            // a widths attribute the array stays empty.
            while (true) {
                int idx = strWidth.indexOf(',');
                if (idx < 0) {
                    idx = strWidth.length();
                }
                String colWidth = strWidth.substring(0, idx);
                widthCols.addElement(new Integer(Integer.parseInt(colWidth)));
                if (strWidth.indexOf(',') < 0) {
                    break;
                }
                strWidth = strWidth.substring(idx + 1);
            }
            widths = new int[widthCols.size()];
            for (int i = 0; i < widthCols.size(); i++) {
                widths[i] = ((Integer)widthCols.elementAt(i)).intValue();
            }
        }
        // rowSelect and select must be present, since equals is called on their values.
        table = new TableCanvas(super.midlet, xp.getAttribute(null, "title"),
                     rows, columns, widths, xp.getAttribute(null, "rowSelect").equals("true"), xp.getAttribute(null, "select").equals("true"));
        table.setCommandListener(this);
        table.setListener(this);
        moreUrl = xp.getAttribute(null, "more");
        if (moreUrl != null) {
            table.addCommand(moreCommand);
            moreSize = Integer.parseInt(xp.getAttribute(null, "moresize"));
            table.setFooter(moreSize);
        }
        // With a session open, the menu is offered, plus back when showRefresh is set; without a
        // session, exit leads to the settings.
        if (Browser.sessionId != null) {
            table.addCommand(super.menuCommand);
            if (super.showRefresh) {
                table.addCommand(super.backCommand);
            }
        } else {
            table.addCommand(super.exitCommand);
        }
        int currentRow = -1;
        int currentColumn = -1;
        boolean headerRow = false;
        // Each link or post command takes the next lower priority value: 100, 99, 98 and so on, in
        // document order.
        int priority = 100;
        int eventType = xp.next();
        // Consumes events up to the one named table, which ends this element.
        while (!"table".equals(xp.getName())) {
            // 2: start tag
            if (eventType == 2) {
                if ("tr".equals(xp.getName())) {
                    currentRow++;
                    currentColumn = -1;
                    // Adds the row's url, or null if it has none, so rowLinks stays aligned with
                    // row numbers.
                    rowLinks.addElement(xp.getAttribute(null, "url"));
                } else if ("td".equals(xp.getName())) {
                    currentColumn++;
                    headerRow = false;
                } else if ("th".equals(xp.getName())) {
                    currentColumn++;
                    headerRow = true;
                } else if ("a".equals(xp.getName())) {
                    String type = xp.getAttribute(null, "type");
                    // Only type cancel gives a CANCEL command; any other type, or none, gives
                    // SCREEN.
                    int cmdType = "cancel".equals(type) ? Command.CANCEL : Command.SCREEN;
                    table.addCommand(new UrlCommand(xp.getAttribute(null, "label"), cmdType, priority--, xp.getAttribute(null, "url")));
                } else if ("post".equals(xp.getName())) {
                    // The element's url attribute is passed as the fourth argument, stored in
                    // postData, and its post attribute as the fifth, stored in url.
                    table.addCommand(new PostCommand(xp.getAttribute(null, "label"), 
                             Command.SCREEN, priority--, xp.getAttribute(null, "url"), xp.getAttribute(null, "post"),
                             xp.getAttribute(null, "confirm")));
                }
            // 4: text
            } else if (eventType == 4) {
                table.setCell(currentRow, currentColumn, xp.getText(), headerRow);
            }
            eventType = xp.next();
        }
    }

    /**
     * Replaces BaseScreen.show: the table is shown and no session watcher thread is started.
     */
    public final void show() {
        Display.getDisplay(super.midlet).setCurrent(table);
    }
    
    public final Displayable getDisplayable() {
        return table;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == moreCommand) {
            loadMore();
        } else if (c instanceof UrlCommand) {
            Url nextLink = new Url(super.baseLink, ((UrlCommand)c).url);
            // The last argument is true when the command type is CANCEL, BACK or EXIT.
            Browser.navigate(super.midlet, super.baseLink, nextLink, true, (
                    c.getCommandType() == Command.CANCEL) | (c.getCommandType() == Command.BACK) | (c.getCommandType() == Command.EXIT)
                    );
        } else if (c instanceof PostCommand) {
            PostCommand pc = (PostCommand)c;
            if (pc.url != null) {
                Url link = null;
                // Target order: the command's postData resolved against the base link, else the
                // selected row's link, else the base link itself.
                if (pc.postData != null) {
                    link = new Url(super.baseLink, pc.postData);
                } else if (table.getRow() >= 0 && rowLinks.size() > table.getRow() && rowLinks.elementAt(table.getRow()) != null) {
                    String strLink = (String)rowLinks.elementAt(table.getRow());
                    link = new Url(super.baseLink, strLink);
                } else {
                    link = super.baseLink;
                }
                if (pc.confirm != null) {
                    // With confirm text, the post waits for the user to answer the InfoForm;
                    // ConfirmCommandListener receives the link, the target and the table.
                    InfoForm msgScreen = new InfoForm(super.midlet, pc.confirm);
                    msgScreen.setCommandListener(new ConfirmCommandListener(link, pc.url, super.midlet, table, super.baseLink));
                    Display.getDisplay(super.midlet).setCurrent(msgScreen);
                } else {
                    Browser.post(super.midlet, super.baseLink, link, pc.url);
                }
            }
        } else if (c == super.backCommand) {
            // Goes to the parent link with false, where link commands pass true.
            Browser.navigate(super.midlet, super.parentLink, super.baseLink, false);
        } else if (c == super.menuCommand) {
            super.midlet.showHome();
        } else if (c == super.exitCommand) {
            super.midlet.showSettings();
        } else if (c == TableCanvas.selectCommand && table.getRow() >= 0) {
            Url nextLink = new Url(super.baseLink, (String)rowLinks.elementAt(table.getRow()));
            Browser.navigate(super.midlet, super.baseLink, nextLink, true);
        }
    }

    public final void onCellSelected(Object source, int index) {
        // fetch the next page when the selection nears the end of the table
        if (moreUrl != null && index >= table.getRowCount() - 15) {
            loadMore();
        }
        super.lastActivity = System.currentTimeMillis();
    }

    public final void loadMore() {
        // The flag stops repeated triggers, such as each selection near the end, from starting
        // more than one fetch thread at a time.
        if (!loadingMore) {
            loadingMore = true;
            LoadMoreTask loadMoreTask = new LoadMoreTask(this); 
            Thread t = new Thread(loadMoreTask);
            t.start();
        }
    }

    private void fetchMore() {
        loadingMore = true;
        try {
            Url url = new Url(super.baseLink, moreUrl);
            // Loads the next page as a separate screen; if it is a table its rows are merged here,
            // otherwise that screen is shown instead.
            BaseScreen next = Browser.loadContent(super.midlet, super.baseLink, url, true, false);
            if (next instanceof TableScreen) {
                AdminCache.addReference(super.baseLink, url);
                TableScreen tableScreen = (TableScreen)next;
                // The more command is removed first and added back only if the new page has more
                // rows.
                table.removeCommand(moreCommand);
                for (int i = 0; i < tableScreen.rowLinks.size(); i++) {
                    rowLinks.addElement(tableScreen.rowLinks.elementAt(i));
                }
                table.appendRows(tableScreen.table);
                if (tableScreen.moreUrl != null) {
                    table.addCommand(moreCommand);
                    table.setFooter(tableScreen.moreSize);
                    moreUrl = tableScreen.moreUrl;
                } else {
                    moreUrl = null;
                    table.setFooter(0);
                }
            } else {
                next.show();
            }
        } catch (Exception e) {}
        loadingMore = false;
    }

    static final void runFetchMore(TableScreen tableScreen) {
        tableScreen.fetchMore();
    }
}
