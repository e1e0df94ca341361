/*
 * Holds one table row as an Object array indexed by column position, resolving column names
 * through the owning table's Columns and key positions through its pkIndexes. A row is made
 * against a table (NewRow or a DataRowCollection.Add overload), which sizes the array;
 * DataRowCollection.Add then stamps the table and row index. Equality, hashing, ordering and
 * toString all derive from the item values alone.
 */
package com.ixsaro.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes" })
final public class DataRow implements Serializable, Comparable {
	private static final long serialVersionUID = 10200904201009L;

	private DataTable table = null;
	// Stays -1 until DataRowCollection.Add assigns the position; DataRowCollection.Remove
	// renumbers the rows after a removed one.
	private int rowIndex = -1;
	private boolean checked = false;// low db 변경 관련 임시 데이터

	private SyncType syncType = SyncType.INSERT;

	private Object[] items = null;

	private DataRow() {
	}

	DataRow(DataTable table) {
		this.table = table;
		// The length is fixed at the column count seen now; setItemArray can later replace the
		// array with one of any length.
		items = new Object[this.table.Columns.getCount()];
	}

	final public int compareTo(Object x) {
		// Orders by the concatenated text of non-null items, so items {"a", null, 12} compare as
		// "a12".
		return this.toString().compareTo(((DataRow) x).toString());
	}

	@Override
	final public boolean equals(Object obj) {
		return obj instanceof DataRow && Arrays.equals(((DataRow) obj).items, this.items);
	}

	public void finalize() {
		table = null;
		items = null;
	}

	final public Object getColumn(int idx) {
		return this.items[idx];
	}

	final public Object getColumn(String key) {
		int idx = this.table.Columns.getColumnIndex(key);
		// An unknown name and an empty cell both give null.
		return idx < 0 ? null : this.items[idx];
	}

	final public Object[] getItemArray() {
		// Returns the row's own array, so writes through it change the row.
		return items;
	}

	final public Object[] getPKObject() {
		// Requires a primary key to be set on the table, since pkIndexes is null before that.
		int size = this.table.pkIndexes.length;
		Object[] obj = new Object[size];
		for (int i = 0; i < size; i++) {
			obj[i] = this.items[this.table.pkIndexes[i]];
		}
		return obj;
	}

	final public int getRowIndex() {
		return rowIndex;
	}

	final public SyncType getSyncType() {
		return syncType;
	}

	final public DataTable getTable() {
		return table;
	}

	@Override
	final public int hashCode() {
		StringBuilder sb = new StringBuilder();
		// Concatenates the item hash codes, skipping nulls, then hashes that string.
		for (int i = 0, size = this.items.length; i < size; i++) {
			if (this.items[i] != null) {
				sb.append(this.items[i].hashCode());
			}
		}

		return sb.toString().hashCode();
	}

	final public boolean isChecked() {
		return checked;
	}

	final public void setChecked(boolean checked) {
		this.checked = checked;
	}

	final public Object setColumn(int idx, Object data) {
		this.items[idx] = data;
		return data;
	}

	final public Object setColumn(String key, Object data) {
		int idx = this.table.Columns.getColumnIndex(key);
		// An unknown name leaves the row unchanged and returns null.
		return idx < 0 ? null : (this.items[idx] = data);
	}

	public void setItemArray(Object[] items) {
		this.items = items;
	}

	final public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	final public void setSyncType(SyncType syncType) {
		this.syncType = syncType;
	}

	final public void setTable(DataTable table) {
		this.table = table;
	}

	final public Map toMap() {
		Map map = new HashMap();
		String[] columnNames = this.table.Columns.getColumnNames();
		for (int i = 0; i < columnNames.length; i++) {
			Object data = this.items[this.table.Columns.getColumnIndex(columnNames[i])];
			// Null cells are left out of the map.
			if (data != null) {
				map.put(columnNames[i], data);
			}
		}
		return map;
	}

	@Override
	final public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, size = this.items.length; i < size; i++) {
			if (this.items[i] != null) {
				sb.append(this.items[i].toString());
			}
		}
		return sb.toString();
	}
}
