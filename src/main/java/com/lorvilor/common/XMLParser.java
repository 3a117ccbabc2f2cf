package com.lorvilor.common;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

	/**
	 * Parses the XML text; returns null when it is not well formed.
	 */
	public Document getDomElement(String xml) {
		try {
			// Any parse failure yields null, so callers must check before use.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the text of the element's first child of that tag, or "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		// Matches descendants at any depth in document order, and the first match wins. No match
		// gives "", never null.
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}
}
