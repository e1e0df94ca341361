/*
 * Lets the user look up a customer and hand the chosen row back to the fragment whose tag it was
 * given. onCreate reads the signed-in user's preferences and defines the grid columns, and
 * onCreateView fills the employee combo from the local EMP table and wires the buttons. Search
 * reads the local CUST table into the grid. For users whose JobCode is not A, when the selected
 * employee has no local customers, it first downloads them over HTTP and reads them when
 * onFinishMobizHttpRequest reports success. Select or a double click passes the selected row map
 * to the parent and dismisses, and Detail opens CustDetail for the selected code.
 */
package net.milavio.android.medipharm.popdlg;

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
import android.widget.Button;
import android.widget.EditText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.cust.CustDetail;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.MobizHttpRequest.MobizHttpRequestLisener;
import net.milavio.common.MobizHttpRequest.resultclass;
import net.milavio.common.comboBox;

public class  CustSeachDialog extends DialogFragment implements OnClickListener,ItemDetailActivity.ItemDetailListner, MobizHttpRequestLisener
{
	public final static String VIEW_TAG = "CustSeachDialog";

	/**
	 * Must be implemented by the fragment registered under the parent tag; it receives the grid's
	 * selected row map.
	 */
	public interface CustSeachDialogLitener{
		public void onFinishCustSearchDialog(HashMap<String, String> node);
	}

	private static int selPositon = -1;

	/**
	 * Orders rows by CUSTNAME with the default locale's Collator, so the list follows locale text
	 * order and not the plain ORDER BY of the query.
	 */
	private static final Comparator<HashMap<String, String>> myComparator = new Comparator<HashMap<String, String>>()
	{
		private final Collator   collator = Collator.getInstance();

		@Override
		public int compare(HashMap<String, String> object1, HashMap<String, String> object2)
		{
			return collator.compare(object1.get("CUSTNAME"), object2.get("CUSTNAME"));
		}
	};

	private SharedPreferences mPrefs = null;

	EditText tbxCust = null;
	Button btnSearch = null;
	Button btnSelect = null;
	comboBox cbxEmp = null;

	private String strSelectDiv = "";

	String m_EmpSeq = "";

	String selCode = "";
	String selName = "";

	String m_parentTag = "";

	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;
	private String[] DBcolumns = {"CUSTSEQ","CUSTNAME","BIZNO"};
	GridView grid = null;

	public CustSeachDialog(){
	}

	/**
	 * Keeps EmpSeq and parentTag in fields and also in the arguments Bundle, which is what
	 * onCreate reads when the fields are empty.
	 */
	public CustSeachDialog(Boolean isSelect, String EmpSeq,String parentTag){
		m_EmpSeq = EmpSeq;
		m_parentTag = parentTag;
		Bundle args = new Bundle();
		args.putString("EmpSeq", EmpSeq);
		args.putString("parentTag", parentTag);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A dialog the system re-creates (rotation) finds its values in its arguments.
		if(m_parentTag.equals("") && getArguments() != null){
			m_EmpSeq = getArguments().getString("EmpSeq");
			m_parentTag = getArguments().getString("parentTag");
		}
		Log.i(getTag(), "onCreate step1");
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);

		dbadapter = new MobizDbAdapter(getActivity());

		// JobCode C leaves strSelectDiv empty, so the combo filter EMPSEQ LIKE '%' matches every
		// employee of the department; any other JobCode limits it to EMPSEQ values starting with
		// the user's own EmpSeq.
		mPrefs = getActivity().getSharedPreferences("CurrentUser",getActivity().MODE_PRIVATE);
		if(mPrefs.getString("JobCode", "").equals("C"))
		{
			strSelectDiv = "";
		}else{
			strSelectDiv = mPrefs.getString("EmpSeq","");
		}
		// The grid shows code and name only; BIZNO is still loaded into each row map by loadData.
		columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column("CUSTSEQ", "코드",110, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("CUSTNAME","거래처명",230, Gravity.LEFT | Gravity.CENTER_VERTICAL));
	}


	@Override public View onCreateView(LayoutInflater inflater,
									   ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dlg_cust_search,
												container, false);

		getDialog().getWindow().setGravity(Gravity.CENTER);

		WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Fills the screen, keeps the keyboard shown and lets a touch outside cancel the dialog
		// without calling the listener.
		p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		getDialog().getWindow().setAttributes(p);
		getDialog().setCanceledOnTouchOutside(true);

		tbxCust = (EditText)rootView.findViewById(R.id.tbx_cust_name);
		cbxEmp = (comboBox) rootView.findViewById(R.id.cbx_emp);

		try {
			dbadapter.open();
			// The combo is only filled while it has no items. Example: DeptSeq D1 and an empty
			// strSelectDiv give DEPTSEQ LIKE 'D1%' AND EMPSEQ LIKE '%'.
			if(cbxEmp.getItemCount() == 0) {
				cbxEmp.setComboBox("EMPSEQ", "EMPNAME", dbadapter.selectDataTable("EMP", new String[]{"EMPSEQ", "EMPNAME"}, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));

				// With one entry or none there is nothing to choose, so the combo is disabled.
				if (cbxEmp.getItemCount() <= 1) {
					cbxEmp.setEnabled(false);
				} else {
					cbxEmp.setEnabled(true);
				}

				// Preselects the signed-in user's own name from preferences.
				cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			}

			dbadapter.close();
		}catch (SQLException se){
			Log.e(getTag() + " onCreateView", se.getMessage());
		}

		Button btn = (Button)rootView.findViewById(R.id.btn_search);
		btn.setOnClickListener(this);
		btn = (Button)rootView.findViewById(R.id.btn_detail);
		btn.setOnClickListener(this);
		btn = (Button)rootView.findViewById(R.id.btn_select);
		btn.setOnClickListener(this);

		grid = (GridView)rootView.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		grid.setDoubleClickListener(new GridView.GridVewDoubleClick() {
			@Override
			public void onDoubleClick() {
				selectCust();
			}
		});

		return rootView;
	}

	private void selectCust()
	{
		// A negative position means no row is selected, so a message is shown instead.
		if(grid.getSelectedPosition() >= 0)
		{
			try {
				// A missing parent, or one that does not implement the listener, throws here; the
				// catch only logs it and the dialog stays open.
				CustSeachDialogLitener listener = (CustSeachDialogLitener) getFragmentManager().findFragmentByTag(m_parentTag);

				HashMap<String, String> node = grid.getSelectedItem();

				listener.onFinishCustSearchDialog(node);
				dismiss();
			}catch(Exception e){
				Log.e("Exception :",e.getMessage());
			}
		}else {
			MobizCommon.showMessage(getActivity(), "선택된 거래가 없습니다.");
		}
	}

	/**
	 * JobCode A always reads local data. Other users count local CUST rows for the selected
	 * employee and download when the count is 0. If counting throws, count stays 0, so those users
	 * get a download.
	 */
	private void searchCustData()
	{
		int count =0;
		try {
			dbadapter.open();

			count = dbadapter.countData("CUST","EMPSEQ = '" + cbxEmp.getSelectedValue() + "'");

			dbadapter.close();
		}catch (SQLException e){
			Log.d("SQL Exception : ",e.getMessage());
		}

		if(mPrefs.getString("JobCode", "").equals("A")){
			loadData();
		}else {
			if(count == 0){
				custDataDown();
			}else {
				loadData();
			}
		}
	}

	/**
	 * Reads customers whose name contains the search text from the local CUST table into row maps
	 * keyed by DBcolumns and hands them to the grid; for users other than JobCode A the rows are
	 * also limited to the selected employee.
	 */
	public void loadData()
	{
		ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
		try {

			dbadapter.open();

			// quotes in the search text are doubled so they stay inside the SQL literal
			String strWhere = "CUSTNAME LIKE '%" + tbxCust.getText().toString().replace("'", "''") + "%' ";

			if(!mPrefs.getString("JobCode", "").equals("A")){
				strWhere += "AND EMPSEQ ='" + cbxEmp.getSelectedValue() + "'";
			}

			Log.i("Where :",strWhere);

			Cursor cursor = dbadapter.selectData("CUST", DBcolumns, strWhere, "CUSTNAME ASC");

			// With no matching row the first getString throws; the catch logs it and the grid is
			// still set with the empty list.
			cursor.moveToFirst();

			do{
				HashMap<String, String> listRow = new HashMap<String, String>();

				for(int j=0;j<DBcolumns.length;j++){

					listRow.put(DBcolumns[j], cursor.getString(j));
				}

				listdata.add(listRow);
			}while(cursor.moveToNext());


			// Re-sorts with the Collator comparator after the query's own ORDER BY.
			Collections.sort(listdata, myComparator);

			dbadapter.close();

		}catch (SQLException se){
			Log.e("SQL Exception : ",se.getMessage());
		}catch(Exception e){
			Log.e("Exceptin : ",e.getMessage());
		}

		grid.setData(listdata);
	}


	private void custDataDown(){
		// The selected employee value followed by ● is sent as up_string to
		// /Comm/CommCustDown.jsp, with CUST as the struct's third value.
		String params = String.format("%s●",cbxEmp.getSelectedValue());

		Log.i("params :", params);

		HttpStruct param = new HttpStruct("/Comm/CommCustDown.jsp",
		new String[]{"up_string=" + params},
		"CUST");

		// The request carries this dialog's tag and a progress message.
		MobizHttpRequest request = new MobizHttpRequest(getActivity(), getTag(), "고객정보 수신중...", "", true);
		request.execute(new HttpStruct[]{param});
	}

	@Override
	public boolean onFragmentBackPress(){
		return true;
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result,  resultclass data, String tag){
		if(result)
		{
			loadData();
		}else {
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

	/**
	 * Does nothing when no row is selected; otherwise opens CustDetail for the row's CUSTSEQ on
	 * the activity's fragment manager.
	 */
	private void detailCust(){
		if(grid.getSelectedPosition() >=0){
			CustDetail dlg = new CustDetail(grid.getSelectedItem().get("CUSTSEQ"));

			dlg.show(getActivity().getSupportFragmentManager(), "custDetailDlg");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_search:
				searchCustData();
				break;
			case R.id.btn_select:
				selectCust();
				break;
			case R.id.btn_detail:
				detailCust();
				break;
		}
	}
}
