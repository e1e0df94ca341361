/*
 * Shared fixtures for the tests: a parameter builder that fixes the key, site, business, user and
 * auth URL; a one-row "item" DataSet whose name needs XML escaping; and a Robolectric activity.
 * Tests compare answers against NAME, so it must survive every encoding path unchanged.
 */
package com.ixsaro;

import android.app.Activity;
import android.content.Context;

import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;
import com.ixsaro.network.AhoHttpParameter;

import org.robolectric.Robolectric;

/** Test helpers for the library's jobs: what a caller builds to call the AhoServer stand-in. */
public final class Caller {
	/** The API key the tests' AhoServer accepts. */
	public static final String KEY = "test-api-key";
	/** An item name that needs escaping in XML and holds Hangul. */
	public static final String NAME = "감기약 <500mg> & \"정\" 'x'";

	/** A request as a caller sets it up: the key request at base/auth, the call at base + page. */
	public static AhoHttpParameter parameter(Context context, String base, String page, boolean gzip, boolean aes, DataSet data) {
		AhoHttpParameter p = new AhoHttpParameter();
		p.setContext(context);
		p.setApiKey(KEY);
		p.setRequestAuthURL(base + "/auth");
		// page is only the path, such as "/service", and base is the server's address as returned
		// by start.
		p.setRequestURL(base + page);
		p.setSite("S1");
		p.setBizID("B1");
		p.setUserID("kim");
		p.setCompress(gzip);
		p.setEncrypt(aes);
		p.setRequestDataSet(data);
		return p;
	}

	/** A DataSet with table "item" (code, name) holding the row A1, NAME. */
	public static DataSet items() {
		DataTable item = new DataTable("item");
		item.Columns.Add(new String[] { "code", "name" });
		item.Rows.Add(new String[] { "A1", NAME });
		DataSet ds = new DataSet();
		ds.Add(item);
		return ds;
	}

	public static Activity activity() {
		// setup drives the activity through create, start and resume, so dialogs can be shown on
		// it.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}
}
