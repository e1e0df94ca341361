/*
 * Lists customers for a chosen employee in a grid and opens a CustDetail dialog for the selected
 * row. The department and employee combo boxes are filled from the local DEPT and EMP tables,
 * filtered by the logged-in user's stored department and, unless the job code is "C", by the
 * user's own employee key. A search counts the employee's local CUST rows and, for users whose job
 * code is not "A", downloads customers from the server when there are none. loadData then reads
 * the local rows, filters them by name, sorts them and hands them to the grid. listData holds the
 * last result so that a rebuilt view and onResume can show it again.
 */
package net.milavio.android.medipharm.cust;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class CustListSearch extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener
{
	public static String VIEW_TAG = "CustListSearch";
	
	private SharedPreferences mPrefs;
	private String strSelectDiv = "";
	
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	EditText tbxCust = null;
	Button btnSearch = null;
	Button btnDetail = null;
	Button btnClose = null;
	
	GridView gridview = null;

	ArrayList<GridView.column> columns = null;
	private ArrayList<HashMap<String, String>> listData = null;
	private MobizDbAdapter dbadapter = null;
	
	/**
	 * The order here sets the cursor indexes read in loadData, and the names are the map keys that
	 * the grid columns and openDetail use.
	 */
	private String[] inputCols = { "CUSTSEQ", "CUSTNAME", "ROUNDDAY", "CHANNELNAME" };

	
	/**
	 * Re-sorts rows by CUSTNAME using the default locale's Collator, so names order by language
	 * rules rather than by the database's plain ASC order.
	 */
	private static final Comparator<HashMap<String, String>> custNameComparator = new Comparator<HashMap<String, String>>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(HashMap<String, String> object1,
				HashMap<String, String> object2) {
			return collator.compare(object1.get("CUSTNAME"),
					object2.get("CUSTNAME"));
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(), "onCreate step1");
		dbadapter = new MobizDbAdapter(getActivity());
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE); 
		Log.i(getTag(), "onCreate step2");
		
		columns = new ArrayList<GridView.column>();
		Log.i(getTag(), "onCreate step3");
		// An empty prefix makes the employee filter below match every employee in the department.
		// Otherwise the filter is the user's own key, and prefix matching means "E1" also matches
		// "E10".
		if (mPrefs.getString("JobCode", "").equals("C")) {
			strSelectDiv = "";
        } else {
        	strSelectDiv = mPrefs.getString("EmpSeq", "");
        }
		// The first argument of each column is a key from inputCols, so the grid reads that value
		// from each row map.
		columns.add(new GridView.column("CUSTNAME", "거래처명", 180, Gravity.LEFT|Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("ROUNDDAY", "DSO", 80, Gravity.LEFT|Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("CHANNELNAME", "유통", 80, Gravity.LEFT|Gravity.CENTER_VERTICAL));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_cust_list_search, container, false);
    	getActivity().getActionBar().setTitle("거래처 조회");
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		Log.i(getTag(), "onCreateView step1");
		
		Log.i(getTag(), "onCreateView step2");
    	cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
    	cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
    	tbxCust = (EditText)view.findViewById(R.id.tbx_cust);
    	Log.i(getTag(), "onCreateView step3");
    	try
		{
			dbadapter.open();
			// Each combo box is filled only while it is empty, and the stored name is then
			// selected.
			if (cbxDept.getItemCount() == 0)
			{
	            // The department filter is a prefix match on the user's DeptSeq, so it also takes
	            // in departments whose keys start with it.
	            cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", dbadapter.selectDataTable("DEPT", new String[]{"DEPTSEQ", "DEPTNAME"}, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'", ""));
	            // With one entry or none there is nothing to choose, so the box is locked.
	            if(cbxDept.getItemCount() <= 1){
	            	cbxDept.setEnabled(false);
	        	} else {
	        		cbxDept.setEnabled(true);
	         	}
	            cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
			}
			
			if (cbxEmp.getItemCount() == 0)
			{
	            cbxEmp.setComboBox("EMPSEQ", "EMPNAME", dbadapter.selectDataTable("EMP", new String[]{"EMPSEQ", "EMPNAME"}, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));
	            
	            if(cbxEmp.getItemCount() <= 1){
	            	cbxEmp.setEnabled(false);
	        	} else {
	        		cbxEmp.setEnabled(true);
	         	}
	            
	            cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			}
	            
			dbadapter.close();
		}
		catch (SQLException se)
		{
			Log.e(getTag() + " onCreateView", se.getMessage());
		}

		Log.i(getTag(), "onCreateView step4");
		
		Log.i(getTag(), "onCreateView step4.1");
		((Button)view.findViewById(R.id.btn_search)).setOnClickListener(this);
		((Button)view.findViewById(R.id.btn_detail)).setOnClickListener(this);
		((Button)view.findViewById(R.id.btn_close)).setOnClickListener(this);		
		Log.i(getTag(), "onCreateView step4.2");
		
		Log.i(getTag(), "onCreateView step5");
		gridview = (GridView) view.findViewById(R.id.grid_view);
		gridview.setColumns(columns);
		// Shows the previous result again when the view is rebuilt after a search.
		if(listData != null)
		{
			gridview.setData(listData);
		}
		
		gridview.setDoubleClickListener(new GridView.GridVewDoubleClick() {
			
			@Override
			public void onDoubleClick() {
				openDetail();
			}
		});
		Log.i(getTag(), "create view ");
		return view;

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only after a first search, so changes saved in the detail dialog show up when
		// the list comes back.
		if (listData != null)	{ 
			loadData(); 
		}
	}
	
	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_search:
				searchCustData();
				break;
				
			case R.id.btn_detail:
				// Opens nothing unless a row is selected, because openDetail reads the selected
				// row's CUSTSEQ.
				if (gridview.getSelectedPosition() >= 0) {
					openDetail();
				}
				break;
			
			case R.id.btn_close:
				getActivity().onBackPressed();
				break;
			
			case R.id.tbx_date:
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId());

				dlg.show();
				break;
		}
	}
	
	private void openDetail() {
		CustDetail fragment = new CustDetail(
				gridview.getSelectedItem().get("CUSTSEQ"));
		
		// Shown as a dialog through the activity's fragment manager under CustDetail's tag.
		fragment.show(getActivity().getSupportFragmentManager(),
				CustDetail.VIEW_TAG);
	}

	private void searchCustData() {
		int custCount=0;
		try
		{
			dbadapter.open();
			// If the count fails, custCount stays 0, so a user whose job code is not "A" will then
			// trigger a download.
			custCount = dbadapter.countData("CUST", "EMPSEQ = '" + cbxEmp.getSelectedValue() + "'");
			dbadapter.close();
		}
		catch (SQLException e)
		{
			Log.d("SQL Exception : ", e.getMessage());
		}
		
		// Job code "A" always reads local data. For other users, for example job code "B" with no
		// local rows for the employee, the rows are fetched from the server first.
		if (mPrefs.getString("JobCode", "").equals("A")) {
			loadData();
		} else if (custCount == 0) {
			custDataDown();
		} else {
			loadData();
		}
	}

	// Data load local DB
	public void loadData()
	{
		ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
		try
		{
			dbadapter.open();
			// quotes are doubled so the search text stays inside the SQL literal
			String strWhere = "CUSTNAME LIKE '%" + tbxCust.getText().toString().replace("'", "''") + "%' ";
			
			// Users other than job code "A" see only the selected employee's customers, for
			// example "CUSTNAME LIKE '%kim%' AND EMPSEQ ='E1'".
			if(!mPrefs.getString("JobCode", "").equals("A"))
			{
				strWhere += "AND EMPSEQ ='" + cbxEmp.getSelectedValue() + "'";
			}
			Log.i("Where :", strWhere);
			
			Cursor cursor = dbadapter.selectData("CUST", inputCols, strWhere,
					inputCols[1] + " ASC");
			
			// When the cursor is empty, moveToFirst is false, the loop is skipped and an empty
			// list is shown.
			if (cursor.moveToFirst()) do
			{
				HashMap<String, String> listRow = new HashMap<String, String>();
				for (int i = 0; i < inputCols.length; i++)
				{
					// 0(CUSTSEQ), 1(CUSTNAME), 2(ROUNDDAY), 3(CHANNELNAME)
					listRow.put(inputCols[i], cursor.getString(i));
				}
				
				listdata.add(listRow);
			} while (cursor.moveToNext());
			
			Collections.sort(listdata, custNameComparator);
			dbadapter.close();
			// listData is replaced only after a successful read, so the stored result is never a
			// partial list.
			listData = listdata;
			
		} catch (SQLException e) {
			Log.e("SQL Exception : ", e.getMessage());
		} catch (Exception e) {
			Log.e("Exceptin : ", e.getMessage());
		}
		
		gridview.setData(listdata);
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag)
	{
		Log.i("onFinishMobizHttpRequest", data.data);
		if(result)
		{
			// After a successful download, the grid is refilled from the rows now stored locally.
			loadData();
		}
		else
		{
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
	
	// CUST data down sync
	private void custDataDown()
	{
		// Sends the selected employee key followed by the separator, for example "E1●".
		String params = String.format("%s●", cbxEmp.getSelectedValue());
		Log.i("params :", params);
		HttpStruct param = new HttpStruct("/Comm/CommCustDown.jsp", new String[] { "up_string=" + params }, "CUST");
		new MobizHttpRequest(getActivity(), 
				getTag(), 
				"고객정보 수신중...",
				"",
				true).execute(param);
	}
	
}
