/*
 * Unchecked exception that SimpleXmlParser throws in place of kXML2's errors, carrying only their
 * text.
 */
package com.eldano.mobileadmin;

/**
 * Thrown when a page's XML does not parse; shown as a parse error.
 */
public class XmlException extends RuntimeException {

    public XmlException(String message) {
        super(message);
    }
}
