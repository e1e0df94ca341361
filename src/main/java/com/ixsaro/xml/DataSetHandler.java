/*
 * SAX handler that builds a DataSet of DataTables from the envelope by depth. The AnyWay root
 * resets the level to 1, and each child at level 2 becomes a table named after its element. Each
 * level 3 element becomes a row and each level 4 element a column value. Values are finished in
 * endElement: values go into the row, rows into the table, and tables into the DataSet. Only the
 * first row's element names become columns, and they are added when that row closes.
 */
package com.ixsaro.xml;

import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataSetHandler extends DefaultHandler {
	private static String ROOT_ELEMENT_NAME = "AnyWay";
	private int level = -1;
	
	private DataSet dataSet = null;
	private DataTable currentTable = null;
	private ArrayList currentRow = null;
	private ArrayList columnNames = null;
	private boolean columnsRead = false;
	
	private String currentValue = null;
	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if (level == 4) { 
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
			dataSet.Add(currentTable); 
		}
		else if (level == 3) {
			if (!columnsRead) {
				for (int i = 0; i < columnNames.size(); i++) { 
					currentTable.Columns.Add((String)columnNames.get(i)); 
				}
				columnsRead = true;
			}
			currentTable.Rows.Add(currentRow);
		}
		else if (level == 4) { 
			currentRow.add(currentValue); 
		}
		level--;
	}
	
	
	public DataSet getDataSet() {
		return dataSet;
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
			dataSet = new DataSet();
			// Matching the root by name forces the level to 1 whatever the nesting, so
			// <AnyWay><t><row><a> runs through levels 1, 2, 3 and 4.
			level=1; 
		}
		else if (level == 2) { 
			currentTable = new DataTable(localName);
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
