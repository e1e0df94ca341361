/*
 * SAX handler that rebuilds tables as DataObjects by tracking element depth: level 1 is the AnyWay
 * root, level 2 a table, level 3 a row and level 4 a column value. startElement raises the level
 * and opens the matching container. endElement hands the finished value, row or table to its
 * parent and lowers the level. Column names are collected from the first row of each table only
 * and added when that row ends, so later rows are matched to columns by position.
 */
package com.ixsaro.xml;

import com.ixsaro.data.DataObject;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataObjectParserHandler extends DefaultHandler {
	private static String ROOT_ELEMENT_NAME = "AnyWay";
	private int level = -1;
	
	private ArrayList dataObjects = null;
	private DataObject currentObject = null;
	private ArrayList currentRow = null;
	private ArrayList columnNames = null;
	private boolean columnsRead = false;
	
	private String currentValue = null;
	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if (level == 4) {
			// Text may arrive in several calls for one value, so it is appended to currentValue,
			// which each column start resets to an empty string.
			currentValue += AhoXML.DataFilterOut(new String(ch, start, length));
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override   	
	public void endElement(String uri, String localName, String qName)  
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (level == 2) {
			dataObjects.add(currentObject);
		}
		else if (level == 3) {
			if (!columnsRead) {
				for (int i = 0; i < columnNames.size(); i++) {
					currentObject.addColumn((String)columnNames.get(i));
				}
				columnsRead = true;
			}
			currentObject.addRow(currentRow.toArray());
		}
		else if (level == 4) { 
			currentRow.add(currentValue); 
		}
		level--;
	}
	
	public ArrayList getDataObjects() {
		return dataObjects;
	}
	 
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override 
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		level++;
		if (localName.equals(ROOT_ELEMENT_NAME)) { 
			dataObjects = new ArrayList();
			level=1; 
		}
		else if (level == 2) { 
			currentObject = new DataObject(localName);
			columnNames = new ArrayList();
			columnsRead = false;
		}
		else if (level == 3) { 
			currentRow = new ArrayList(); 
		}
		else if (level == 4) {
			if (!columnsRead) { 
				columnNames.add(localName); 
			}
			currentValue = ""; 
		}
	}
	
}
