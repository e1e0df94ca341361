/*
 * Wraps one SQLite database of sales tables behind string-based helpers for insert, select, count,
 * update and delete. A caller builds the adapter with a Context, calls open so the nested helper
 * creates or upgrades the file and hands back the shared writable mDb handle, uses the helpers,
 * and calls close when done. Every column is declared TEXT, so values go in and come out as
 * strings. Transactions are driven by hand: startTran, then any helper calls, then succeedTran,
 * then endTran, all on the same open adapter.
 */
package net.milavio.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class MobizDbAdapter {

    /**
     * Used only by the upgrade log message in DatabaseHelper.
     */
    private static final String TAG = "NotesDbAdapter";
    /**
     * Table names shared by the CREATE statements and deleteAllData; callers pass them as
     * table_name to the generic helpers.
     */
    public static final String DATABASE_TABLE_COLLECTMASTER = "COLLECTMASTER";
    public static final String DATABASE_TABLE_ORDERDETAIL = "ORDERDETAIL";
    public static final String DATABASE_TABLE_ORDERMASTER = "ORDERMASTER";
    public static final String DATABASE_TABLE_CUST = "CUST";
    public static final String DATABASE_TABLE_DEPT = "DEPT";
    public static final String DATABASE_TABLE_EMP = "EMP";
    public static final String DATABASE_TABLE_CODE = "CODE";
    public static final String DATABASE_TABLE_ITEM = "ITEM";
    public static final String DATABASE_TABLE_LOGIN = "LOGIN";
    public static final String DATABASE_TABLE_SCHEDULE = "SCHEDULE";
        
    
    /**
     * Database creation sql statement
     */
     private static final String CREATE_TABLE_COLLECTMASTER =
         "CREATE TABLE " + DATABASE_TABLE_COLLECTMASTER + " ( "
         + "\t\tPK \t\t\t\t\tTEXT NOT NULL PRIMARY KEY,  "
         + "  \tPROCESSDIV  \t\tTEXT , "
         + "\t\tEMPSEQ \t\t\t\tTEXT , "
         + "\t\tCOLDATE \t\t\tTEXT , "
         + "\t\tCUSTSEQ \t\t\tTEXT , "
         + "  \tCOLDIV \t\t\t\tTEXT , "
         + "\t\tCOLAMT \t\t\t\tTEXT , "
         + "\t\tADMINNO  \t\t\tTEXT , "
         + "\t\tISSUEDATE \t\t\tTEXT , "
         + "\t\tDUEDATE \t\t\tTEXT , "
         + "\t\tISSUEMAN  \t\t\tTEXT , "
         + "\t\tENDORSE \t\t\tTEXT , "
         + "\t\tCARDDIV \t\t\tTEXT , "
         + "\t\tAPPLNO \t\t\t\tTEXT , "
         + "\t\tNOTICESEQ \t\t\tTEXT , "
         + "\t\tNOTICESERL  \t\tTEXT , "
         + "\t\tHALBU \t\t\t\tTEXT , "
         + "\t\tBANKNO \t\t\t\tTEXT , "
         + "\t\tBANKACCNO \t\t\tTEXT , "
         + "\t\tISVISIT \t\t\tTEXT , "
         + "\t\tISUP \t\t\t\tTEXT , "
         + "\t\tCARDCROPNAME \t\tTEXT , "
         + "\t\tHALBUNAME \t\t\tTEXT , "
         + "\t\tISPAYMENT \t\t\tTEXT , "
         + "\t\tCARDFULLDATA  \t\tTEXT , "
         + "\t\tEXPDATE \t\t\tTEXT , "
         + "\t\tRESAPPLDATE \t\tTEXT , "
         + "\t\tRESCARDCROPNAME  \tTEXT , "
         + "\t\tCOLTYPE \t\t\tTEXT , "
         + "\t\tCUSTNAME \t\t\tTEXT , "
         + "     RESCARDCROPCODE     TEXT    "
         + ");";    
     	

     /**
      * No key or uniqueness constraint, so inserting the same PK again adds another row rather
      * than failing.
      */
     private static final String CREATE_TABLE_ORDERDETAIL =
         "CREATE TABLE " + DATABASE_TABLE_ORDERDETAIL + " ("
         + "\t\tPK\t\t\t\tTEXT, "
         + "\t\tPROCESSDIV\t\tTEXT, "
         + "\t\tITEMSEQ\t\t\tTEXT, "
         + "\t\tITEMPRICE\t\tTEXT, "
         + "\t\tQTY\t\t\t\tTEXT, "
         + "\t\tISINCLUSEDVAT\tTEXT, "
         + "\t\tISNEAROVERTERM\tTEXT, "
         + "\t\tLOTNO\t\t\tTEXT, "
         + "\t\tISUP\t\t\tTEXT, "
         + "\t\tCUSTQTY\t\t\tTEXT, "
         + "\t\tITEMNAME\t\tTEXT   "
         + ");";      
    
    
     private static final String CREATE_TABLE_ORDERMASTER =
         "CREATE TABLE " + DATABASE_TABLE_ORDERMASTER + " ("
         + "\t\tPK\t\t\tTEXT, "
         + "\t\tPROCESSDIV\tTEXT, "
         + "\t\tORDERDATE\tTEXT, "
         + "\t\tEMPSEQ\t\tTEXT, "
         + "\t\tORDERTYPE\tTEXT, "
         + "\t\tCUSTSEQ\t\tTEXT, "
         + "\t\tISUP\t\tTEXT, "
         + "\t\tDATAKIND\tTEXT, "
         + "\t\tISVISIT\t\tTEXT   "
         + ");";     
     
     /**
      * CUSTSEQ is the primary key, so inserting an existing CUSTSEQ makes the ContentValues insert
      * return -1 and makes the positional insert throw SQLException.
      */
     private static final String CREATE_TABLE_CUST =
         "CREATE TABLE " + DATABASE_TABLE_CUST + " ("
		+ "\t\tCUSTSEQ\t\t\t\tTEXT NOT NULL PRIMARY KEY,"
		+ "\t\tCUSTNAME\t\t\tTEXT, "
		+ "\t\tPHONENO\t\t\t\tTEXT, "
		+ "\t\tBIZNO\t\t\t\tTEXT, "
		+ "\t\tOWNER\t\t\t\tTEXT, "
		+ "\t\tCHANNELNAME\t\t\tTEXT, "
		+ "\t\tZIPCODE\t\t\t\tTEXT, "
		+ "\t\tADDR1\t\t\t\tTEXT, "
		+ "\t\tADDR2\t\t\t\tTEXT, "
		+ "\t\tTRANSOPENDATE\t\tTEXT, "
		+ "\t\tTRANSCLOSEDATE\t\tTEXT, "
		+ "\t\tCREDITLMTAMT\t\tTEXT, "
		+ "\t\tROUNDDAY\t\t\tTEXT, "
		+ "\t\tREMAMT\t\t\t\tTEXT, "
		+ "\t\tNOTRECEIPTBOOK\t\tTEXT, "
		+ "\t\tPHAMERCYPOINT\t\tTEXT, "
		+ "\t\tEMPSEQ\t\t\t\tTEXT, "
		+ "\t\tFAXNO\t\t\t\tTEXT, "
		+ "\t\tLASTSALESDATE\t\tTEXT, "
		+ "\t\tLASTRECEIPTDATE\t\tTEXT, "
		+ "\t\tEMAIL\t\t\t\tTEXT, "
		+ "\t\tMOBILEPHONENO\t\tTEXT, "
		+ "\t\tMEDICALNO \t\t\tTEXT   "
		+ ");";     
     
     
     private static final String CREATE_TABLE_DEPT =
         "CREATE TABLE " + DATABASE_TABLE_DEPT + " ("
         + "\t\tDEPTSEQ\t\tTEXT NOT NULL PRIMARY KEY,"
         + "\t\tDEPTNAME\tTEXT   "
         + ");";     
     
     private static final String CREATE_TABLE_EMP =
         "CREATE TABLE " + DATABASE_TABLE_EMP + " ("
         + "\t\tEMPSEQ\t\tTEXT NOT NULL PRIMARY KEY, "
         + "\t\tEMPNAME\t\tTEXT, "
         + "\t\tDEPTSEQ\t\tTEXT   "
         + ");";       	
   
     /**
      * Rows are unique per MAJORSEQ and MINERSEQ pair, and both must be non-null; the same
      * MINERSEQ may repeat under different MAJORSEQ values.
      */
     private static final String CREATE_TABLE_CODE =
         "CREATE TABLE " + DATABASE_TABLE_CODE + " ( "
         + "        KIND\t\tTEXT , "
         + "        MINERSEQ \tTEXT NOT NULL , "         
         + "        MINERNAME \tTEXT , "
         + "\t\t   MAJORSEQ \tTEXT NOT NULL , "
         + "        MAJORNAME \tTEXT , "
         + "        SUBKIND \tTEXT , "
         + "        CONSTRAINT CODE_PK PRIMARY KEY(MAJORSEQ,MINERSEQ)  "
         + ");";  
     

     /**
      * Keyed on the DEPTSEQ and ITEMSEQ pair, so one ITEMSEQ can appear once under each DEPTSEQ.
      */
     private static final String CREATE_TABLE_ITEM =
         "CREATE TABLE " + DATABASE_TABLE_ITEM + " ("
		+ "\t\tDEPTSEQ\t\tTEXT, "
		+ "\t\tITEMSEQ\t\tTEXT, "
		+ "\t\tITEMNAME\tTEXT, "
		+ "\t\tSTDPRICE\tTEXT, "
		+ "\t\tITEMKIND\tTEXT, "
		+ "\t\tITEMSTATUS\tTEXT, "
		+ "\t\tISVAT\t\tTEXT,"
		+ "\t\tCONSTRAINT CODE_PK PRIMARY KEY(DEPTSEQ,ITEMSEQ)   "
		+ ");";
     
     
     private static final String CREATE_TABLE_LOGIN =
         "CREATE TABLE " + DATABASE_TABLE_LOGIN + " ("
         + "\t\tEMPSEQ \t\tTEXT NOT NULL PRIMARY KEY,"
         + "\t\tEMPNAME \tTEXT, "
         + "\t\tDEPTSEQ \tTEXT, "
         + "\t\tDEPTNAME \tTEXT "
         + "\t\t "
         + ");";  
     
     /**
      * No key, so repeated inserts for the same customer and date all stay in the table.
      */
     private static final String CREATE_TABLE_SCHEDULE =
         "CREATE TABLE " + DATABASE_TABLE_SCHEDULE + " ("
         + "\t\tVISITDATE\t\tTEXT, "
         + "\t\tVISITTIME\t\tTEXT, "
         + "\t\tCUSTSEQ\t\t\tTEXT, "
         + "\t\tCUSTNAME \t\tTEXT, "
         + "\t\tSALEPLAN\t\tTEXT, "
         + "\t\tMONEYPLAN\t\tTEXT, "
         + "\t\tPURCODE\t\t\tTEXT, "
         + "\t\tPURNAME\t\t\tTEXT, "
         + "\t\tMEMO\t\t\tTEXT, "
         + "\t\tISUP\t\t\tTEXT   "
         + ");";            
     
     /**
      * Created both in onCreate and in onUpgrade from version 1, so new installs and upgraded ones
      * end with the same set of tables.
      */
     private static final String CREATE_TABLE_CARDDATA =
         "CREATE TABLE CARD (" 
         + "    COL_DATE    TEXT,"
         + "   COL_DATA    TEXT "
         + ");";
     
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    public static final String KEY_ROWID = "_id";

    public static final String DATABASE_NAME = "MEDIDB";
    /**
     * Raising this makes getWritableDatabase call onUpgrade on devices that already hold an older
     * file.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Both stay null until open runs, so any helper called before open throws
     * NullPointerException.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Runs only when the database file does not exist yet, creating all eleven tables in
        	// one pass.
        	Log.w("WJKIM","DB onCreate");
        	db.execSQL(CREATE_TABLE_CODE);
        	db.execSQL(CREATE_TABLE_COLLECTMASTER);
        	db.execSQL(CREATE_TABLE_CUST);
        	db.execSQL(CREATE_TABLE_DEPT);
        	db.execSQL(CREATE_TABLE_EMP);
        	db.execSQL(CREATE_TABLE_ITEM);
        	db.execSQL(CREATE_TABLE_LOGIN);
        	db.execSQL(CREATE_TABLE_ORDERDETAIL);
        	db.execSQL(CREATE_TABLE_ORDERMASTER);
        	db.execSQL(CREATE_TABLE_SCHEDULE);
        	db.execSQL(CREATE_TABLE_CARDDATA);
        	
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Only the CARD table is added when coming from version 1; the other tables and their
            // rows are left as they are.
            if (oldVersion < 2) {
            	db.execSQL(CREATE_TABLE_CARDDATA);
            }            
        }
    }    

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public MobizDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public MobizDbAdapter open() throws SQLException {
        // Each call builds a new helper; getWritableDatabase creates the file or runs onUpgrade on
        // first use and throws if the database cannot be opened.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closes the database held by the helper; mDb keeps its reference, so call open again
        // before any further helper call.
        mDbHelper.close();
    }


    /**
     * Insert a row built from the given column names and values.
     * 
     * @param table_name the table to insert into
     * @param col_name the column names
     * @param col_value the values, in the same order as the column names
     * @return rowId or -1 if failed
     */

    public long insertData(String table_name, String[] col_name, String[] col_value) {
        ContentValues initialValues = new ContentValues();

        // col_value must be at least as long as col_name or this throws
        // ArrayIndexOutOfBoundsException; extra values are ignored. Example: names {CUSTSEQ,
        // CUSTNAME} and values {100, A} give a two-entry row.
        for( int i = 0; i < col_name.length ; i++){
        	initialValues.put(col_name[i], col_value[i]);
        }
        return mDb.insert(table_name, null, initialValues);
    }
    
    
    public void insertData(String table_name, String[] col_values){
    	String sql;
    	Object[] bindArgs = new Object[col_values.length];
    	
    	// No column list is given, so col_values must supply one value per table column in
    	// declaration order; three values build INSERT INTO t VALUES(?,?,?); and a count mismatch
    	// makes execSQL throw SQLException.
    	sql = "INSERT INTO " + table_name + " VALUES(";
		
		for( int i = 0 ; i < col_values.length ; i++ ){
			if( i > 0 ) sql += ",";
			sql += "?";
			// String.valueOf turns a null element into the text null rather than an SQL NULL.
			bindArgs[i] = String.valueOf(col_values[i]);
		}
		sql += ");";
		
		Log.i("INSERT SQL ", sql);
		mDb.execSQL(sql, bindArgs);
    }
    
    public void startTran(){
    	// Writes made between this and endTran are committed together only if succeedTran was
    	// called; otherwise endTran rolls them all back.
    	mDb.beginTransaction();
    }

    public void succeedTran(){
    	mDb.setTransactionSuccessful();
    }
    
    public void endTran(){
    	mDb.endTransaction();
    }
    
    public void execQuery(String sql){
    	// Runs a single statement that returns no rows; use the select helpers for queries.
    	mDb.execSQL(sql);
    }

    /**
     * Delete the rows whose column equals the given value
     * 
     * @param table_name the table to delete from
     * @param col_name the column to compare
     * @param col_value the value, inserted into the where clause as is
     * @return true if deleted, false otherwise
     */
    public boolean deleteData(String table_name,String col_name, String col_value) {
    	Log.i("delete item", table_name + " table " + col_name + " = " + col_value);
        // col_value is pasted into the where clause without quotes, so a text value must carry its
        // own, e.g. col_name CUSTSEQ with col_value '100' gives CUSTSEQ='100'. Returns true when
        // at least one row was removed.
        return mDb.delete(table_name, col_name + "="+col_value , null) > 0;
    }

    public boolean deleteData(String table_name,String strWhere) {
        // A null strWhere removes every row in the table.
        return mDb.delete(table_name, strWhere , null) > 0;
    }

    public boolean deleteData(String table_name,String strWhere, String[] whereArgs) {
        // Each ? in strWhere is bound in order to the matching element of whereArgs.
        return mDb.delete(table_name, strWhere , whereArgs) > 0;
    }

    /**
     * 코드, 거래처, 부서, 사원, 품목 테이블 전부 삭제
     */
    public void deleteAllData() throws SQLException {
		// Order, collection, login, schedule and card rows are kept; the five deletes are not
		// atomic unless the caller wraps them in startTran and endTran.
		mDb.delete(DATABASE_TABLE_CODE, null, null);
		mDb.delete(DATABASE_TABLE_CUST, null, null);
		mDb.delete(DATABASE_TABLE_DEPT, null, null);
		mDb.delete(DATABASE_TABLE_EMP, null, null);
		mDb.delete(DATABASE_TABLE_ITEM, null, null);
	}


    
    public Cursor selectData(String table_name,String[] cols){
    	// Returns every row of the given columns with the cursor before the first row; the caller
    	// reads and closes it.
    	return mDb.query(table_name, cols, null, null, null, null, null);
    }

    /**
     * Returns the first matching row's value, or an empty string when nothing matches; with no
     * ordering, which row comes first among several matches is not fixed.
     */
    public String selectOneStrColumn(String colName, String table_name, String strWhere) throws SQLException {
        Cursor mCursor =
        		mDb.query(table_name, new String[] {colName},strWhere,null,null,null,"");
        
        if( mCursor.getCount() > 0 ){
        	mCursor.moveToFirst();
            Log.i("selectOneStrColumn return string : ", mCursor.getString(0));
            return mCursor.getString(0);
        }else{
        	return "";
        }
        	           
    }
    
    public int countData(String table_name){
		// Counts by fetching all rows and asking the cursor for its size.
		return mDb.rawQuery("select * from " + table_name,null).getCount();
	}

    public int countData(String table_name,String strWhere){
		// strWhere is appended after where, so it must be a non-empty valid expression, e.g.
		// ISUP='N'.
		return mDb.rawQuery("select * from " + table_name + " where " + strWhere,null).getCount();
	}    
    
    public Cursor selectData(String table_name, String[] strCols,String strWhere,String strOrder) throws SQLException{
    	
    	Log.i("selectData tableName", table_name);

        // The first argument true makes this SELECT DISTINCT, so identical rows over strCols come
        // back once; null strWhere and strOrder mean all rows in storage order.
        Cursor mCursor =
        		mDb.query(true, table_name, strCols,
        		strWhere,
        		null, null, null, strOrder, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        // The returned cursor already sits on its first row, or past the end when empty, so
        // callers check getCount before reading.
        mCursor.moveToFirst();
        
        return mCursor;
    }
    
    /**
     * Copies the selectData result into a list of maps keyed by column name, one map per distinct
     * row; an empty result gives an empty list.
     */
    public ArrayList<HashMap<String, String>> selectDataTable(String table_name, 
    		String[] strCols,String strWhere,String strOrder) throws SQLException{
    	
    	Cursor cursor = selectData(table_name,strCols,strWhere,strOrder);
    	ArrayList<HashMap<String, String>> resultTbl = new ArrayList<HashMap<String,String>>();
    	HashMap<String, String> row;
    	
    	// The check is needed because the do-while reads a row before testing moveToNext, which
    	// would fail on an empty cursor.
    	if( cursor.getCount() > 0 ){
    		cursor.moveToFirst();
    		
    		do{
    			row = new HashMap<String, String>();
    			for( int i =0; i < cursor.getColumnCount(); i++){				
    				row.put(cursor.getColumnName(i), cursor.getString(i));    				
    			}
    			resultTbl.add(row);    
    			
    		}while( cursor.moveToNext());    		
    	}
    	
    	return resultTbl;
    	
    }
    
    
    
    
    /**
     * Update the rows matching the where clause with the given column values
     * 
     * @param table_name the table to update
     * @param up_names the columns to set
     * @param up_values the new values, in the same order as the columns
     * @param strWhere the where clause selecting the rows
     * @return true if any row was updated, false otherwise
     */
    public boolean updateData(String table_name,String[] up_names, String[] up_values, String strWhere ) {
        
    	// up_values must be at least as long as up_names; a null strWhere updates every row, and
    	// the result is true when at least one row changed.
    	ContentValues args = new ContentValues();

        for( int i = 0; i < up_names.length ; i++){
            args.put(up_names[i], up_values[i]);        	
        }

        return mDb.update(table_name, args, strWhere , null) > 0;
    }

    

}
