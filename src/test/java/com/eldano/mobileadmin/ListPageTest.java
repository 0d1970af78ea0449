/*
 * These tests open the stub's Hosts and Tools lists and check their rows, which rows and commands
 * exist, where Open, select, context, post and submit commands go, and how More fetches further
 * pages and merges them into the same List. Row indexes are 0-based, and a "more..." row follows
 * the rows loaded so far while there are further pages.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AdminServerStub;

/** List and icon-list pages: rows, their commands, paging with More, the kept selection. */
@RunWith(InEmulator.class)
public class ListPageTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public ListPageTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    /**
     * Selects a row first, because the row commands act on the current selection.
     */
    private List hosts(int selected) {
        App.connect(stub);
        App.open("Hosts");
        List hosts = (List) App.await("Hosts");
        hosts.setSelectedIndex(selected, true);
        return hosts;
    }

    @Test
    public void rowsShowAndOpenOrSelectOpensTheRowsUrl() {
        List hosts = hosts(1);
        // 21 rows: 20 hosts plus the "more..." row at index 20.
        assertEquals(21, hosts.size());
        assertEquals("host1", hosts.getString(0));
        assertEquals("more...", hosts.getString(20));
        App.press("Open");
        App.await("host2");
        App.midlet().loadServerPage();
        App.await("Admin Server");
        App.open("Hosts");
        App.await("Hosts");
        // App.open selects a row by its text, which opens that row's URL just as the Open command
        // does.
        App.open("host3");
        assertEquals("host3 is up", ((TextBox) App.await("host3")).getString());
    }

    @Test
    public void anIconListWithoutSelectHasNoOpenAndItsCancelLinkGoesBackToTheSelectedRow() {
        App.connect(stub);
        App.open("Tools");
        List tools = (List) App.await("Tools");
        assertEquals("Network", tools.getString(1));
        // An icon list without select gets no Open command.
        assertNull(App.command(tools, "Open"));
        App.open("Disks");
        // Opening Disks is expected to do nothing, so after 300 ms the Tools list is still shown.
        App.sleep(300);
        assertEquals(tools, App.current());
        App.press("Back");
        List home = (List) App.await("Admin Server");
        // Back returns home with the Tools row (index 1) still selected, while Home resets the
        // selection to 0.
        assertEquals(1, home.getSelectedIndex());
        App.open("Hosts");
        App.await("Hosts");
        App.press("Home");
        assertEquals(0, ((List) App.await("Admin Server")).getSelectedIndex());
    }

    @Test
    public void aPostWithoutConfirmGoesToTheSelectedRowAtOnce() {
        hosts(2);
        App.press("Ping");
        App.await("Received by host.cs");
        // Selecting index 2 (host3) puts id=3 from that row's URL into the post.
        assertEquals("POST /mobileadmin/host.cs?id=3", App.last(stub).toString());
        assertEquals("action=ping", App.last(stub).body);
    }

    @Test
    public void aPostWithConfirmAsksWithTheRowsLabelAndOnlyOkPosts() {
        hosts(3);
        App.press("Reboot");
        Form confirm = (Form) App.await("Info");
        assertEquals("Reboot host4?", ((StringItem) confirm.get(0)).getLabel());
        App.press("Back");
        App.await("Hosts");
        App.press("Reboot");
        App.await("Info");
        App.press("OK");
        App.await("Received by reboot.cs");
        assertEquals("POST /mobileadmin/reboot.cs", App.last(stub).toString());
        assertEquals("action=reboot", App.last(stub).body);
        // Three requests in all: Servers.cs, hosts.cs and reboot.cs. Back on the confirmation sent
        // nothing.
        assertEquals(3, stub.requests.size());
    }

    @Test
    public void submitSendsTheTitleWithTheRowsValue() {
        hosts(0);
        App.press("Pick");
        App.await("Received by pick.cs");
        assertEquals("Picking...", App.splashText(Browser.getSplash()));
        // The list title is the name, and the selected row's value (h1, shown as host1) is the
        // value.
        assertEquals("Hosts=h1", App.last(stub).body);
    }

    @Test
    public void onTheMoreRowOrAnEmptyListPostSubmitAndContextHaveNoRowToUse() {
        List hosts = hosts(20);
        // With the "more..." row selected, Details has no row, so the screen stays put.
        App.press("Details");
        assertEquals(hosts, App.current());
        App.press("Pick");
        App.await("Received by pick.cs");
        assertEquals("Hosts=", App.last(stub).body);
        Browser.navigate(App.midlet(), null, App.url(stub, "hosts.cs"), true);
        ((List) App.await("Hosts")).setSelectedIndex(20, true);
        // On the "more..." row, Ping has no row URL and posts to the list's own hosts.cs.
        App.press("Ping");
        App.await("Received by hosts.cs");
        // from=51 is past the last page, so the list comes back empty.
        Browser.navigate(App.midlet(), null, App.url(stub, "hosts.cs?from=51"), true);
        assertEquals(0, ((List) App.await("Hosts")).size());
        App.press("Reboot");
        // With no row, the confirmation's row label is empty, hence "Reboot ?".
        assertEquals("Reboot ?", ((StringItem) ((Form) App.await("Info")).get(0)).getLabel());
        App.press("Back");
        App.await("Hosts");
        App.press("Pick");
        App.await("Received by pick.cs");
        assertEquals("Hosts=", App.last(stub).body);
    }

    @Test
    public void aContextCommandOpensTheRowsUrlWithItsParameters() {
        hosts(1);
        App.press("Details");
        assertEquals("host2 view details is up", ((TextBox) App.await("host2")).getString());
        // The context command adds its own parameter after the row URL's query.
        assertEquals("GET /mobileadmin/host.cs?id=2&view=details", App.last(stub).toString());
    }

    @Test
    public void moreAndTheMoreRowFetchAndMergeTheNextPagesUntilTheLast() {
        List hosts = hosts(0);
        App.press("More");
        // Polls up to about 2 s until the second page is merged: 40 hosts plus the "more..." row
        // makes 41.
        for (int i = 0; i < 100 && hosts.size() < 41; i++) {
            App.sleep(20);
        }
        assertEquals("host40", hosts.getString(39));
        assertEquals("more...", hosts.getString(40));
        App.open("more...");
        // The last page brings the list to 50 rows with no "more..." row, and the More command is
        // removed.
        for (int i = 0; i < 100 && hosts.size() < 50; i++) {
            App.sleep(20);
        }
        assertEquals(50, hosts.size());
        assertEquals("host50", hosts.getString(49));
        assertNull(App.command(hosts, "More"));
        // rows, urls and values stay in step: host45 has no value, so submit sends its label
        hosts.setSelectedIndex(44, true);
        App.press("Pick");
        App.await("Received by pick.cs");
        assertEquals("Hosts=host45", App.last(stub).body);
        // After a reload, opening host44 shows that the merged rows still open their own URLs.
        Browser.navigate(App.midlet(), null, App.url(stub, "hosts.cs"), true);
        App.open("host44");
        App.await("host44");
    }

    @Test
    public void aCachedNextPageIsMergedWhileTheListLoads() {
        List hosts = hosts(0);
        App.press("More");
        for (int i = 0; i < 100 && hosts.size() < 41; i++) {
            App.sleep(20);
        }
        // The count is taken after More, so any further request would come from reopening Hosts.
        int requests = stub.requests.size();
        App.press("Home");
        App.await("Admin Server");
        App.open("Hosts");
        // Reopening gives 41 rows and the count is unchanged, so both the list and its cached next
        // page came from the cache.
        assertEquals(41, ((List) App.await("Hosts")).size());
        assertEquals(requests, stub.requests.size());
    }

}
