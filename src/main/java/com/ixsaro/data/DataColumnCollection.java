/*
 * Keeps a table's columns both in insertion order and by name, giving each new column the next
 * index and a link to the owning table. Every Add overload appends to the list, puts the column
 * into the name map and advances count. As a result, count equals the list size and each column's
 * index matches its list position when added. Lookups by position read the list, and lookups by
 * name read the map.
 */
package com.ixsaro.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class DataColumnCollection implements Serializable {
    private static final long serialVersionUID = 40200904201009L;

    /**
     * The next index to hand out; every Add increments it at the end.
     */
    private int count = 0;
    private DataTable table = null;
    private ArrayList columns = null;
    private HashMap columnsByName = null;

    /**
     * This constructor leaves the list and map null, so Add and the getters throw
     * NullPointerException unless the DataTable constructor was used.
     */
    DataColumnCollection() {
    }

    DataColumnCollection(DataTable objTable) {
        table = objTable;
        columns = new ArrayList();
        columnsByName = new HashMap();
    }

    /**
     * Default names come from the current count, so the third column added becomes COLUMN2.
     */
    public final void Add() {
        DataColumn column = new DataColumn();

        column.setTable(this.table);
        column.setColumnIndex(count);
        column.setName(new StringBuilder(10).append("COLUMN").
                       append(Integer.toString(count)).toString());

        columns.add(column);
        columnsByName.put(column.getName(), column);

        count++;
    }

    /**
     * Overwrites the given column's table and index. A null or empty name is replaced by the
     * default, such as COLUMN0 for the first column.
     */
    public final void Add(DataColumn column) {
        column.setTable(this.table);
        column.setColumnIndex(count);
        if (column.getName() == null || column.getName().length() <= 0) {
            column.setName(new StringBuilder(10).append("COLUMN").
                           append(Integer.toString(count)).toString());
        }

        columns.add(column);
        // If the name is already in the map, the entry is replaced, so name lookups find the
        // newest column while the list keeps both.
        columnsByName.put(column.getName(), column);

        count++;
    }

    /**
     * Unlike the DataColumn overload, this gives no default name, and a null name becomes a null
     * key, which HashMap accepts.
     */
    public final void Add(String columnName) {
        DataColumn column = new DataColumn();

        column.setTable(this.table);
        column.setColumnIndex(count);
        column.setName(columnName);

        columns.add(column);
        columnsByName.put(columnName, column);

        count++;
    }

    /**
     * columnName becomes the column name and its map key.
     */
    public final void Add(String columnName, Integer columnSize, String dataType, Boolean isPK, Boolean isChangeable, Boolean isEncrypt, Boolean isReferenceValue, String referenceServiceName) {
        DataColumn column = new DataColumn();
        
        column.setTable(this.table);
        column.setColumnIndex(count);
        column.setName(columnName);
        column.setColumnSize(columnSize);
        column.setDataType(dataType);
        column.setIsPK(isPK);
        column.setIsChangeable(isChangeable);
        column.setIsEncrypt(isEncrypt);
        column.setIsReferenceValue(isReferenceValue);
        column.setReferenceServiceName(referenceServiceName);
        
        columns.add(column);
        columnsByName.put(columnName, column);
        
        count++;
    }
    /**
     * A null array adds nothing; each name goes through Add(String) in array order.
     */
    public final void Add(String[] columnNames) {
        if (columnNames != null) {
            for (int i = 0; i < columnNames.length; i++) {
                Add(columnNames[i]);
            }
        }
    }

    public void finalize() {
        table = null;
        columns = null;
        columnsByName = null;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to count-1.
     */
    public final DataColumn getColumn(int columnIndex) {
        return (DataColumn)columns.get(columnIndex);
    }

    public final DataColumn getColumn(String columnName) {
        return (DataColumn)columnsByName.get(columnName);
    }

    /**
     * Reads the map, so with duplicate names it returns the index of the last column added under
     * that name.
     */
    public final int getColumnIndex(String columnName) {
        DataColumn column = (DataColumn)columnsByName.get(columnName);
        return ( (column == null) ? -1 : column.getColumnIndex());
    }

    public final String getColumnName(int columnIndex) {
        DataColumn column = (DataColumn)columns.get(columnIndex);
        return column.getName();
    }

    public final String[] getColumnNames() {
        String[] columnNames = new String[columns.size()];

        for (int i = 0; i < columns.size(); i++) {
            columnNames[i] = ( (DataColumn)columns.get(i)).getName();
        }

        return columnNames;
    }

    public final int getCount() {
        return count;
    }

    public final DataTable getTable() {
        return table;
    }

    public final void setTable(DataTable objTable) {
        this.table = objTable;
    }
}
