/*
 * Shows one customer's current-month transaction summary, such as prior balance, month and day
 * sales, collections and current balance, fetched from the server on demand. onCreate reads the
 * logged-in user's preferences and decides how widely the employee list is filtered. onCreateView
 * fills the department and employee combos from the local database and wires the click handlers.
 * The search button builds a ●-delimited condition string and sends it asynchronously.
 * onFinishMobizHttpRequest then copies the first response row into eight read-only fields. A
 * customer must be picked through CustSeachDialog first, because its callback supplies the
 * customer code the search needs.
 */
package net.milavio.android.medipharm.business;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class BusinessCreditSaleStatus extends Fragment
	implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, TextWatcher, MobizHttpRequest.MobizHttpRequestLisener, CustSeachDialog.CustSeachDialogLitener {
	
	public static String VIEW_TAG = "BusinessStatus";
	private SharedPreferences mPrefs;
	
	/**
	 * Empty or the user's EmpSeq; used as a prefix in the EMPSEQ LIKE filter, so empty lets every
	 * employee in the department match.
	 */
	private String strSelectDiv = "";
	/**
	 * Set only by onFinishCustSearchDialog and sent as the fourth search field; stays empty until
	 * a customer is chosen.
	 */
	private String strCustCode = "";
	
	EditText tbxDateFrom = null;
	
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	EditText tbxCustName = null;
	
	/**
	 * Result fields filled in this order from response columns 0 to 7 in onFinishMobizHttpRequest.
	 */
	EditText tbxPreBalance = null;
	EditText tbxMonthSaleAmt = null;
	EditText tbxMonthSaleVat = null;
	EditText tbxDaySaleAmt = null;
	EditText tbxDaySaleReturn = null;
	EditText tbxMonthCollectAmt = null;
	EditText tbxDayCollectAmt = null;
	EditText tbxNowBalance = null;

	
	private MobizDbAdapter dbadapter = null; 	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    dbadapter = new MobizDbAdapter(getActivity()); 
	    mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
	    // When JobName equals this literal the employee filter is left open; any other user only
	    // sees employee codes starting with their own EmpSeq.
	    if ( mPrefs.getString("JobName", "").equals("소장")) {
	    	strSelectDiv = "";
	    } else {
	    	strSelectDiv = mPrefs.getString("EmpSeq", "");
	    }
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_business_credit_sale_status, container, false);
		
		getActivity().getActionBar().setTitle("당월 거래 내역");
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		tbxDateFrom = (EditText)view.findViewById(R.id.tbx_date_from);
		tbxDateFrom.setText(MobizCommon.getToday());
		
		tbxCustName = (EditText)view.findViewById(R.id.tbx_cust_name);
		
		tbxDateFrom.setOnClickListener(this);
		tbxCustName.setOnClickListener(this);
		
		cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
		
		try {
			dbadapter.open();
			
			// DEPTSEQ LIKE 'prefix%' keeps the user's department and any whose code starts with
			// it, e.g. DeptSeq "10" matches "10" and "101".
			cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", dbadapter.selectDataTable("DEPT", new String [] {"DEPTSEQ", "DEPTNAME"}, "DEPTSEQ LIKE '"+mPrefs.getString("DeptSeq", "")+"%'", ""));		
			// With one or no department there is nothing to choose, so the combo is locked.
			if (cbxDept.getItemCount() <=1) cbxDept.setEnabled(false);
			cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
			
			// Same department prefix, narrowed by strSelectDiv; e.g. EmpSeq "E01" gives EMPSEQ
			// LIKE 'E01%'.
			cbxEmp.setComboBox("EMPSEQ", "EMPNAME", dbadapter.selectDataTable("EMP", new String [] {"EMPSEQ", "EMPNAME"}, "DEPTSEQ LIKE '"+mPrefs.getString("DeptSeq", "")+"%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));
			if (cbxEmp.getItemCount() <=1) cbxEmp.setEnabled(false); 
			cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			
			dbadapter.close();
			
			
		} catch (SQLException se) {
			Log.e(this.getTag() + " onCreateView", se.getMessage());
		}
				
		tbxPreBalance = (EditText)view.findViewById(R.id.tbx_pre_balance);
		tbxMonthSaleAmt = (EditText)view.findViewById(R.id.tbx_month_sale_amt);
		tbxMonthSaleVat = (EditText)view.findViewById(R.id.tbx_month_sale_vat);
		tbxDaySaleAmt = (EditText)view.findViewById(R.id.tbx_day_sale_amt);
		tbxDaySaleReturn = (EditText)view.findViewById(R.id.tbx_day_sale_return);
		tbxMonthCollectAmt = (EditText)view.findViewById(R.id.tbx_month_collect_amt);
		tbxDayCollectAmt = (EditText)view.findViewById(R.id.tbx_day_collect_amt);		
		tbxNowBalance = (EditText)view.findViewById(R.id.tbx_now_balance);
		
		((Button)view.findViewById(R.id.btn_search)).setOnClickListener(this);
		((Button)view.findViewById(R.id.btn_close)).setOnClickListener(this);
		
		return view;
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.tbx_cust_name:
				// The customer search is scoped to the currently selected employee; the chosen row
				// comes back through onFinishCustSearchDialog.
				CustSeachDialog custdlg = new CustSeachDialog(true, cbxEmp.getSelectedValue(), this.getTag());
				custdlg.show(getActivity().getSupportFragmentManager(), "CustSeachDialog");
				break;
				
			case R.id.btn_search:
				loadData();
				break;
		
			case R.id.btn_close:
				getActivity().onBackPressed();
				break;
		
			case R.id.tbx_date_from:
			case R.id.tbx_date_to:
				// The picker is given the clicked field and its id, so both date ids share one
				// handler.
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
				dlg.show();
				break;

		}		
	}
	
	private void loadData() {
		// Without a customer name the search is refused, since strCustCode would be empty.
		if (tbxCustName.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "조회 대상 거래처를 선택하세요");	
		
		} else {
			// Fields are joined with ● in the order date, department, employee, customer code,
			// e.g. "D●10●E01●C5", and sent as the single up_string parameter.
			MobizHttpRequest http;			
			
			// 조회 조건 string 생성
			String params = String.format("%s●%s●%s●%s", 
						tbxDateFrom.getText().toString(), 
						cbxDept.getSelectedValue(), 
						cbxEmp.getSelectedValue(), 
						strCustCode);
			
			// 입력 파라미터 설정...
			HttpStruct param = new HttpStruct("/Business/CreditSaleStatus.jsp", new String [] {"up_string=" + params});
			
			// The request runs asynchronously and reports back through onFinishMobizHttpRequest
			// with this fragment's tag.
			http = new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 수신중...", "", false);
			http.execute(param);
			
		}
	}

	/**
	 * Replaces whatever was typed with the comma-formatted text prepared in onTextChanged.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		s.clear();
		s.append(tempString);
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Keeps the text as it was before the edit, so afterTextChanged can restore it if nothing
		// new was formatted.
		this.tempString = s.toString();
	}

	String tempString = "";
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only a real change is reformatted: commas are stripped, then re-inserted by
		// makeStringWithComma.
		if (!s.toString().equals(this.tempString))
			tempString = MobizCommon.makeStringWithComma(s.toString().replace(",", ""), true);
				
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
		if (result) {
			String [] row;
			
			// Rows are separated by ◈; only the first row is shown.
			row = data.data.split("◈");
			
			if (row.length > 0) {
				if (!row[0].equals("")) {
					// The -1 limit keeps trailing empty fields, so empty amounts still land in
					// their own position.
					String [] col = row[0].split("●", -1);
					tbxPreBalance.setText(col[0]);
					tbxMonthSaleAmt.setText(col[1]);
					tbxMonthSaleVat.setText(col[2]);
					tbxDaySaleAmt.setText(col[3]);
					tbxDaySaleReturn.setText(col[4]);
					tbxMonthCollectAmt.setText(col[5]);
					tbxDayCollectAmt.setText(col[6]);
					tbxNowBalance.setText(col[7]);
				}
			}						
			
		} else {
			// On failure data.data carries the message text to show.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// Stores the code for the next search and shows the name, which also satisfies the
		// loadData guard.
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));
		
	}
}
