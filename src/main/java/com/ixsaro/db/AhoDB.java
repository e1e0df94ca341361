/*
 * Stores and reads tabular data in an SQLite file whose path is fixed at construction or through
 * setDatabasePath. Each public operation opens the database read-write, creating the file if
 * needed, does its work and closes it in a finally block, so no connection is held between calls;
 * open and close share the single database field. Tables get an autoincrement _id plus TEXT
 * columns. Inserts and deletes run over every DataTable row inside one transaction, and selects
 * copy cursor rows as strings into a new DataTable. Failures are rethrown as Exception with a "DB
 * Error : " prefix.
 */
package com.ixsaro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsaro.data.DataRow;
import com.ixsaro.data.DataTable;

import java.io.File;

public class AhoDB {
	private static final int version = 1;

	private String databasePath = "";

	private SQLiteOpenHelper openHelper = null;
	private SQLiteDatabase database = null;
	
	public AhoDB(Context context, String dbName) {
		if (context != null && dbName != null) {
			// Without a context or a name the path stays empty, so the folder step below finds no
			// slash and any later open throws.
			databasePath = context.getDatabasePath(dbName).getAbsolutePath();
		}
		
		// databasePath 폴더가 없으면 생성..
		if (databasePath != null) {
			// The parent folder is cut at the last slash, e.g. "/x/databases/app.db" gives
			// "/x/databases"; pos must exceed 0, so a file directly under the root is skipped.
			int pos = databasePath.lastIndexOf("/");
			
			if (pos > 0) {
				String dbFolder = databasePath.substring(0, pos);
				
				File fd = new File(dbFolder);
				
				if (!fd.exists() || !fd.isDirectory()) {
					// 폴더가 없으면 생성..
					fd.mkdirs();
				}
			}
		}
	}
	
	public AhoDB(String databasePath)
	{
		this.databasePath = databasePath;
	}

	protected void close() {
		if (database != null) {
			// A transaction still open here has not been marked successful, so ending it rolls
			// back its changes.
			if (database.inTransaction()) {
				database.endTransaction();
			}
			
			database.close();
			database = null;
		}
	}

	/**
	 * The existing table is dropped first, so its rows are lost. For ("emp", {"name","dept"},
	 * {"dept"}) the SQL is "CREATE TABLE emp(_id INTEGER PRIMARY KEY AUTOINCREMENT , name TEXT,
	 * dept TEXT);" then "CREATE INDEX idx_emp_dept ON emp(dept);".
	 */
	public void createTable(String tableName, String[] columnNames, String[] indexColumnNames)
			throws Exception {
		try {
			// == open ==================
			open(true);

			database.beginTransaction();

			database.execSQL("DROP TABLE IF EXISTS " + tableName);

			// == table ==================
			StringBuilder sb = new StringBuilder();

			sb.append("CREATE TABLE ");
			sb.append(tableName);
			sb.append("(");
			sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT ");

			for (int i = 0; i < columnNames.length; i++) {
				sb.append(", ");
				sb.append(columnNames[i]);
				sb.append(" TEXT");
			}

			sb.append(");");

			database.execSQL(sb.toString());

			// == index ==================
			if (indexColumnNames != null && indexColumnNames.length > 0) {
				for (int i = 0; i < indexColumnNames.length; i++) {
					String tempIndex = indexColumnNames[i];
					String tempColumn = indexColumnNames[i];
					
					// The builder is reused, so it is emptied before each index statement.
					sb.delete(0, sb.length());
					
					sb.append("CREATE INDEX ");
					sb.append("idx_");
					sb.append(tableName);
					sb.append("_");
					sb.append(tempIndex);
					
					sb.append(" ON ");
					sb.append(tableName);
					sb.append("(");
					sb.append(tempColumn);
					sb.append(");");
					
					database.execSQL(sb.toString());
				}
			}

			// Only reached when every statement succeeded; any earlier exception skips it, and
			// endTransaction in finally then rolls back the drop, the create and the indexes
			// together.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new Exception("DB Error : " + e.getMessage());
		} finally {
			// == end ====================
			if (database != null) {
				database.endTransaction();
			}

			// == close ==================
			close();
		}
	}

	/**
	 * Deletes one database row per DataTable row, matching on all key columns. Keys {"a","b"} give
	 * "DELETE FROM t WHERE a = ?  AND b = ? ;", bound from each row's a and b values.
	 */
	public void deleteData(String tableName, DataTable table, String[] pkColumnNames)
			throws Exception {
		try {
			if (pkColumnNames != null && pkColumnNames.length > 0) {
				// == open ==================
				open(true);

				database.beginTransaction();

				StringBuilder sb = new StringBuilder();
				sb.append("DELETE FROM ");
				sb.append(tableName);
				sb.append(" WHERE ");

				for (int i1 = 0; i1 < pkColumnNames.length; i1++) {
					if (i1 > 0) {
						sb.append(" AND ");
					}

					sb.append(pkColumnNames[i1]);
					sb.append(" = ? ");
				}

				sb.append(";");

				String sql = sb.toString();

				// == delete ==================
				Object[] whereKeys = new Object[pkColumnNames.length];

				for (int i1 = 0; i1 < table.Rows.getCount(); i1++) {
					DataRow row = table.Rows.getRow(i1);

					for (int i2 = 0; i2 < whereKeys.length; i2++) {
						whereKeys[i2] = row
								.getColumn(pkColumnNames[i2]);
					}

					database.execSQL(sql, whereKeys);
				}

				database.setTransactionSuccessful();
			} else {
				// Thrown before open, so database stays null and the finally block skips
				// endTransaction; the catch still adds the "DB Error : " prefix.
				throw new Exception("pkColumnNames is null or empty");
			}
		} catch (Exception e) {
			throw new Exception("DB Error : " + e.getMessage());
		} finally {
			// == end ====================
			if (database != null) {
				database.endTransaction();
			}

			// == close ==================
			close();
		}
	}

	public void dropTable(String tableName) throws Exception {
		try {
			// == open ==================
			open(true);

			// Runs without a transaction, as a single statement.
			database.execSQL("DROP TABLE IF EXISTS " + tableName);
		} catch (Exception e) {
			throw new Exception("DB Error : " + e.getMessage());
		} finally {
			// == close ==================
			close();
		}
	}

	public void execSQL(String sql)throws Exception {
		execSQL(sql, null);
	}

	public void execSQL(String sql, Object[] parameters)
			throws Exception
	{
		try {
			open(true);

			// A null or empty array runs the SQL without bindings.
			if (parameters != null && parameters.length > 0)
			{
				database.execSQL(sql, parameters);
			}
			else
			{
				database.execSQL(sql);
			}
		} catch (Exception e) {
			throw new Exception("DB Error : " + e.getMessage());
		} finally {
			close();
		}
	}

	// getters / setters
	// ===============================================
	public String getDatabasePath() {
		return databasePath;
	}

	// insert
	// ===============================================
	public void insertData(String tableName, DataTable table) throws Exception {
		try {
			// == open ==================
			open(true);

			database.beginTransaction();

			StringBuilder sqlCol = new StringBuilder();
			StringBuilder sqlVal = new StringBuilder();

			sqlCol.append("INSERT INTO ");
			sqlCol.append(tableName);
			sqlCol.append("(");

			// == column ==================
			for (int i = 0; i < table.Columns.getCount(); i++) {
				if (i > 0) {
					sqlCol.append(",");
					sqlVal.append(",");
				}

				sqlCol.append(table.Columns.getColumnName(i));
				sqlVal.append("?");
			}

			sqlCol.append(") VALUES (");
			sqlCol.append(sqlVal.toString());
			sqlCol.append(");");

			String sql = sqlCol.toString();

			// == insert ==================
			for (int i1 = 0; i1 < table.Rows.getCount(); i1++) {
				DataRow row = table.Rows.getRow(i1);

				Object[] params = row.getItemArray();

				database.execSQL(sql, params);
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			throw new Exception("DB Error : " + e.getMessage());
		} finally {
			// == end ====================
			if (database != null) {
				database.endTransaction();
			}

			// == close ==================
			close();
		}
	}

	// is table
	// ===============================================
	public boolean isTable(String tableName) throws Exception {
		boolean result = false;
		Cursor cursor = null;

		try {
			// == open ==================
			open(true);

			// == sql ==================
			StringBuilder sb = new StringBuilder();

			sb.append("SELECT count(*) FROM sqlite_master");
			sb.append(" WHERE type = 'table'");
			sb.append(" AND name = ?");
			sb.append(" ");			

			String sql = sb.toString();

			// == select ==================
			cursor = database.rawQuery(sql, new String[] { String.valueOf(tableName) });

			cursor.moveToFirst();

			int cntCursor = cursor.getInt(0);

			result = (cntCursor > 0) ? true : false;
		} catch (Exception e) {
			throw new Exception("DB Error : " + e.getMessage());
		} finally {
			// == close ==================
			if (cursor != null) {
				cursor.close();
			}

			// close
			close();
		}

		return result;
	}

	/**
	 * Assigns the shared database field that every caller uses after this returns;
	 * CREATE_IF_NECESSARY makes the file when it does not exist yet.
	 */
	protected void open(boolean isWritable) throws Exception {
		if (databasePath != null && databasePath.length() > 0) {
			int openFlags = (isWritable) ?
					SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE :
						SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READONLY;
			
			database = SQLiteDatabase.openDatabase(databasePath, null, openFlags);
		} else {
			throw new Exception("'databasePath' is null or empty.");
		}

	}

	// select
	// ===============================================
	public DataTable selectData(String sql) throws Exception {
		return selectData(sql, null);
	}

	/**
	 * Returns null when the result has no columns, an empty DataTable when it has columns but no
	 * rows, and otherwise one DataRow per result row with every value read through getString.
	 */
	public DataTable selectData(String sql, String[] selectionArgs)	throws Exception {
		DataTable dataTable = null;

		Cursor cursor = null;

		try {
			// == open ==================
			open(true);

			// == select ==================
			if (selectionArgs != null && selectionArgs.length > 0)
			{
				cursor = database.rawQuery(sql, selectionArgs);
			}
			else
			{
				// An empty argument array is passed as null, meaning the SQL has no placeholders.
				cursor = database.rawQuery(sql, null);
			}

			int cntCol = 0;

			// == columns ==================
			if (cursor != null) {
				cntCol = cursor.getColumnCount();

				if (cntCol > 0) {
					dataTable = new DataTable();

					String[] columnNames = cursor.getColumnNames();

					dataTable.Columns.Add(columnNames);
				}
			}

			// == rows ==================
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DataRow tempRow = dataTable.NewRow();

					for (int idx = 0; idx < cntCol; idx++) {
						tempRow.setColumn(idx, cursor.getString(idx));
					}

					dataTable.Rows.Add(tempRow);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new Exception("DB Error : " + e.getMessage());
		} finally {
			// == close ==================
			if (cursor != null) {
				cursor.close();
			}

			// == close ==================
			close();
		}

		return dataTable;
	}

	/**
	 * The table name is concatenated into the SQL unchanged.
	 */
	public DataTable selectDataAll(String tableName) throws Exception {
		String sql = "SELECT * FROM " + tableName;

		return selectData(sql, null);
	}

	/**
	 * Takes effect at the next open, since no connection is kept between calls.
	 */
	public void setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
	}
}
