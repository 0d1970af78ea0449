/*
 * Runs inside the emulator so LocalizedMessages reads its message file from the MIDlet jar. The
 * cases pin key lookup, including a key whose line is empty and an out-of-range key, and how %0
 * and %1 placeholders are filled.
 */
package app.locale;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.eldano.mobileadmin.InEmulator;

/** Messages come from the MIDlet jar's /res/rb.txt; the emulator's locale is "en". */
@RunWith(InEmulator.class)
public class LocalizedMessagesTest {

    @Test
    public void aKeyIsALineOfTheDefaultFileWhenTheLocaleHasNone() {
        assertEquals("en", System.getProperty("microedition.locale"));
        assertEquals("OK", LocalizedMessages.getMessage(0));
        assertEquals("Server and port are required.", LocalizedMessages.getMessage(LocalizedMessages.SERVER_PORT_REQUIRED));
        assertEquals("", LocalizedMessages.getMessage(LocalizedMessages.messageKey36));
        assertEquals("<unknown string>", LocalizedMessages.getMessage(1000));
    }

    @Test
    public void placeholdersAreFilledInOrderAndEveryTime() {
        assertEquals("Cannot connect to h on port 80.", LocalizedMessages.getMessage(LocalizedMessages.CANNOT_CONNECT, "h", "80"));
        // Every %0 is replaced, while %1 with no argument stays as written.
        assertEquals("a-a %1", LocalizedMessages.formatMessage("%0-%0 %1", "a"));
        assertEquals("null", LocalizedMessages.formatMessage("%0", (String) null));
    }
}
