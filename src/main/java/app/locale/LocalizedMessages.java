/*
 * Loads a locale-specific text file of messages once into a static array and returns its lines by
 * key, with optional placeholder substitution. getMessage reads the "microedition.locale" system
 * property and tries resource files from the most to the least specific. It splits the first file
 * it finds into one string per line and caches the array, so later calls go straight to
 * lookupMessage. The int fields are indexes into that array. The formatting overloads wrap their
 * arguments into an array for formatMessage, which fills %0, %1 and so on.
 */
package app.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Get localized messages
 */

public class LocalizedMessages {
  
    // Message keys
    public static int messageKey0 = 0; 
    /**
     * Each messageKeyN equals N, the zero-based line in the loaded file. The named keys below
     * reuse these numbers, so OK and messageKey0 select the same text.
     */
    public static int messageKey1 = 1; 
    public static int messageKey2 = 2; 
    public static int messageKey3 = 3; 
    public static int messageKey4 = 4; 
    public static int messageKey5 = 5; 
    public static int messageKey6 = 6; 
    public static int messageKey7 = 7; 
    public static int messageKey8 = 8; 
    public static int messageKey9 = 9; 
    public static int messageKey10 = 10; 
    public static int messageKey11 = 11; 
    public static int messageKey12 = 12; 
    public static int messageKey13 = 13; 
    public static int messageKey14 = 14; 
    public static int messageKey15 = 15; 
    public static int messageKey16 = 16; 
    public static int messageKey17 = 17; 
    public static int messageKey18 = 18; 
    public static int messageKey19 = 19; 
    public static int messageKey20 = 20; 
    public static int messageKey21 = 21; 
    public static int messageKey22 = 22; 
    public static int messageKey23 = 23; 
    public static int messageKey24 = 24; 
    public static int messageKey25 = 25; 
    public static int messageKey26 = 26; 
    public static int messageKey27 = 27; 
    public static int messageKey28 = 28; 
    public static int messageKey29 = 29; 
    public static int messageKey30 = 30; 
    public static int messageKey31 = 31; 
    public static int messageKey32 = 32; 
    public static int messageKey33 = 33; 
    public static int messageKey34 = 34; 
    public static int messageKey35 = 35; 
    public static int messageKey36 = 36; 
    public static int messageKey37 = 37; 
    public static int messageKey38 = 38; 
    public static int messageKey39 = 39; 
    public static int messageKey40 = 40; 
    public static int messageKey41 = 41; 
    public static int messageKey42 = 42; 
    public static int messageKey43 = 43; 
    public static int messageKey44 = 44; 
    public static int messageKey45 = 45; 
    public static int messageKey46 = 46; 
    public static int messageKey47 = 47; 
    public static int messageKey48 = 48; 
    public static int messageKey49 = 49; 
    public static int messageKey50 = 50; 
    public static int messageKey51 = 51; 
    public static int messageKey52 = 52; 
    public static int messageKey53 = 53; 
    public static int messageKey54 = 54; 
    public static int messageKey55 = 55; 
    public static int messageKey56 = 56; 
    public static int messageKey57 = 57; 
    public static int messageKey58 = 58; 
    public static int messageKey59 = 59; 
    public static int messageKey60 = 60; 
    public static int messageKey61 = 61; 
    public static int messageKey62 = 62; 
    public static int messageKey63 = 63; 
    public static int messageKey64 = 64; 
    public static int messageKey65 = 65; 
    public static int messageKey66 = 66; 
    public static int messageKey67 = 67; 
    public static int messageKey68 = 68; 
    public static int messageKey69 = 69; 
    public static int messageKey70 = 70; 
    public static int messageKey71 = 71; 
    public static int messageKey72 = 72; 
    public static int messageKey73 = 73; 
    public static int messageKey74 = 74; 
    public static int messageKey75 = 75; 
    public static int messageKey76 = 76; 
    public static int messageKey77 = 77; 
    public static int messageKey78 = 78; 
    public static int messageKey79 = 79; 
    public static int messageKey80 = 80; 
    public static int messageKey81 = 81; 
    public static int messageKey82 = 82; 
    public static int messageKey83 = 83; 
    public static int messageKey84 = 84; 
    public static int messageKey85 = 85; 
    public static int messageKey86 = 86; 
    public static int messageKey87 = 87; 
    public static int messageKey88 = 88; 
    public static int messageKey89 = 89; 
    public static int messageKey90 = 90; 
    public static int messageKey91 = 91; 
    public static int messageKey92 = 92; 
    public static int messageKey93 = 93; 
    public static int messageKey94 = 94; 
    public static int messageKey95 = 95; 
    public static int messageKey96 = 96; 
    public static int messageKey97 = 97; 
    public static int messageKey98 = 98; 
    public static int messageKey99 = 99; 
    public static int messageKey100 = 100; 
    public static int messageKey101 = 101; 
    public static int messageKey102 = 102; 
    public static int messageKey103 = 103; 
    public static int messageKey104 = 104; 
    public static int messageKey105 = 105; 
    public static int messageKey106 = 106; 
    public static int messageKey107 = 107; 
    public static int messageKey108 = 108; 
    public static int messageKey109 = 109; 
    public static int messageKey110 = 110; 
    public static int messageKey111 = 111; 
    public static int messageKey112 = 112; 
    public static int messageKey113 = 113; 
    public static int messageKey114 = 114; 
    public static int messageKey115 = 115; 
    public static int messageKey116 = 116; 
    public static int messageKey117 = 117; 
    public static int messageKey118 = 118; 
    public static int messageKey119 = 119; 
    public static int messageKey120 = 120; 
    public static int messageKey121 = 121; 
    public static int messageKey122 = 122; 
    public static int messageKey123 = 123; 
    public static int messageKey124 = 124; 
    public static int messageKey125 = 125; 
    public static int messageKey126 = 126; 
    public static int messageKey127 = 127;  
    public static int messageKey128 = 128;  
    public static int messageKey129 = 129;  
    public static int messageKey130 = 130;  
    public static int messageKey131 = 131;

    // Named message keys: the line of rb.txt that holds each text
    public static int OK = 0;
    public static int BACK = 1;
    public static int MENU = 2;
    public static int EXIT = 3;
    public static int CANCEL = 4;
    public static int POPUP_TITLE = 5;
    public static int SELECT = 6;
    public static int SAVE = 7;
    public static int CONNECT = 8;
    public static int SEND = 9;
    public static int CLEAR = 10;
    public static int CLOSE = 11;
    public static int REFRESH = 12;
    public static int SETTINGS_TITLE = 13;
    public static int SETTINGS_INFO = 14;
    public static int SERVER = 15;
    public static int SERVER_PORT_REQUIRED = 16;
    public static int PORT = 17;
    public static int SECURE = 18;
    public static int INFO_TITLE = 19;
    public static int POPUP_FORM_TITLE = 20;
    public static int homeTitle = 21;
    public static int ERROR_TITLE = 22;
    public static int PROBLEM_TITLE = 23;
    public static int PARSE_ERROR_TITLE = 24;
    public static int loadingServer = 25;
    public static int LOADING = 26;
    public static int SENDING = 27;
    public static int SPLASH_TEXT = 28;
    public static int FOOTER_TEXT = 29;
    public static int CANNOT_CONNECT = 30;
    public static int SSL_REQUIRED = 31;
    public static int INVALID_RESPONSE = 32;
    public static int PERMISSION_DENIED = 33;
    public static int requiredFieldError = 34;
    public static int REQUIRED_FIELD = 35;
    /**
     * The named keys jump from 35 to 80, 81 and 99, so SESSION_EXPIRED needs a file of at least
     * 100 lines. With a shorter file, lookupMessage returns the unknown-string marker for it.
     */
    public static int MORE = 80;
    public static int MORE_ROW = 81;
    public static int SESSION_EXPIRED = 99;

    /**
     * Loaded messages, indexed by message key
     */
    private static String[] cachedMessages = null;

    /**
     * Loading runs only while cachedMessages is null. A missing file or a failed read leaves it
     * null, so the next call tries again.
     */
    public final static String getMessage(int key) {
        if (cachedMessages == null) {
            // A locale "en-US" becomes "_en_us", and a missing property gives "_null" because
            // string concatenation renders null as "null".
            String resourceName = "_" + System.getProperty("microedition.locale");
            resourceName = resourceName.toLowerCase().replace('-', '_');
            try {
                // Find suitable string resource file for the current locale
                // if not found -> try the language part of the locale
                InputStream in = null;
                // For "_en_us" this tries "/res/rb_en_us.txt", then "/res/rb_en.txt", then
                // "/res/rb.txt". If even the last file is absent, it returns the "<NO RB ...>"
                // marker and caches nothing.
                while (true) {
                    in = resourceName.getClass().getResourceAsStream("/res/rb" + resourceName + ".txt");
                    if (in != null) {
                        // Load string resources, one message per line
                        InputStreamReader isr = new InputStreamReader(in);

                        // No charset is given to the reader, so the platform default encoding
                        // decodes the file. s gathers the current line and w holds finished lines
                        // in file order, so line n ends up at index n.
                        StringBuffer s = new StringBuffer();
                        int c = isr.read();
                        Vector w = new Vector();
                        while (c >= 0) {
                            if (c == '\r') {
                                // carriage returns are skipped
                            } else if (c == '\n') {
                                // end of line -> convert escaped "\n" sequences to line breaks
                                while (s.toString().indexOf("\\n") >= 0) {
                                    // Each backslash-n pair shrinks to one char and the search
                                    // starts over, so a line holding A\nB becomes one message that
                                    // spans two lines.
                                    int p = s.toString().indexOf("\\n");
                                    s.delete(p, p + 2);
                                    s.insert(p, '\n');
                                }
                                w.addElement(s.toString());
                                s.delete(0, s.length());
                            } else {
                                s.append((char) c);
                            }
                            c = isr.read();
                        }
                        isr.close();
                        // The text after the last line break is added as a final entry. A file
                        // with n line breaks therefore yields n + 1 messages, and a file ending in
                        // a newline gets an empty last message.
                        w.addElement(s.toString());
                        // The array is assigned only after the whole file has been read, so an
                        // exception while reading leaves cachedMessages null.
                        cachedMessages = new String[w.size()];
                        for (int i = 0; i < cachedMessages.length; i++) {
                            cachedMessages[i] = (String) w.elementAt(i);
                        }
                        break;
                    } else {
                        if (resourceName.length() == 0) {
                            // No resource file found at all
                            return "<NO RB '" + System.getProperty("microedition.locale") + "'>";
                        } else {
                            // Drop the last part of the locale name
                            if (resourceName.lastIndexOf('_') > 0) {
                                // "_en_us" becomes "_en". Then "_en" has its only '_' at index 0,
                                // so the next attempt uses the empty name.
                                resourceName = resourceName.substring(0, resourceName.lastIndexOf('_'));
                            } else {
                                // Nothing left to drop -> try the default resource file
                                resourceName = "";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // loading failed; lookups return the unknown-string marker
            }
        }
        return lookupMessage(key);
    }

    /**
     * Wraps one argument for %0. The next overload does the same with two arguments for %0 and %1.
     */
    public final static String getMessage(int key, String arg0) {
        return getMessage(key, new String[]{arg0});
    }

    public final static String getMessage(int key, String arg0, String arg1) {
        return getMessage(key, new String[]{arg0, arg1});
    }

    /**
     * Substitution also runs on the marker strings when no text was found, which leaves them
     * unchanged.
     */
    public final static String getMessage(int key, String[] args) {
        String resString = getMessage(key);
        return formatMessage(resString, args);
    }

    public final static String formatMessage(String resString, String arg0) {
        return formatMessage(resString, new String[]{arg0});
    }

    /**
     * Replaces each placeholder %i with args[i].
     */
    public final static String formatMessage(String resString, String[] args) {
        StringBuffer fromBuffer = new StringBuffer(resString);
        // Placeholders are filled in order of i, every occurrence of each. Text inserted for %0 is
        // searched again for %1 and later placeholders. "%1" also matches the start of "%10", so
        // with eleven or more arguments "%10" is filled as args[1] followed by "0". A null
        // argument is inserted as "null".
        for (int i = 0; i < args.length; i++) {
            // An argument that contains its own placeholder, such as args[0] = "%0", is found
            // again after it is inserted, so this loop does not end. Arguments must not contain
            // their own placeholder.
            while (fromBuffer.toString().indexOf("%" + i) >= 0) {
                int p = fromBuffer.toString().indexOf("%" + i);
                fromBuffer.delete(p, p + ("%" + i).length());
                fromBuffer.insert(p, args[i]);
            }
        }
        resString = fromBuffer.toString();
        return resString;
    }

    /**
     * Returns the cached line for key, or "<unknown string>" when nothing is loaded or the key is
     * negative or past the last line. It never loads by itself, so direct callers see the marker
     * until getMessage has loaded the file.
     */
    protected final static String lookupMessage(int key) {
        if (cachedMessages != null && key >= 0 && key < cachedMessages.length) {
            String resString = cachedMessages[key];
            if (resString == null) {
                resString = "<unknown string>";
            }
            return resString;
        } else {
            return "<unknown string>";
        }
    }

}
