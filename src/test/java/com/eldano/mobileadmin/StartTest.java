/*
 * Checks that saving a server's settings loads and shows the first page the server lists.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AdminServerStub;

@RunWith(InEmulator.class)
public class StartTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public StartTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void savingTheServerShowsItsFirstPage() {
        // connect returns the first screen shown; "Hosts" is the first item that Servers.cs lists.
        List first = (List) App.connect(stub);
        assertEquals("Hosts", first.getString(0));
        // The first request is the plain GET of the server page, with no query.
        assertEquals("GET /mobileadmin/Servers.cs", stub.requests.get(0).toString());
    }
}
