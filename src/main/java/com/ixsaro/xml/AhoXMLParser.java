/*
 * Parses the <AnyWay> XML envelope with SAX, either into a DataSet through DataSetHandler or into
 * a list of DataObject through DataObjectParserHandler. The String and byte[] overloads wrap their
 * input in a ByteArrayInputStream and delegate to the stream version. Each call creates a new
 * namespace-aware factory and a new handler, so no parse state carries over between calls. If no
 * element has the local name AnyWay, the handler's container is never created and no tables can be
 * collected.
 */
package com.ixsaro.xml;

import com.ixsaro.data.DataSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class AhoXMLParser {
	public static ArrayList XmlToDataObject(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// Do not resolve external entities where the parser allows turning them off
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		SAXParser sp = spf.newSAXParser();
		DataObjectParserHandler handler = new DataObjectParserHandler();
		// parse reads the whole stream and drives the handler's callbacks before returning.
		// Malformed XML surfaces as a SAXException.
		sp.parse(is, handler);
		return handler.getDataObjects();		
	}
	
	public static ArrayList XmlToDataObject(String strString, String charset) throws IOException, ParserConfigurationException, SAXException {
		// getBytes throws UnsupportedEncodingException, an IOException, when the charset name is
		// unknown.
		return XmlToDataObject(new ByteArrayInputStream(strString.getBytes(charset)));		
	}
	
	public static ArrayList XmlToDataObject(byte[] bytes) throws IOException, ParserConfigurationException, SAXException {
		return XmlToDataObject(new ByteArrayInputStream(bytes));		
	}
	
	public static DataSet parse(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// Do not resolve external entities where the parser allows turning them off
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		SAXParser sp = spf.newSAXParser();
		DataSetHandler handler = new DataSetHandler();
		sp.parse(is, handler);
		return handler.getDataSet();		
	}
	
	public static DataSet parse(String strString, String charset) throws IOException, ParserConfigurationException, SAXException {
		return parse(new ByteArrayInputStream(strString.getBytes(charset)));		
	}
	
	public static DataSet parse(byte[] bytes) throws IOException, ParserConfigurationException, SAXException {
		return parse(new ByteArrayInputStream(bytes));		
	}

}
