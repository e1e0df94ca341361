/*
 * Decodes the five XML character entities in a cell value back to plain characters. It makes one
 * global replacement per entity, and checks contains first so text without that entity is left as
 * is.
 */
package com.ixsaro.xml;

/**
 * Text helpers for the "<AnyWay>" XML format.
 */
public class AhoXML {

	/**
	 * Reverse of AhoXMLComposer.toConvertDelimiter. "&amp;" is restored last, so an escaped
	 * entity such as "&amp;lt;" comes back as "&lt;" and not as "<". Returns null for null.
	 */
	public static String DataFilterOut(String value) {
		if (value != null) {
			if (value.contains("&quot;")) value = value.replaceAll("&quot;", "\"");
			if (value.contains("&apos;")) value = value.replaceAll("&apos;", "'");
			// Example: "a &lt; b" becomes "a < b". "&amp;lt;" passes this step unchanged because
			// it holds no "&lt;".
			if (value.contains("&lt;")) value = value.replaceAll("&lt;", "<");
			if (value.contains("&gt;")) value = value.replaceAll("&gt;", ">");
			if (value.contains("&amp;")) value = value.replaceAll("&amp;", "&");
		}
		
		return value;
	}
}
