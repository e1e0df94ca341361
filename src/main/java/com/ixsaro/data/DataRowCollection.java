/*
 * Keeps a table's rows twice: in insertion order in treeByIndex and, once a primary key exists, in
 * treeByPK keyed by the key values joined with '\0'. Every Add overload builds a DataRow and
 * funnels into Add(DataRow), which stamps the table and index and records the key; Find rebuilds
 * the same key string to look a row up. Remove and Reindex keep each row's index equal to its list
 * position.
 */
package com.ixsaro.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

@SuppressWarnings({ "rawtypes" })
final public class DataRowCollection implements Serializable {
	private static final long serialVersionUID = 30200904201009L;

	private int rowCount = 0;
	private DataTable table = null;
	private TreeMap treeByPK = null;
	private ArrayList treeByIndex = null;

	DataRowCollection() {
	}

	@SuppressWarnings({ "unchecked" })
	DataRowCollection(DataTable table) {
		this.table = table;

		treeByIndex = new ArrayList();
		treeByPK = new TreeMap();
	}

	public final void Add(DataRow nd) {
		nd.setTable(this.table);
		nd.setRowIndex(rowCount);
		treeByIndex.add(nd);

		// Example: key values 7 and "A" give "7\0A", and a null value appends "null". A key
		// already present is replaced in treeByPK while both rows stay in treeByIndex.
		if (table.pkColumns != null && table.pkColumns.length > 0) {
			StringBuilder sb = new StringBuilder();
			int size = this.table.pkIndexes.length;
			for (int i = 0; i < size; i++) {
				if (i > 0) sb.append('\0');
				sb.append(nd.getItemArray()[this.table.pkIndexes[i]]);
			}
			treeByPK.put(sb.toString(), nd);
		}

		rowCount++;
	}

	public final void Add(List nd) {
		DataRow r = new DataRow(this.table);
		r.setItemArray(nd.toArray(new Object[nd.size()]));
		Add(r);
	}

	public final void Add(Map nd) {
		DataRow r = new DataRow(this.table);
		Iterator it = nd.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			// Keys that match no column are ignored, because setColumn does nothing for unknown
			// names.
			r.setColumn(key.toString(), nd.get(key));
		}
		Add(r);
	}

	public final void Add(Vector nd) {
		DataRow r = new DataRow(this.table);
		r.setItemArray(nd.toArray(new Object[nd.size()]));
		Add(r);
	}

	public final void Add(Object[] nd) {
		DataRow r = new DataRow(this.table);
		// The caller's array is stored as is, so later changes to it show in the row.
		r.setItemArray(nd);
		Add(r);
	}

	public final DataRow Find(Object objs) {
		if (table.pkColumns == null) {
			return null;
		}
		// Matches only single-column keys, whose stored string has no separator.
		return (DataRow) treeByPK.get(objs.toString());
	}

	public final DataRow Find(Object[] objs) {
		if (table.pkColumns == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0, size = objs.length; i < size; i++) {
			if (i > 0) sb.append('\0');
			sb.append(objs[i]);
		}
		return (DataRow) treeByPK.get(sb.toString());
	}

	public final void Remove(int nodeindex) {
		// Drops the PK entry whose row equals the removed one (DataRow.equals compares items),
		// then renumbers the rows that shifted down.
		treeByPK.values().remove(treeByIndex.remove(nodeindex));
		rowCount--;
		for (int i = nodeindex; i < rowCount; i++) ((DataRow) treeByIndex.get(i)).setRowIndex(i);
	}

	/** Puts the rows added before the primary key was set into the PK map, as Add does. */
	final void Reindex() {
		// The snapshot is needed because Add appends to treeByIndex while looping; re-adding
		// resets indexes to 0..n-1 and keys every row with the current pkIndexes.
		Object[] rows = treeByIndex.toArray();
		treeByIndex.clear();
		treeByPK.clear();
		rowCount = 0;
		for (Object row : rows) Add((DataRow) row);
	}

	public void finalize() {
		table = null;
		treeByIndex = null;
		treeByPK = null;
	}

	public final int getCount() {
		return treeByIndex.size();
	}

	public final DataRow getRow(int nodeindex) {
		return (DataRow) treeByIndex.get(nodeindex);
	}

	public final ArrayList getTreeByIndex() {
		return treeByIndex;
	}

	public final TreeMap getTreeByPK() {
		return treeByPK;
	}
}
