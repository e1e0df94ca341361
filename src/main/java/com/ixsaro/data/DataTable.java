/*
 * Holds a named table of columns and rows plus its primary-key definition, and saves or loads it
 * with Java serialization. Columns and Rows are built with a back-reference to this table; DataRow
 * and DataRowCollection read pkColumns and pkIndexes directly to build and look up key strings.
 * Each setPrimaryKey overload fills pkColumns and pkIndexes, then calls Rows.Reindex so rows added
 * earlier are keyed too. Close nulls the collections, so the table can't be used afterwards.
 */
package com.ixsaro.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes" })
final public class DataTable implements Serializable {
	private static final long serialVersionUID = 50200904201009L;

	private String tableName = null;

	// pkColumns marks whether a key exists (Find checks it for null); pkIndexes gives the column
	// positions, in key order, that make up each key string.
	protected DataColumn[] pkColumns = null;
	protected int[] pkIndexes = null;

	public DataColumnCollection Columns = null;
	public DataRowCollection Rows = null;

	public DataTable() {
		tableName = "DataTable";

		Columns = new DataColumnCollection(this);
		Rows = new DataRowCollection(this);
	}

	public DataTable(String tablename) {
		this();
		this.tableName = tablename;
	}

	public final static DataTable readFromFile(String fileName) throws Exception {
		// The cast is outside the try, so a file holding another type fails with
		// ClassCastException rather than the wrapped message.
		return (DataTable)readObjectFromFile(fileName);
	}
	
	public final static Object readObjectFromFile(String fileName) throws Exception {
		InputStream inputStream = null;
		FileInputStream inputFrom = null;
		ObjectInputStream lookFile = null;

		Object nd = null;
		try {
			File readFile = new File(fileName);
			inputFrom = new FileInputStream(readFile);

			// An 8192-byte buffer sits between the file and the object stream.
			inputStream = new BufferedInputStream(inputFrom, 8192);
			lookFile = new ObjectInputStream(inputStream);

			nd = lookFile.readObject();
		} catch (Exception ex) {
			// Any failure, such as a missing file or an unknown class, is rethrown as a plain
			// Exception with a fixed prefix and the cause's message.
			throw new Exception("DataTable 파일로드 실패\n" + ex.getMessage());
		} finally {
			// Each close has its own try, so a null stream (opening failed earlier) or a failing
			// close doesn't skip the others.
			try {
				lookFile.close();
				lookFile = null;
			} catch (Exception ex) {
			}
			
			try {
				inputStream.close();
				inputStream = null;
			} catch (Exception ex) {
			}

			try {
				inputFrom.close();
				inputFrom = null;
			} catch (Exception ex) {
			}
		}
		return nd;
	}

	public final void Close() {
		Columns.finalize();
		Rows.finalize();

		// Runs last because it nulls Columns and Rows, which the two calls before it still use.
		finalize();
	}

	public final DataRow NewRow() {
		return new DataRow(this);
	}

	public final DataRow[] Select() {
		DataRow[] rows = new DataRow[Rows.getCount()];
		// Copies rows in insertion order; the array is new but the rows in it are shared.
		Iterator it = Rows.getTreeByIndex().iterator();
		for (int i = 0, size = rows.length; i < size; i++) {
			rows[i] = (DataRow) it.next();
		}
		return rows;
	}

	public void finalize() {
		pkColumns = null;
		pkIndexes = null;
		Columns = null;
		Rows = null;
	}

	public final DataColumnCollection getColumns() {
		return Columns;
	}

	public String getHashCodeData() {
		StringBuilder sb = new StringBuilder();
		DataRow dr = null;
		for (int i = 0, size = Rows.getCount(); i < size; i++) {
			dr = Rows.getRow(i);
			// Concatenates each row's toString in row order; null cells add nothing.
			sb.append(dr.toString());
		}
		return sb.toString();
	}

	public String getHashCodeSchema() {
		StringBuilder sb = new StringBuilder();
		DataColumn dc = null;
		for (int i = 0, size = Columns.getCount(); i < size; i++) {
			dc = Columns.getColumn(i);
			sb.append(dc.getName());
			// Null attributes add nothing, so each column contributes its name and set attributes
			// run together in this fixed order.
			sb.append((dc.getColumnSize() == null) ? "" : dc.getColumnSize().toString());
			sb.append((dc.getDataType() == null) ? "" : dc.getDataType().toString());
			sb.append((dc.getIsPK() == null) ? "" : dc.getIsPK().toString());
			sb.append((dc.getIsChangeable() == null) ? "" : dc.getIsChangeable().toString());
			sb.append((dc.getIsEncrypt() == null) ? "" : dc.getIsEncrypt().toString());
			sb.append((dc.getIsReferenceValue() == null) ? "" : dc.getIsReferenceValue().toString());
			sb.append((dc.getReferenceServiceName() == null) ? "" : dc.getReferenceServiceName().toString());
		}
		return sb.toString();
	}

	final public DataColumn[] getPkColumns() {
		return pkColumns;
	}

	public final DataRowCollection getRows() {
		return Rows;
	}

	public final String getTableName() {
		return tableName;
	}

	public void setColumns(DataColumnCollection columns) {
		// Points the collection back at this table before installing it.
		columns.setTable(this);
		this.Columns = columns;
	}

	public final void setPrimaryKey(int index) {
		pkColumns = new DataColumn[1];
		// The key column is a new DataColumn carrying only the name; the index is used as given.
		pkColumns[0] = new DataColumn(Columns.getColumnName(index));
		pkIndexes = new int[1];
		pkIndexes[0] = index;
		Rows.Reindex();
	}

	public final void setPrimaryKey(DataColumn column) {
		DataColumn[] columns = new DataColumn[1];
		columns[0] = column;

		pkColumns = new DataColumn[columns.length];
		pkIndexes = new int[pkColumns.length];

		for (int i = 0, size = pkColumns.length; i < size; i++) {
			pkColumns[i] = columns[i];
			// Only the passed column's name is used to find its position in Columns; the passed
			// object itself is kept in pkColumns.
			pkIndexes[i] = this.Columns.getColumn(pkColumns[i].getName()).getColumnIndex();
		}
		Rows.Reindex();
	}

	public final void setPrimaryKey(String column) {
		pkColumns = new DataColumn[1];
		pkColumns[0] = new DataColumn(column);
		pkIndexes = new int[1];
		pkIndexes[0] = Columns.getColumnIndex(column);
		Rows.Reindex();
	}

	public final void setPrimaryKey(List column) {
		pkColumns = new DataColumn[column.size()];
		pkIndexes = new int[column.size()];

		for (int i = 0, size = pkColumns.length; i < size; i++) {
			pkColumns[i] = new DataColumn(column.get(i).toString());
			// Each element's toString is taken as a column name, and list order becomes the order
			// of values in key strings.
			pkIndexes[i] = Columns.getColumnIndex(column.get(i).toString());
		}
		Rows.Reindex();
	}

	public final void setPrimaryKey(int[] index) {
		pkColumns = new DataColumn[index.length];
		pkIndexes = new int[index.length];

		for (int i = 0, size = pkColumns.length; i < size; i++) {
			pkColumns[i] = new DataColumn(Columns.getColumnName(index[i]));
			pkIndexes[i] = index[i];
		}
		Rows.Reindex();
	}

	public final void setPrimaryKey(DataColumn[] columns) {
		pkColumns = new DataColumn[columns.length];
		pkIndexes = new int[pkColumns.length];

		for (int i = 0, size = pkColumns.length; i < size; i++) {
			pkColumns[i] = new DataColumn(columns[i].getName());
			pkIndexes[i] = Columns.getColumnIndex(columns[i].getName());
		}
		Rows.Reindex();
	}

	public final void setPrimaryKey(String[] column) {
		pkColumns = new DataColumn[column.length];
		pkIndexes = new int[column.length];

		for (int i = 0, size = pkColumns.length; i < size; i++) {
			pkColumns[i] = new DataColumn(column[i]);
			pkIndexes[i] = Columns.getColumnIndex(column[i]);
		}
		Rows.Reindex();
	}

	public final void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public final Map[] toMapArray() {
		HashMap[] hashMapList = null;

		int rowCount = Rows.getCount();
		int columnCount = Columns.getCount();

		hashMapList = new HashMap[rowCount];

		DataRow dr;
		HashMap hashMap;

		String[] columnNames = Columns.getColumnNames();

		for (int i = 0; i < rowCount; i++) {
			dr = Rows.getRow(i);
			hashMap = new HashMap();
			for (int j = 0; j < columnCount; j++) {
				// Unlike DataRow.toMap, every column is present, with null for empty cells.
				hashMap.put(columnNames[j], dr.getColumn(columnNames[j]));
			}

			hashMapList[i] = hashMap;
		}

		return hashMapList;
	}

	public final void wirteHashCodeToFile(String hashFileName, String hash) throws Exception {
		// Serializes the hash String as an object, not as plain text.
		wirteToFile(hashFileName, hash);
	}

	public final void wirteToFile(String filename) throws Exception {
		wirteToFile(filename, this);
	}

	public final void wirteToFile(String fileName, Object nd) throws Exception {
		OutputStream outputStream = null;
		FileOutputStream outputTo = null;
		ObjectOutputStream saveFile = null;

		try {
			File writeFile = new File(fileName);
			outputTo = new FileOutputStream(writeFile);
			outputStream = new BufferedOutputStream(outputTo);
			saveFile = new ObjectOutputStream(outputStream);

			saveFile.writeObject(nd);
			// Flushed before closing so buffered bytes reach the file; failures are wrapped as in
			// readObjectFromFile.
			saveFile.flush();

		} catch (Exception ex) {
			throw new Exception("DataTable 파일쓰기 실패\n" + ex.getMessage());
		} finally {
			try {
				saveFile.close();
				saveFile = null;
			} catch (Exception ex) {
			}
			
			try {
				outputStream.close();
				outputStream = null;
			} catch (Exception ex) {
			}
			
			try {
				outputTo.close();
				outputTo = null;
			} catch (Exception ex) {
			}
			
		}
	}
}
