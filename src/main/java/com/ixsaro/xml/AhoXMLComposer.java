/*
 * Serializes DataSet, DataTable, DataObject and preformatted string content into the XML envelope
 * that AhoXMLParser reads. The envelope is an XML declaration and an <AnyWay> root, with one
 * element per table named after the table, one <row> per row, and one element per column holding
 * its value. The toXML overloads build the envelope and pass each table to a toXMLTable overload,
 * which does the per-row work. Text values go through toConvertDelimiter, while byte[] and
 * InputStream values are Base64-encoded instead. Several overloads rename the passed table to
 * "default", which changes the caller's object.
 */
package com.ixsaro.xml;

import com.ixsaro.data.DataObject;
import com.ixsaro.data.DataRow;
import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;
import com.ixsaro.security.Base64;
import com.ixsaro.util.IOUtil;

import java.io.InputStream;
import java.util.ArrayList;

public class AhoXMLComposer {
	
	private static final String ANYWAY_OPEN_TAG = "<AnyWay>";
	private static final String ANYWAY_CLOSE_TAG = "</AnyWay>";
	
	private static final String DEFAULT_OPEN_TAG = "<default>";
	private static final String DEFAULT_CLOSE_TAG = "</default>";
	
	private static final String ANYWAY_ELEMENT_FORMAT = "<AnyWay>%s</AnyWay>";
	private static final String DEFAULT_ELEMENT_FORMAT = "<default>%s</default>";
	private static final String ROW_ELEMENT_FORMAT = "<row>%s</row>";
	private static final String NAMED_ELEMENT_FORMAT = "<%1$s>%2$s</%1$s>";
	private static final String XML_DECLARATION = "<?xml version='1.0' encoding='utf-8'?>";
	private static final String DEFAULT_TABLE_NAME = "default";
	
	private static final String ROW_OPEN_TAG = "<row>";
	private static final String ROW_CLOSE_TAG = "</row>";

	private static final String NAMED_VALUE_ELEMENT_FORMAT = "<%s>%s</%s>";
	
	private static final String OPEN_TAG_FORMAT = "<%s>";
	private static final String CLOSE_TAG_FORMAT = "</%s>";
	private static final String EMPTY_TAG_FORMAT = "<%s />";
	
	/**
	 * & is escaped first so that the ampersands in entities added after it are not escaped again.
	 * For example, "a<b&c" becomes "a&lt;b&amp;c". A null value is returned as null.
	 */
	public static String toConvertDelimiter(String value) {
		if (value != null) {
			if (value.contains("&")) value = value.replaceAll("&", "&amp;");
			if (value.contains("\"")) value = value.replaceAll("\"", "&quot;");
			if (value.contains("'")) value = value.replaceAll("'", "&apos;");
			if (value.contains("<")) value = value.replaceAll("<", "&lt;");
			if (value.contains(">")) value = value.replaceAll(">", "&gt;");
		}
		
		return value;
	}
	
	public static String toXML(DataSet dataset) {
		StringBuilder contentString = new StringBuilder();
		contentString.append(XML_DECLARATION);
		contentString.append(ANYWAY_OPEN_TAG);
		// A null dataset still yields the declaration and an empty <AnyWay></AnyWay> root. Each
		// table is written under its own name.
		if (dataset != null) {
			for (int i=0; i<dataset.getTableCount(); i++) {
				contentString.append(toXMLTable(dataset.getTable(i)));
			}
		}
		contentString.append(ANYWAY_CLOSE_TAG);
		return contentString.toString();
	}
	
	public static String toXML(DataTable table) {
		StringBuilder contentString = new StringBuilder();
		contentString.append(XML_DECLARATION);
		contentString.append(ANYWAY_OPEN_TAG);
		if (table != null) {
			// The caller's table is renamed to "default" and keeps that name after the call.
			table.setTableName(DEFAULT_TABLE_NAME);
			contentString.append(toXMLTable(table));
		}
		contentString.append(ANYWAY_CLOSE_TAG);
		return contentString.toString();
	}
	
	public static String toXML(DataTable table, DataTable tbCharset) {
		StringBuilder contentString = new StringBuilder();
		contentString.append(XML_DECLARATION);
		contentString.append(ANYWAY_OPEN_TAG);
		if (table != null) {
			table.setTableName(DEFAULT_TABLE_NAME);
			contentString.append(toXMLTable(table));
		}
		// The charset table follows the default table under its own name, as a second table inside
		// the same root.
		if (tbCharset != null) contentString.append(toXMLTable(tbCharset));
		contentString.append(ANYWAY_CLOSE_TAG);
		return contentString.toString();
	}
	
	public static String toXML(DataTable dtContent, ArrayList arLobContent) {
		StringBuilder contentString = new StringBuilder();
		String str = null;
		
		contentString.append(XML_DECLARATION);
		contentString.append(ANYWAY_OPEN_TAG);
		if (dtContent != null) {
			dtContent.setTableName(DEFAULT_TABLE_NAME);
			contentString.append(toXMLTable(dtContent));
		}
		if (arLobContent != null) {
			for (int i=0; i<arLobContent.size(); i++) {
				// Each element must be a DataTable, or the cast throws ClassCastException. It is
				// written under its current name.
				DataTable dt = (DataTable)arLobContent.get(i);
				str = dt.getTableName();
				dt.setTableName(str);
				contentString.append(toXMLTable(dt));
			}
		}
		contentString.append(ANYWAY_CLOSE_TAG);		
		return contentString.toString();
	}
	
	public static String toXML(String strContent, ArrayList arLobContent) {
		StringBuilder contentString = new StringBuilder();
		contentString.append(XML_DECLARATION);
		contentString.append(ANYWAY_OPEN_TAG);
		// The content and every list element are inserted verbatim without escaping, so they must
		// already be XML fragments.
		contentString.append(strContent);
		if (arLobContent != null) {
			for (int i=0; i<arLobContent.size(); i++) {
				contentString.append((String)arLobContent.get(i));
			}
		}
		contentString.append(ANYWAY_CLOSE_TAG);
		return contentString.toString();
	}
	
	public static String toXML(ArrayList arDataObject) {
		StringBuilder contentString = new StringBuilder();
		contentString.append(XML_DECLARATION);
		contentString.append(ANYWAY_OPEN_TAG);
		if (arDataObject != null) {
			for (int i=0; i<arDataObject.size(); i++) {
				// Each element must be a DataObject, and each one becomes a single table element
				// directly under the root.
				contentString.append(toXMLTable((DataObject)arDataObject.get(i)));
			}
		}
		contentString.append(ANYWAY_CLOSE_TAG);
		return contentString.toString();
	}
	
	
	/**
	 * DataObject 를 테이블 형태로 변환한다.
	 */
	public static String toXMLTable(DataObject dataobject) {
		StringBuilder tableContent = new StringBuilder();
		
		
		if (dataobject != null) {
			// The table name and column names go into tags unescaped, so they must be valid XML
			// element names.
			tableContent.append(String.format(OPEN_TAG_FORMAT, dataobject.getTableName()));
			String[] columnNames = dataobject.getColumnNames();
			int columnCount = columnNames.length;
			
			for (int rowIndexInObject = 0; rowIndexInObject < dataobject.getCount(); rowIndexInObject++) {
				// Cells are read by column position, so each row array needs at least columnCount
				// entries. A null cell reaches toString and throws NullPointerException.
				Object[] currents = dataobject.getRow(rowIndexInObject);
				
				tableContent.append(ROW_OPEN_TAG);
				
				for (int columnIndexInObject = 0; columnIndexInObject < columnCount; columnIndexInObject++) {
					// Strings and any other non-binary value are escaped the same way, so this
					// String branch gives the same output as the final else.
					if (currents[columnIndexInObject] instanceof String) { 
						tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnNames[columnIndexInObject]
								, toConvertDelimiter(currents[columnIndexInObject].toString())));
					}
					else if (currents[columnIndexInObject] instanceof byte[]) {
						tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnNames[columnIndexInObject]
								, Base64.encodeBytes((byte[])currents[columnIndexInObject])));
					}
					else if (currents[columnIndexInObject] instanceof InputStream) {
						// A stream cell is read to its end and Base64-encoded. IOUtil leaves the
						// stream open and wraps a read failure in IllegalStateException.
						tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnNames[columnIndexInObject]
								, Base64.encodeBytes(IOUtil.readFromStream((InputStream)currents[columnIndexInObject]))));
					}
					else { 
						tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnNames[columnIndexInObject]
								, toConvertDelimiter(currents[columnIndexInObject].toString())));
					}
				}
				tableContent.append(ROW_CLOSE_TAG);
			}
			tableContent.append(String.format(CLOSE_TAG_FORMAT, dataobject.getTableName()));
		}
		
		return tableContent.toString();
	}
	
	
	/**
	 * 테이블을 XML 테이블 형태로 변환한다.
	 */
	public static String toXMLTable(DataTable table) {
		StringBuilder tableContent = new StringBuilder();
		
		
		if (table != null) {
			tableContent.append(String.format(OPEN_TAG_FORMAT, table.getTableName()));
			String[] columnNames = table.Columns.getColumnNames();
			int columnCount = columnNames.length;
			for (int i = 0; i < table.Rows.getCount(); i++) {
				DataRow currentRow = table.Rows.getRow(i);
				
				tableContent.append(ROW_OPEN_TAG);
				
				for (int j = 0; j < columnCount; j++) {
					// Same layout as the DataObject version: byte[] and InputStream cells become
					// Base64, and everything else becomes escaped text.
					if (currentRow.getColumn(j) instanceof byte[]) {
						tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnNames[j]
								, Base64.encodeBytes((byte[])currentRow.getColumn(j))));
					}
					else if (currentRow.getColumn(j) instanceof InputStream) {
						tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnNames[j]
								, Base64.encodeBytes(IOUtil.readFromStream((InputStream)currentRow.getColumn(j)))));
					}
					else {
						tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnNames[j]
								, toConvertDelimiter(currentRow.getColumn(j).toString())));
					}
				}
				tableContent.append(ROW_CLOSE_TAG);
			}
			tableContent.append(String.format(CLOSE_TAG_FORMAT, table.getTableName()));
		}
		
		return tableContent.toString();
	}
	
	
	/**
	 * 테이블을 String XML 형태로 변환한다.
	 * @param tableName
	 * @param columnList
	 * @param rowList
	 * @return
	 */
	public static String toXMLTable(String tableName, ArrayList columnList, ArrayList rowList) {
		// Row values are paired with columnList by index and cast to String, so no row may be
		// longer than columnList. A null rowList gives an empty table element such as <t></t>.
		StringBuilder tableContent = new StringBuilder();
		tableContent.append(String.format(OPEN_TAG_FORMAT, tableName));
		if (rowList != null) {
			for (int i = 0; i < rowList.size(); i++) {
				ArrayList currentRowValue = (ArrayList) rowList.get(i);
				tableContent.append(ROW_OPEN_TAG);
				for (int j = 0; j < currentRowValue.size(); j++) {
					tableContent.append(String.format("<%1$s>%2$s</%1$s>", columnList.get(j), toConvertDelimiter(((String)currentRowValue.get(j)))));
				}
				tableContent.append(ROW_CLOSE_TAG);
			}
		}
		tableContent.append(String.format(CLOSE_TAG_FORMAT, tableName));
		return tableContent.toString();
	}
	
}
