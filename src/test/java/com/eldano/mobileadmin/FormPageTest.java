/*
 * These tests open the stub's "Add user" form and check it item by item: each field's kind,
 * constraints and value, how Save encodes the body it posts, how a blank required field blocks
 * sending, and how the Purge post and the Leave link behave. Assertions use fixed item positions
 * (form.get(n)), so changing the order of the form's items means changing the indexes here.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AdminServerStub;

/** Form pages: every field kind, the submit's encoding, required fields, links and posts. */
@RunWith(InEmulator.class)
public class FormPageTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public FormPageTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    /**
     * Every test starts from the same freshly loaded form, so the values the stub supplies are the
     * starting point.
     */
    private Form form() {
        App.connect(stub);
        App.open("Add user");
        return (Form) App.await("Add user");
    }

    @Test
    public void everyFieldKindShowsWithItsLabelAndValue() {
        Form form = form();
        // Item 0 is a StringItem holding the required-field note, not an input.
        assertEquals("Name is required", ((StringItem) form.get(0)).getText());
        // Only the PASSWORD bit is masked and checked, so other modifier bits may be set alongside
        // it.
        assertEquals(TextField.PASSWORD, ((TextField) form.get(2)).getConstraints() & TextField.PASSWORD);
        assertEquals("42", App.field(form, "Age").getString());
        // Here the whole constraints value is compared, so the Age field must carry no modifier
        // bits at all.
        assertEquals(TextField.NUMERIC, App.field(form, "Age").getConstraints());
        assertEquals(TextField.EMAILADDR, App.field(form, "Email").getConstraints());
        assertEquals(TextField.PHONENUMBER, App.field(form, "Phone").getConstraints());
        assertEquals(TextField.URL, App.field(form, "Home page").getConstraints());
        assertEquals(86400000L, ((DateField) form.get(7)).getDate().getTime());
        assertEquals(DateField.DATE_TIME, ((DateField) form.get(8)).getInputMode());
        assertEquals(40, ((ImageItem) form.get(9)).getImage().getWidth());
        assertEquals("Logo", form.get(10).getLabel());
        assertEquals("Active", ((ChoiceGroup) form.get(11)).getString(0));
        assertTrue(((ChoiceGroup) form.get(11)).isSelected(0));
        assertEquals("Admin", ((ChoiceGroup) form.get(12)).getString(((ChoiceGroup) form.get(12)).getSelectedIndex()));
        assertEquals("Expires", ((ChoiceGroup) form.get(13)).getString(0));
        assertTrue(((ChoiceGroup) form.get(13)).isSelected(0));
        assertEquals(259200000L, ((DateField) form.get(14)).getDate().getTime());
        assertEquals("Review", ((ChoiceGroup) form.get(15)).getString(0));
        // Item 16 starts with no date, which the next test relies on when it sets one.
        assertNull(((DateField) form.get(16)).getDate());
    }

    @Test
    public void submitSendsEncodedLabelValuePairsInFormOrderWithItsStatus() {
        Form form = form();
        App.field(form, "Name").setString("Ann Lee");
        App.press("Save");
        App.await("Received by adduser.cs");
        assertEquals("Saving user...", App.splashText(Browser.getSplash()));
        // Pairs follow form order. Spaces become '+', and '@', ':' and '/' are percent-encoded.
        // The ticked checkbox is sent as true and the chosen role as "admin". Expires is sent as
        // its date in milliseconds. Items without input, such as the image and Logo, are left out,
        // and so are the unticked Review and its empty date.
        assertEquals("Name=Ann+Lee&Password=pw&Age=42&Email=a%40b.example&Phone=5551234&Home+page=http%3A%2F%2Fb.example%2F"
                + "&Active=true&Role=admin&Expires=259200000", App.last(stub).body);
    }

    @Test
    public void anUntickedDateIsLeftOutATickedOneSentAndAnUncheckedBoxSentAsFalse() {
        Form form = form();
        App.field(form, "Name").setString("x");
        ((ChoiceGroup) form.get(11)).setSelectedIndex(0, false);
        ((ChoiceGroup) form.get(12)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(13)).setSelectedIndex(0, false);
        ((ChoiceGroup) form.get(15)).setSelectedIndex(0, true);
        ((DateField) form.get(16)).setDate(new Date(345600000L));
        App.press("Save");
        App.await("Received by adduser.cs");
        // The message argument prints the actual body if the suffix check fails.
        assertTrue(App.last(stub).body, App.last(stub).body.endsWith("Home+page=http%3A%2F%2Fb.example%2F&Active=false&Role=Guest&Review=345600000"));
    }

    @Test
    public void aBlankRequiredFieldShowsTheAlertNamingItAndSendsNothing() {
        Form form = form();
        // A value of only spaces counts as blank.
        App.field(form, "Name").setString("  ");
        // The request count is taken before Save so the test can show that validation sent
        // nothing.
        int requests = stub.requests.size();
        App.press("Save");
        assertEquals("Name is required.", App.await(Alert.class).getTitle());
        App.dismiss();
        App.await("Add user");
        assertEquals(requests, stub.requests.size());
    }

    @Test
    public void aLinkLeavesAndAPostAsksFirst() {
        form();
        App.press("Purge");
        // Purge is a post, so it first shows an Info form asking the question. Only OK sends
        // "what=all".
        assertEquals("Purge all users?", ((StringItem) ((Form) App.await("Info")).get(0)).getLabel());
        App.press("OK");
        App.await("Received by purge.cs");
        assertEquals("what=all", App.last(stub).body);
        // After the post the app shows the stub's reply page, so the home page is reloaded before
        // the form is opened again.
        App.midlet().loadServerPage();
        App.open("Add user");
        App.await("Add user");
        // Leave is a link, so it returns home at once with no confirmation.
        App.press("Leave");
        App.await("Admin Server");
    }
}
