/*
 * Static helpers for an Android client: alert dialogs, a stream-to-bytes reader, readers for
 * status fields in a response DataSet, and storage in two private SharedPreferences files. The
 * session and server URL live in "AnyWay", while sync service info and field lists live in
 * "AnyWaySync". Field lists are saved as one slash-joined string and split on "/" when loaded.
 * Each response reader looks only at the first row of the table named "default". It falls back to
 * an empty or false result when the DataSet, table or row is missing.
 */
package com.ixsaro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AhoUtil {
	public static void MessageBox(Context context, String strTitle, String strMsg) {
		Log.d("test", "MessageBox");
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(strTitle);
		dialog.setMessage(strMsg);
		dialog.setCancelable(false);
		dialog.setPositiveButton("Close", null);
		dialog.show();
	}
	
	/**
	 * The context is cast to Activity before the flag is checked, so it must be an Activity even
	 * when isFinishActivity is false. With the flag set, pressing Close finishes that Activity.
	 */
	public static void MessageBox(Context context, String strTitle, String strMsg, boolean isFinishActivity) {
		Activity activity = (Activity)context;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(strTitle);
		dialog.setMessage(strMsg);
		dialog.setCancelable(false);
		if (isFinishActivity) dialog.setPositiveButton("Close", new FinishActivityListener(activity));
		else dialog.setPositiveButton("Close", null);
		dialog.show();
	}
	
	public static void SaveSession(Context context, String strSession) {
		SharedPreferences pref = context.getSharedPreferences("AnyWay", context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(AhoKeyword.ANYWAY_HEADER_AnySession, strSession);
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}
	
	public static byte[] getBytesFromFile(File file) throws Exception {
	    InputStream in = new FileInputStream(file);    
	    return getBytesFromStream(in);
	}
	
	public static byte[] getBytesFromStream(InputStream in) throws Exception {
	    // The buffer is sized from available(), an estimate of the bytes readable without
	    // blocking, and only that many bytes are read. The stream is closed only after a full
	    // read.
	    long length = in.available();
	    if (length > Integer.MAX_VALUE) {
	        // File is too large
	        throw new Exception("File is too large");
	    }
	    byte[] bytes = new byte[(int)length];
	    int offset = 0;
	    int numRead = 0;
	    while (offset < bytes.length 
	           && (numRead=in.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }
	    // read returned -1 before the buffer filled, so the stream ended early.
	    if (offset < bytes.length) {
	        throw new IOException("Could not completely read stream.");
	    }
	    in.close();
	    return bytes;
	}
	
	public static String getResponseMessage(DataSet dataset) {
		DataTable dt = null;
		String strMessage = "";
		if (dataset != null) { 
			dt = dataset.getTable("default");
			if (dt != null) {
				if (dt.Rows.getCount() > 0)
					strMessage = dt.Rows.getRow(0).getColumn("statemsg").toString();
			}
		}
		return strMessage;
	}
	
	public static String getSession(DataSet dataset) {
		DataTable dt = null;
		String strSession = "";
		if (dataset != null) { 
			dt = dataset.getTable("default");
			if (dt != null) {
				if (dt.Rows.getCount() > 0)
					strSession = dt.Rows.getRow(0).getColumn("session").toString();
			}
		}
		return strSession;
	}
	
	/**
	 * Success means the statecode text is exactly "0". For example, "00" or a missing row gives
	 * false.
	 */
	public static boolean isResponseSuccess(DataSet dataset) {
		DataTable dt = null;
		boolean isSuccess = false;
		if (dataset != null) { 
			dt = dataset.getTable("default");
			if (dt != null) {
				if (dt.Rows.getCount() > 0 && dt.Rows.getRow(0).getColumn("statecode").toString().equals("0"))
					isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	public static String loadSession(Context context) {
		SharedPreferences pref = context.getSharedPreferences("AnyWay", context.MODE_PRIVATE);
		// "init" is returned when no session has been saved.
		return pref.getString(AhoKeyword.ANYWAY_HEADER_AnySession, "init");
	}
	
	public static String loadSyncServiceInfo(Context context, String strKey) {
		SharedPreferences pref = context.getSharedPreferences("AnyWaySync", context.MODE_PRIVATE);
		return pref.getString(strKey, "");
	}
	
	public static String[] loadSyncServiceSchemeField(Context context, String strKey) {
		SharedPreferences pref = context.getSharedPreferences("AnyWaySync", context.MODE_PRIVATE);
		// For example, a stored "id/name" gives {"id","name"}. A missing key gives "", which
		// splits into one empty string.
		return (pref.getString(strKey+"_Field", "")).split("/");
	}
	
	public static String[] loadSyncServiceSchemePKField(Context context, String strKey) {
		SharedPreferences pref = context.getSharedPreferences("AnyWaySync", context.MODE_PRIVATE);
		return (pref.getString(strKey+"_FieldPK", "")).split("/");
	}
	
	public static String loadSyncURI(Context context) {
		SharedPreferences pref = context.getSharedPreferences("AnyWay", context.MODE_PRIVATE);
		return pref.getString(AhoKeyword.ANYWAY_SESSION_ServerUrl, "");
	}
	
	public static void saveSyncServiceInfo(Context context, String strKey, String strValue) {
		SharedPreferences pref = context.getSharedPreferences("AnyWaySync", context.MODE_PRIVATE);
		// Only the first value saved under a key is kept. Later calls for that key leave the
		// stored value unchanged.
		if (!pref.contains(strKey)) {
			Editor editor = pref.edit();
			editor.putString(strKey, strValue);
			editor.commit();
		}
	}
	
	private static final String COLUMN_START_TAG		= "<column><name>";
	private static final String COLUMN_END_TAG			= "</column>";
	private static final String NAME_TYPE_SEPARATOR_TAG	= "</name><type>";
	
	public static void saveSyncServiceSchemeField(Context context, String strKey, String strValue) {
		SharedPreferences pref = context.getSharedPreferences("AnyWaySync", context.MODE_PRIVATE);
		// Worked example:
		// "<column><name>id</name><type>int</type></column><column><name>nm</name><type>text</type></column>"
		// splits into one fragment per column. Each fragment yields the text between its last
		// "<column><name>" and "</name><type>". The builder becomes "/id/nm", which is stored as
		// "id/nm" once the leading slash is cut.
		String col[] = strValue.split(COLUMN_END_TAG);
		StringBuilder contentString = new StringBuilder();
		int nameStart = 0, nameEnd = 0;
		for (String str:col) {
			nameStart = str.lastIndexOf(COLUMN_START_TAG) + COLUMN_START_TAG.length();
			nameEnd = str.indexOf(NAME_TYPE_SEPARATOR_TAG);
			// Fragments without a name, such as the text after the last "</column>", give
			// nameEnd - nameStart <= 0 and are skipped.
			if (nameEnd - nameStart > 0) contentString.append("/"+str.substring(nameStart, nameEnd));
		}
		Editor editor = pref.edit();
		editor.putString(strKey+"_Field", contentString.toString().substring(1));
		editor.commit();
	}
	
	public static void saveSyncServiceSchemePKField(Context context, String strKey, String[] strValue) {
		SharedPreferences pref = context.getSharedPreferences("AnyWaySync", context.MODE_PRIVATE);
		StringBuilder contentString = new StringBuilder();
		// Each key is prefixed with "/", so {"a","b"} builds "/a/b" and substring(1) stores "a/b".
		for (String str:strValue) contentString.append("/"+str);
		Editor editor = pref.edit();
		editor.putString(strKey+"_FieldPK", contentString.toString().substring(1));
		editor.commit();
	}
	
	public static void saveSyncURI(Context context, String strKey) {
		SharedPreferences pref = context.getSharedPreferences("AnyWay", context.MODE_PRIVATE);
		// The URL is written only once; this method never overwrites a stored URL.
		if (!pref.contains(AhoKeyword.ANYWAY_SESSION_ServerUrl)) {
			Editor editor = pref.edit();
			editor.putString(AhoKeyword.ANYWAY_SESSION_ServerUrl, strKey);
			editor.commit();
		}
	}
	
	/**
	 * Names, columns and row maps are appended with no separators between them. The dataset must
	 * not be null.
	 */
	public static String toString(DataSet dataset) {
		StringBuilder contentString = new StringBuilder();
		contentString.append("DataSet");
		DataTable dt = null;
		for (int i=0; i<dataset.getTableCount(); i++) {
			dt = dataset.getTable(i);
			contentString.append("DataTable Name : " + dt.getTableName());
			for (int j=0; j<dt.Columns.getCount(); j++) {
				contentString.append("column" + j + " : " +dt.Columns.getColumnName(j));
			}
			for (int x=0; x<dt.Rows.getCount(); x++) {
				contentString.append("row" + x + " : " + dt.Rows.getRow(x).toMap().toString());
			}
		}
		return contentString.toString();
	}
	
}
