/*
 * Holds one table in memory: addColumn and addRow append in call order, and the getters read back
 * the name, a fresh array of column names, the row count and one stored row. Nothing checks that a
 * row's length matches the number of columns.
 */
package com.ixsaro.data;

import java.util.ArrayList;

/**
 * A named table kept as column names plus rows of plain values. Each row is an Object[] holding
 * one value per column, in column order.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DataObject {

	private String tableName = null;
	private ArrayList columnNames = null;
	private ArrayList rows = null;

	public DataObject(String tableName) {
		this.tableName = tableName;
		this.columnNames = new ArrayList();
		this.rows = new ArrayList();
	}

	/**
	 * Columns are kept in the order they are added.
	 */
	public void addColumn(String columnName) {
		columnNames.add(columnName);
	}

	/**
	 * The array is stored as given, not copied.
	 */
	public void addRow(Object[] row) {
		rows.add(row);
	}

	public String[] getColumnNames() {
		// toArray fills the presized array, so each call returns a new String[] and changing it
		// leaves the stored names alone.
		return (String[]) columnNames.toArray(new String[columnNames.size()]);
	}

	/**
	 * Number of rows.
	 */
	public int getCount() {
		return rows.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getCount() - 1.
	 */
	public Object[] getRow(int rowIndex) {
		// The stored array itself is returned, so changes a caller makes to it show in later
		// getRow calls.
		return (Object[]) rows.get(rowIndex);
	}

	public String getTableName() {
		return tableName;
	}
}
