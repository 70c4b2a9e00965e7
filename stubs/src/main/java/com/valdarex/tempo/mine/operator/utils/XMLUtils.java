// Stand-in for the platform's XML utility, which can't be had: the JDK's DOM parser does the work.
package com.valdarex.tempo.mine.operator.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils {

	public static Document string2Dom(String xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Each child element of the root element: its tag name to its trimmed text. */
	public static Map<String, Object> dom2Map(Document doc) {
		Map<String, Object> map = new HashMap<>();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				map.put(n.getNodeName(), n.getTextContent().trim());
			}
		}
		return map;
	}
}
