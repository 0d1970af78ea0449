/*
 * Renders a list or iconlist element as an implicit MIDP List whose rows map by index to the
 * parallel urls and values vectors. load builds the rows and commands from the parser, and
 * commandAction dispatches open, link, post, submit and context commands through Browser. Paging
 * works through a trailing more row: a cached next page is merged during load, and later pages are
 * fetched on a background TaskRunner thread guarded by the loading flag. The selected index is
 * stored per page url in the ListSelections store, so a refresh can restore it.
 */
package com.eldano.mobileadmin;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import commands.ContextCommand;
import commands.LinkCommand;
import commands.PostCommand;
import commands.SubmitCommand;
import cache.AdminCache;
import cache.CacheStore;
import ui.CellListener;
import admin.Url;
import app.locale.LocalizedMessages;

/**
 * List page
 */
public class ListPage extends BaseScreen implements
		javax.microedition.lcdui.CommandListener, CellListener {
	/**
	 * Index i holds the url of row i; the more row has no entry, so its index equals urls.size().
	 */
	Vector urls = null;
	/**
	 * Uses the same indexing as urls; a null value makes submit send the row label instead.
	 */
	Vector values = null;
	List list = null;
	private Command openCommand = new Command("Open", Command.ITEM, 1);
	private Command moreCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.MORE), Command.SCREEN,
			101);

	private boolean append;
	String moreUrl = null;
	int moreSize = 0;
	/**
	 * startFetch starts a thread only while this is false; fetchMoreNow clears it when it
	 * finishes, even after an exception.
	 */
	boolean loading = false;
	private String title = null;
	/**
	 * False only when the select attribute is exactly "false"; the open command is then left out
	 * and selecting a row does nothing.
	 */
	private boolean selectable = true;

	public ListPage(MobileAdminMidlet midlet, Url parentLink,
			Url url, boolean showRefresh, boolean append) {
		super(midlet, parentLink, url, showRefresh);
		this.append = append;
	}

	public void load(XmlParser parser, boolean refresh) {
		urls = new Vector();
		values = new Vector();

		if (parser.getAttribute(null, "img") != null) {
			try {
				Image.createImage("/img/"
						+ parser.getAttribute(null, "img"));
			} catch (Exception e) {
			}
		}
		selectable = !"false".equals(parser.getAttribute(null, "select"));
		title = parser.getAttribute(null, "title");
		list = new List(title, List.IMPLICIT);
		if (selectable)
			list.addCommand(openCommand);

		// The more attribute holds the next-page url; moresize must then parse as an integer, or
		// parseInt throws out of load.
		moreUrl = parser.getAttribute(null, "more");
		if (moreUrl != null) {
			list.addCommand(moreCommand);
			moreSize = Integer.parseInt(parser.getAttribute(null,
					"moresize"));
		}

		// With a session the page offers menu, plus back when showRefresh is set; without one it
		// offers only exit, which opens the settings.
		if (Browser.sessionId != null) {
			list.addCommand(menuCommand);
			if (showRefresh)
				list.addCommand(backCommand);
		} else {
			list.addCommand(exitCommand);
		}
		list.setCommandListener(this);

		boolean iconlist = "iconlist".equals(parser.getName());
		Image img = null;
		int event = parser.next();
		// Commands from child elements get priorities that start at 100 and drop by one per
		// command, in document order.
		int commid = 100;
		// Consumes events until the parser reaches a list or iconlist name again, which ends this
		// element.
		while (!"list".equals(parser.getName())
				&& !"iconlist".equals(parser.getName())) {
			// start tag
			if (event == 2) {
				if ("item".equals(parser.getName())) {
					try {
						img = null;
						// Iconlist items take their icon from imgs and plain items from img; a
						// missing or unloadable image leaves the row without one.
						if (iconlist) {
							if (parser.getAttribute(null, "imgs") != null) {
								img = Image
										.createImage("/img/"
												+ parser.getAttribute(null,
														"imgs"));
							}
						} else {
							if (parser.getAttribute(null, "img") != null) {
								img = Image.createImage("/img/"
										+ parser.getAttribute(null, "img"));
							}
						}
					} catch (Exception e) {
					}

					// The row and both vectors grow together, so one index stays valid across all
					// three.
					list.append(parser.getAttribute(null, "label"), img);

					urls.addElement(parser.getAttribute(null, "url"));
					values.addElement(parser.getAttribute(null, "value"));
				} else if ("a".equals(parser.getName())) {
					// A link whose type is cancel gets the CANCEL type, which commandAction passes
					// to Browser.navigate as a true last argument.
					list.addCommand(new LinkCommand(parser.getAttribute(null,
							"label"), ("cancel".equals(parser
							.getAttribute(null, "type"))) ? Command.CANCEL
							: Command.ITEM, commid--, parser.getAttribute(
							null, "url")));
				} else if ("post".equals(parser.getName())) {
					// Type delete maps to STOP; the post data and confirm text travel with the
					// command for commandAction to use.
					list.addCommand(new PostCommand(parser.getAttribute(null,
							"label"), ("delete".equals(parser.getAttribute(
							null, "type"))) ? Command.STOP : Command.ITEM,
							commid--, parser.getAttribute(null, "url"), parser
									.getAttribute(null, "post"), parser
									.getAttribute(null, "confirm")));
				} else if ("submit".equals(parser.getName())) {
					list.addCommand(new SubmitCommand(parser.getAttribute(null,
							"label"), Command.OK, commid--, parser.getAttribute(
							null, "url"), parser
							.getAttribute(null, "status")));
				} else if ("context".equals(parser.getName())) {
					list.addCommand(new ContextCommand(parser.getAttribute(null,
							"label"), Command.ITEM, commid--, parser.getAttribute(
							null, "url_params")));
				}
			}

			event = parser.next();
		}

		// The more row is appended after the items. If Browser.loadCached returns a ListPage for
		// the next url, its rows are merged at once; any failure leaves only the row.
		if (moreUrl != null) {
			list.append(LocalizedMessages
					.getMessage(LocalizedMessages.MORE_ROW), null);

			try {
				BaseScreen table = Browser.loadCached(midlet, parentLink,
						new Url(baseLink, moreUrl), false);
				if (table instanceof ListPage) {
					mergePage((ListPage) table);
				}
			} catch (Exception e) {
			}
		}

		// On refresh the saved index is applied after all rows exist, including merged ones.
		if (refresh) {
			restoreSelection();
		}
	}

	/**
	 * Selecting a cell within 15 rows of the end starts a fetch when a next page exists; with 40
	 * rows, cell 25 or later triggers it. Each call also refreshes lastActivity.
	 */
	public void onCellSelected(Object grid, int cellId) {
		if (moreUrl != null && cellId >= list.size() - 15) {
			startFetch();
		}
		lastActivity = System.currentTimeMillis();
	}

	public Displayable getDisplayable() {
		return list;
	}

	// Selection is stored as a two-byte big-endian index keyed by the page url
	public void restoreSelection() {
		try {
			// Reading and decoding both sit inside the try, so a missing store, a missing record
			// or a short array leaves the current selection unchanged.
			CacheStore store = CacheStore.open("ListSelections", true);
			byte[] data = store.read(baseLink.toString());
			store.close();
			if (data != null) {
				int selection = 0;
				// Example: the bytes 0x00 0x05 restore row 5.
				selection |= (data[0] << 8) & 0xff00;
				selection |= (data[1] & 0xff);
				list.setSelectedIndex(selection, true);
			}
		} catch (Exception e) {
		}
	}

	public void saveSelection() {
		try {
			CacheStore store = CacheStore.open("ListSelections", true);
			int selectedIndex = list.getSelectedIndex();

			byte[] data = new byte[2];
			// Only the low 16 bits of the index are kept, matching the two bytes restoreSelection
			// reads.
			data[0] = (byte) ((selectedIndex >>> 8) & 0xff);
			data[1] = (byte) ((selectedIndex >>> 0) & 0xff);
			store.write(baseLink.toString(), data);
			store.close();
		} catch (Exception e) {
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Each command first stores the current selection, so a later refresh of this url returns
		// to the same row.
		saveSelection();
		if (c == moreCommand) {
			startFetch();
		} else if (c instanceof LinkCommand) {
			Url url = new Url(baseLink, ((LinkCommand) c).url);

			// The last flag is true for the BACK, CANCEL and EXIT link types; | on booleans
			// evaluates all three comparisons.
			Browser.navigate(midlet, baseLink, url, true,
					c.getCommandType() == Command.BACK
							| c.getCommandType() == Command.CANCEL
							| c.getCommandType() == Command.EXIT);
		} else if (c instanceof PostCommand) {
			PostCommand p = (PostCommand) c;
			if (p.url != null) {
				Url ref = null;
				// Post target order: explicit post data, else this page when the list is empty or
				// the "more" row is selected, else the selected row's url.
				if (p.postData != null) {
					ref = new Url(baseLink, p.postData);
				} else {
					if (list.size() == 0 || list.getSelectedIndex() == urls.size()) {
						ref = baseLink;
					} else {
						ref = new Url(baseLink,
								(String) urls.elementAt(list.getSelectedIndex()));
					}
				}
				// The confirm text is formatted with the selected row's label, empty for an empty
				// list; the listener returns to this list on either answer.
				if (p.confirm != null) {
					InfoForm info = new InfoForm(
							midlet,
							LocalizedMessages.formatMessage(p.confirm, list.size() == 0 ? ""
									: list.getString(list.getSelectedIndex())));
					info.setCommandListener(new ConfirmCommandListener(ref,
							p.url, midlet, list, baseLink));
					Display.getDisplay(midlet).setCurrent(info);
				} else {
					Browser.post(midlet, baseLink, ref, p.url);
				}
			}
		} else if (c instanceof SubmitCommand) {
			// The posted body is title=value. For example, title Status and row value on give
			// Status=on; a null row value falls back to the row label.
			StringBuffer data = new StringBuffer();
			data.append(title);
			data.append("=");
			if (list.getSelectedIndex() < 0 || list.getSelectedIndex() >= values.size()) {
				// an empty list and the "more" row send no value
			} else if (((String) values.elementAt(list.getSelectedIndex()))
					 != null) {
				data
						.append(((String) values.elementAt(list
								.getSelectedIndex())));
			} else {
				data.append(list.getString(list.getSelectedIndex()));
			}
			SubmitCommand p = (SubmitCommand) c;
			Url ref = null;
			// Without a url the submit goes to this page's own link; p.status is passed on to
			// Browser.post.
			if (p.url != null) {
				ref = new Url(baseLink, p.url);
			} else {
				ref = baseLink;
			}
			
			Browser.post(midlet, baseLink, ref, data.toString(), p.status);
		} else if (c instanceof ContextCommand){
			// Context commands need an item row. Their parameters are appended with & when the row
			// url already has a query and with ? otherwise, so item?a=1 plus b=2 becomes
			// item?a=1&b=2.
			if (list.getSelectedIndex() >= 0 && list.getSelectedIndex() < urls.size()){
				Url url = new Url(baseLink, (String) urls.elementAt(list.getSelectedIndex()));
				if (url.getQuery() != null){
					url = new Url(url.toString() + "&" + ((ContextCommand) c).url);
				} else {
					url = new Url(url.toString() + "?" + ((ContextCommand) c).url);
				}
				Browser.navigate(midlet, baseLink, url, true);
			}
		} else if (c == List.SELECT_COMMAND || c == openCommand) {
			if (selectable && list.getSelectedIndex() >= 0) {
				// The "more" entry is the same string instance as the message
				if (list.getString(list.getSelectedIndex()) == LocalizedMessages
						.getMessage(LocalizedMessages.MORE_ROW))
					startFetch();
				else {
					// The index is below urls.size() here, because the only extra row, the more
					// row, was handled above.
					Url url = new Url(baseLink, (String) urls.elementAt(list.getSelectedIndex()));
					Browser.navigate(midlet, baseLink, url, true);
				}
			}
		} else if (c == backCommand) {			
			Browser.navigate(midlet, parentLink, baseLink, false);
		} else if (c == exitCommand) {
			midlet.showSettings();
		} else if (c == menuCommand){
			midlet.showHome();
		} 
	}

	/**
	 * The flag is set before the thread starts, so repeated triggers during a fetch start no
	 * second thread.
	 */
	private void startFetch() {
		if (loading == false) {
			loading = true;
			TaskRunner runner = new TaskRunner(this);
			new Thread(runner).start();
		}
	}
	
	/**
	 * Loads the next page and, when it is a list, records it in AdminCache as a reference of this
	 * page and merges its rows. Any other page is shown instead. Exceptions are swallowed, and
	 * loading is reset in every case.
	 */
	private void fetchMoreNow() {
		loading = true;
		try {
			Url refUrl = new Url(baseLink, moreUrl);
			BaseScreen table = Browser.loadContent(midlet, baseLink,
					refUrl, true, false);
			if (table instanceof ListPage) {
				AdminCache.addReference(baseLink, refUrl);
				mergePage((ListPage) table);
			} else {
				table.show();
			}
		} catch (Exception e) {
		}

		loading = false;
	}
	
	/**
	 * Drops the more command and the trailing more row, appends list2's rows with their urls and
	 * values, and re-adds both only when list2 has its own next page, taking over its moreUrl.
	 */
	private void mergePage(ListPage list2) {
		list.removeCommand(moreCommand);
		if (list.getString(list.size() - 1) == LocalizedMessages
				.getMessage(LocalizedMessages.MORE_ROW)) {
			list.delete(list.size() - 1);
		}

		// The loop is bounded by list2.urls, so list2's own more row, which has no url, is not
		// copied.
		for (int i = 0; i < list2.urls.size(); i++) {
			list.append(list2.list.getString(i), list2.list.getImage(i));
			urls.addElement(list2.urls.elementAt(i));
			values.addElement(list2.values.elementAt(i));
		}
		if (list2.moreUrl != null) {
			list.addCommand(moreCommand);
			moreUrl = list2.moreUrl;
			list.append(LocalizedMessages
					.getMessage(LocalizedMessages.MORE_ROW), null);
		} else {
			moreUrl = null;
		}
	}

	/**
	 * Lets other classes in the package run a fetch directly on the calling thread.
	 */
	static final void fetchMoreOf(ListPage listPage) {
		listPage.fetchMoreNow();
	}
}
