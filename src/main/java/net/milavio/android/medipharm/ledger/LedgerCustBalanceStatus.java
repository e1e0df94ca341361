/*
 * A screen that fetches one customer's balance figures from a server for a chosen date, department
 * and employee, and lists them in a grid. onCreate reads the signed-in user's preferences to set
 * the employee filter and define the grid columns. onCreateView fills the department and employee
 * combo boxes from the local database and wires the clicks. The customer picked in CustSeachDialog
 * supplies the code that loadData sends, and the reply handled in onFinishMobizHttpRequest is
 * split into rows keyed by DBcolumns for the grid. Tapping a grid row copies its previous-month
 * fields into the four summary boxes.
 */
package net.milavio.android.medipharm.ledger;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class LedgerCustBalanceStatus extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, TextWatcher, MobizHttpRequest.MobizHttpRequestLisener, CustSeachDialog.CustSeachDialogLitener{

	/**
	 * Written into the host activity's WORK_VIEW_TAG each time the view is created.
	 */
	public static String VIEW_TAG = "LedgerCustBalanceStatus";
	
	private SharedPreferences mPrefs;
	/**
	 * Used as a LIKE prefix in the employee query, so the empty value matches every EMPSEQ and an
	 * EmpSeq keeps only codes that begin with it.
	 */
	private String strSelectDiv = "";
	/**
	 * Set only by onFinishCustSearchDialog, together with the visible name, and sent as the last
	 * field of the search parameters.
	 */
	private String strCustCode = "";
	
	GridView grid = null;
	
	EditText tbxDate, tbxCustName;
	comboBox cbxDept, cbxEmp; 
	EditText tbxBalance, tbxMidoBill, tbxTotalBalance, tbxDSO;
	
	Button btnSearch, btnClose;
	
	ArrayList<GridView.column> columns = null;
	
	private  MobizDbAdapter dbadapter = null;
	
	/**
	 * Order must match the field order of each server row, since fields are mapped by position;
	 * the first five are grid columns and the last four are read only when a row is clicked.
	 */
	private String[] DBcolumns = new String[] { 
			"거래처명", "원장잔고", "미결어음", "총잔고", "DSO", "전월원장잔고", "전월미도래어음", "전월총잔고", "전월DSO"};
	
	/**
	 * Shared by the three TextWatcher methods: beforeTextChanged saves the old text, onTextChanged
	 * replaces it with the comma-formatted value, and afterTextChanged writes that value back.
	 */
	String tempString = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(), "onCreate step1");
		
		dbadapter = new MobizDbAdapter(getActivity());
		
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		
		Log.i(getTag(), "onCreate step2");
		
		columns = new ArrayList<GridView.column>();
		
		// only the office head sees every employee's data
		if(mPrefs.getString("JobName","").equals("소장"))
			strSelectDiv = "";
		else
			strSelectDiv = mPrefs.getString("EmpSeq","");
		
		// Keys of the five columns are the first five DBcolumns names, so each row map produced by
		// onFinishMobizHttpRequest fills them directly.
		columns.add(new GridView.column("거래처명", "거래처명", 100, Gravity.LEFT|Gravity.CENTER_VERTICAL));  //1
		columns.add(new GridView.column("원장잔고", "원장잔고", 90, Gravity.RIGHT|Gravity.CENTER_VERTICAL));  //2
		columns.add(new GridView.column("미결어음", "미결어음", 90, Gravity.RIGHT|Gravity.CENTER_VERTICAL));  //3
		columns.add(new GridView.column("총잔고", "총잔고", 90, Gravity.RIGHT|Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("DSO", "DSO", 60, Gravity.RIGHT|Gravity.CENTER_VERTICAL));

		Log.i(getTag(), "onCreate step3");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_ledger_cust_balance_status, container,
				false);
		getActivity().getActionBar().setTitle("거래처별 잔고 현황");
		
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(getTag(), "onCreateView step1");
		
		tbxDate = (EditText)view.findViewById(R.id.tbx_date);
		tbxCustName = (EditText)view.findViewById(R.id.tbx_cust_name);
		
		tbxDate.setText(MobizCommon.getToday());
		
		tbxDate.setOnClickListener(this);
		tbxCustName.setOnClickListener(this);
		
		Log.i(getTag(), "onCreateView step2");
		
		cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
		
		Log.i(getTag(), "onCreateView step3");
		
		try{
			
			// The adapter is opened once for all three queries and closed after them; an
			// SQLException is only logged, leaving the combo boxes with whatever had been filled
			// so far.
			dbadapter.open();
			
			// Matches department codes that begin with the user's DeptSeq; an empty DeptSeq
			// matches every department.
			ArrayList<HashMap<String, String>> dept = dbadapter.selectDataTable("DEPT", 
					new String[]{"DEPTSEQ", "DEPTNAME"}
					, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq","") + "%'", "");
			
			cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", dept);
			
			// With at most one entry there is nothing to choose, so the box is locked; otherwise
			// the user's own department is preselected by name.
			if(cbxDept.getItemCount() <= 1)
				cbxDept.setEnabled(false);
			else
				cbxDept.setSelectedName(mPrefs.getString("DeptName",""));
			
			// Employees must match both the user's department prefix and the strSelectDiv prefix,
			// so a non-head user normally sees only codes starting with their own EmpSeq.
			ArrayList<HashMap<String, String>> emp = dbadapter.selectDataTable("EMP", 
					new String[]{"EMPSEQ", "EMPNAME"}
					, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq","") + "%' AND " +
						"EMPSEQ LIKE '" + strSelectDiv + "%' "
					, "");
			cbxEmp.setComboBox("EMPSEQ", "EMPNAME", emp);
			
			if(cbxEmp.getItemCount() <= 1)
				cbxEmp.setEnabled(false);
			else
				cbxEmp.setSelectedName(mPrefs.getString("EmpName",""));
			
			HashMap<String, String> blank = new HashMap<String, String>();
			blank.put("MINERSEQ", "");
			blank.put("MINERNAME", "");
			
			ArrayList<HashMap<String, String>> cbxdata = new ArrayList<HashMap<String, String>>();
			cbxdata.add(blank);
			cbxdata.addAll(dbadapter.selectDataTable("CODE", 
					new String[]{"MINERSEQ", "MINERNAME"}
					, "MAJORSEQ = '8017' AND SUBKIND IN ('M','C','B') ", "") );
			
			dbadapter.close();
			
			
		}catch(SQLException se){
			Log.e(getTag() + " onCreateView", se.getMessage());
		}
		
		Log.i(getTag(), "onCreateView step4");
		
		btnSearch = (Button)view.findViewById(R.id.btn_search);
		btnClose = (Button)view.findViewById(R.id.btn_close);
		
		btnSearch.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		Log.i(getTag(), "onCreateView step5");
		
		tbxBalance = (EditText)view.findViewById(R.id.tbx_balance);
		tbxMidoBill = (EditText)view.findViewById(R.id.tbx_mido_bill);
		tbxTotalBalance = (EditText)view.findViewById(R.id.tbx_total_balance);
		tbxDSO = (EditText)view.findViewById(R.id.tbx_dso);

		
		grid = (GridView)view.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		

		// show the previous month's figures of the selected customer
		grid.setClickListener(new GridView.GridViewClick() {
			
			@Override
			public void onClick() {
				// Only a non-negative selected position is acted on, so a click with no selected
				// row leaves the summary boxes unchanged.
				if(grid.getSelectedPosition() >= 0){
					tbxBalance.setText(grid.getSelectedItem().get("전월원장잔고"));
					tbxMidoBill.setText(grid.getSelectedItem().get("전월미도래어음"));
					tbxTotalBalance.setText(grid.getSelectedItem().get("전월총잔고"));
					tbxDSO.setText(grid.getSelectedItem().get("전월DSO"));
					
				}
			}
		});
		
		return view;
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.tbx_date:
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		case R.id.tbx_cust_name:
			// The dialog is given the currently selected employee code and this fragment's tag;
			// its choice comes back through onFinishCustSearchDialog.
			CustSeachDialog dlgCust = new CustSeachDialog(true, cbxEmp.getSelectedValue(), getTag());
			dlgCust.show(getActivity().getSupportFragmentManager(), "custSearchDlg");
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.btn_search:
			loadData();
			break;
		}
	}

	
	private void loadData(){
		// An empty customer name stops the search with a message; since the name and strCustCode
		// are set together, a non-empty name means a customer code was chosen.
		if(tbxCustName.getText().toString().equals("") == true){
			MobizCommon.showMessage(getActivity(), "거래처를 선택하여 주십시오.");
		}else{
		
		// Fields are joined with ● in the order date, department, employee, customer; for example
		// date D, department 10, employee 25 and customer 300 give D●10●25●300.
		String params = String.format("%s●%s●%s●%s",
				tbxDate.getText().toString(),
				cbxDept.selectedValue,
				cbxEmp.selectedValue,
				strCustCode);

		Log.i("params :", params);

		HttpStruct param = new HttpStruct(
				"/Collect/CustBalanceStatus.jsp",
				new String[] { "up_string=" + params});
		
		// getTag() is passed along so the result can be matched to this fragment in the callback.
		MobizHttpRequest http = new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false);
		http.execute(new HttpStruct[] { param });
		}
	}
	
	

	@Override
	public void afterTextChanged(Editable s) {
		// Replaces the whole edited text with the value onTextChanged computed, so the visible
		// text ends up comma-formatted.
		s.clear();
        s.append(tempString);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		tempString = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(!s.toString().equals(tempString))
		{
			// Existing commas are stripped first so makeStringWithComma works on the bare digits
			// rather than on already formatted text.
			tempString = MobizCommon.makeStringWithComma(s.toString().replace(",", ""),true);
		}
	}
	


	@Override
	public void onFinishMobizHttpRequest(boolean result,
			MobizHttpRequest.resultclass data,String tag) {
		// The raw reply is logged before the result flag is checked, on success and failure alike.
		Log.i("onFinishMobizHttpRequest", data.data);	
				
		if(result)
		{
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			// Rows are separated by ◈; empty pieces, such as one after a trailing separator, are
			// skipped below.
			String[] rows = data.data.split("◈");
			
			Log.i("CUST row count :", String.valueOf(rows.length));
			
			if(rows.length > 0)
			{
				for(int i=0;i<rows.length;i++)
				{
					if(!rows[i].equals(""))
					{
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String[] row = rows[i].split("●", -1);
						// One short row aborts the whole load and leaves the grid as it was. Extra
						// fields beyond DBcolumns are ignored. Trailing empty fields are kept, so a
						// row ending in empty fields is not short.
						if(row.length < DBcolumns.length){
							MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						
						for(int k=0;k<DBcolumns.length;k++)
						{
							inputrow.put(DBcolumns[k], row[k]);
						}
						listdata.add(inputrow);
					}
				}
			}

			// The grid is replaced even when no rows were parsed, so an empty reply clears it.
			grid.setData(listdata);
		}else{
			// On failure the reply text itself is shown as the message.
			MobizCommon.showMessage(getActivity(), data.data);
		}
		
	}



	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// Code and name are stored together, keeping strCustCode in step with the name checked in
		// loadData.
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));
	}

}
