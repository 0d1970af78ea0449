/*
 * Narrow parsing interface that TextScreen.load drives, so page code reads tags, attributes and
 * text without depending on kXML2 directly.
 */
package com.eldano.mobileadmin;

import java.io.Reader;

/**
 * Pull parser over a page's XML. Event types: 0 start of document, 1 end of document, 2 start
 * tag, 3 end tag, 4 text.
 */
public interface XmlParser {

    void setInput(Reader reader);

    int getEventType();

    int next();

    String getName();

    String getAttribute(String namespace, String name);

    String getText();
}
