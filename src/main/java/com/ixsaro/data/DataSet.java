/*
 * Groups DataTables by name: the map gives lookup by name and the parallel name list keeps
 * insertion order for lookup by position. Add and Remove update both.
 */
package com.ixsaro.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DataSet implements Serializable {
	private static final long serialVersionUID = 20200904201009L;

	private String dataSetName = null;
	private ArrayList tableNames = null;
	private HashMap tables = null;

	public DataSet() {
		this.tables = new HashMap();
		this.tableNames = new ArrayList();
	}

	public DataSet(String dataSetName) {
		this.dataSetName = dataSetName;
		this.tables = new HashMap();
		this.tableNames = new ArrayList();
	}

	public void Add(DataTable table) {
		// Adding a name twice replaces the map entry but appends the name again, so getTableCount
		// can be smaller than the list.
		this.tables.put(table.getTableName(), table);
		tableNames.add(table.getTableName());
	}

	public void Clear() {
		this.tables.clear();
		tableNames.clear();
	}

	public void Remove(String tableName) {
		this.tables.remove(tableName);
		// Only the first matching name is removed from the list.
		for (int i = 0; i < tableNames.size(); i++) {
			if (((String) this.tableNames.get(i)).equals(tableName)) {
				this.tableNames.remove(i);
				break;
			}
		}
	}

	public String getDataSetName() {
		return this.dataSetName;
	}

	public DataTable getTable(int index) {
		// Resolves the position to a name, then the name to a table.
		return (DataTable) this.tables.get(tableNames.get(index));
	}

	public DataTable getTable(String key) {
		return (DataTable) this.tables.get(key);
	}

	public int getTableCount() {
		return this.tables.size();
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}	
}
