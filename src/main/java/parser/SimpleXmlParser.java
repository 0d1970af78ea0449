/*
 * Every XmlParser call forwards to one KXmlParser owned by this instance, and setInput must come
 * before next or the getters. The calls whose kXML2 versions declare checked exceptions are
 * wrapped, so a failure surfaces as an XmlException holding the original exception's toString, and
 * callers need not declare anything. getName, getAttributeValue and getText declare no exceptions,
 * so they pass straight through.
 */
package parser;

import java.io.Reader;

import org.kxml2.io.KXmlParser;

import com.eldano.mobileadmin.XmlException;
import com.eldano.mobileadmin.XmlParser;

/**
 * XmlParser over kXML2's pull parser; its exceptions become XmlException.
 */
public class SimpleXmlParser implements XmlParser {
    private final KXmlParser parser = new KXmlParser();

    public void setInput(Reader reader) {
        try {
            parser.setInput(reader);
        } catch (Exception e) {
            throw new XmlException(e.toString());
        }
    }

    public int getEventType() {
        try {
            return parser.getEventType();
        } catch (Exception e) {
            throw new XmlException(e.toString());
        }
    }

    public int next() {
        try {
            return parser.next();
        } catch (Exception e) {
            throw new XmlException(e.toString());
        }
    }

    public String getName() {
        return parser.getName();
    }

    public String getAttribute(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    public String getText() {
        return parser.getText();
    }
}
