/*
 * Lets the user search the local ITEM table by name and return one row to the fragment whose tag
 * it was created with. onCreate restores that tag and sets up the adapter and grid columns, and
 * onCreateView sizes the window and wires search, select, close and the grid's double click.
 * Search fills the grid from a LIKE query re-sorted by ITEMNAME. Select casts the parent fragment
 * to ItemSeachDialogLitener, hands it the selected row and dismisses.
 */
package net.milavio.android.medipharm.popdlg;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;

public class  ItemSeachDialog  extends DialogFragment
{
	public final static String VIEW_TAG = "ItemSeachDialog";

	private static int selPositon = -1;

	/**
	 * Sorts rows by ITEMNAME using the default locale's Collator.
	 */
	private static final Comparator<HashMap<String, String>> myComparator = new Comparator<HashMap<String, String>>() {
		private final Collator   collator = Collator.getInstance();

		@Override
		public int compare(HashMap<String, String> object1, HashMap<String, String> object2) {

			return collator.compare(object1.get("ITEMNAME"), object2.get("ITEMNAME"));
		}
	};

	private SharedPreferences mPrefs = null;

	EditText tbxItemName = null;
	Button btnSearch = null;
	Button btnSelect = null;

	String m_EmpSeq = null;
	String m_parentTag = "";

	String selCode = "";
	String selName = "";

	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * Columns read by the query; since rows are keyed by the cursor's column names, ITEMNAME must
	 * stay among them for the comparator.
	 */
	private String[] DBcolumns = {"ITEMSEQ", "ITEMNAME", "STDPRICE", "ISVAT"};
	GridView grid = null;

	/**
	 * Must be implemented by the fragment registered under the parent tag; it receives the grid's
	 * selected row map.
	 */
	public interface ItemSeachDialogLitener{
		public void onFinishItemSeachDialog(HashMap<String, String> node);
	}

	public ItemSeachDialog(){
	}

	public ItemSeachDialog(String parentTag){
		m_parentTag = parentTag;
		Bundle args = new Bundle();
		args.putString("parentTag", parentTag);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A dialog the system re-creates (rotation) finds its parent's tag in its arguments.
		if(m_parentTag.equals("") && getArguments() != null) m_parentTag = getArguments().getString("parentTag");

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);

		dbadapter = new MobizDbAdapter(getActivity());

		mPrefs = getActivity().getSharedPreferences("CurrentUser",getActivity().MODE_PRIVATE);

		columns = new ArrayList<GridView.column>();
		// Only code and name are shown; price and VAT values stay in the row maps.
		columns.add(new GridView.column("ITEMSEQ", "코드",110, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("ITEMNAME","아이템명",220, Gravity.LEFT | Gravity.CENTER_VERTICAL));
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dlg_item_search,
				container);

		getDialog().getWindow().setGravity(Gravity.CENTER);

		WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Fills the screen, keeps the keyboard shown and lets a touch outside cancel without
		// calling the listener.
		p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		getDialog().getWindow().setAttributes(p);
		getDialog().setCanceledOnTouchOutside(true);

		tbxItemName = (EditText)rootView.findViewById(R.id.tbx_item_name);

		grid = (GridView)rootView.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		grid.setDoubleClickListener(new GridView.GridVewDoubleClick() {
			@Override
			public void onDoubleClick() {
				selectItem();
			}
		});

		btnSearch = (Button)rootView.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchItemData();
			}
		});

		btnSelect = (Button)rootView.findViewById(R.id.btn_select);
		btnSelect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectItem();
			}
		});

		Button btn_close = (Button)rootView.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});


		return rootView;
	}

	private void selectItem()
	{
		// A negative position means nothing is selected and a message is shown; a missing or
		// wrong-typed parent throws inside the try, is only logged, and the dialog stays open.
		if(grid.getSelectedPosition() >= 0)
		{
			try {
				ItemSeachDialogLitener listener = (ItemSeachDialogLitener) getFragmentManager().findFragmentByTag(m_parentTag);

				HashMap<String, String> node = grid.getSelectedItem();

				listener.onFinishItemSeachDialog(node);
				dismiss();
			}catch(Exception e){
				Log.e("Exception :",e.getMessage());
			}
		}else {
			MobizCommon.showMessage(getActivity(), "선택된 상품이 없습니다.");
		}
	}

	private void searchItemData()
	{
		// Hides the keyboard, which the window's softInputMode otherwise keeps visible, before
		// running the query.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tbxItemName.getWindowToken(), 0);

		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

		try {

			dbadapter.open();

			Log.i("Search item :", tbxItemName.getText().toString());

			// quotes in the search text are doubled so they stay inside the SQL literal
			String strWhere = "ITEMNAME LIKE '%" + tbxItemName.getText().toString().replace("'", "''") + "%'";

			Log.i("Where :",strWhere);

			Cursor cursor = dbadapter.selectData("ITEM",
					DBcolumns,
					strWhere,
					"ITEMNAME ASC");

			// No row found leaves the list empty, so the grid drops the previous search's rows.
			if(cursor.moveToFirst()) do{
				HashMap<String, String> listRow = new HashMap<String, String>();

				// Keys come from the cursor's column names, not from DBcolumns.
				for(int j=0;j<cursor.getColumnCount();j++){

					listRow.put(cursor.getColumnName(j), cursor.getString(j));
				}

				listData.add(listRow);
			}while(cursor.moveToNext());

			// The Collator order replaces the order the query returned.
			Collections.sort(listData, myComparator);

			dbadapter.close();
			// setData runs only when the query succeeds; after an exception the grid keeps its
			// previous rows.
			grid.setData(listData);
		}catch (SQLException se){
			Log.e("SQL Exception : ",se.getMessage());
		}catch(Exception e){
			Log.e("Exceptin : ",e.getMessage());
		}
	}


}
