/*
 * Lists where a chosen product was supplied, by date, customer, quantity and amount, over a date
 * range, shown in a grid. onCreate fixes the four grid columns and sets the employee filter scope
 * from the user's preferences. onCreateView fills the department and employee combos from the
 * local database; the employee list gets a leading blank entry. A product must be chosen through
 * ItemSeachDialog before loadData sends the ●-delimited conditions to the server. The customer,
 * picked through CustSeachDialog, is optional and is cleared whenever the employee selection
 * changes. The asynchronous reply is parsed in onFinishMobizHttpRequest into maps keyed by
 * DBcolumns and handed to the grid.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.ItemSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class BusinessLastItemCustStatus extends Fragment
	implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, TextWatcher, MobizHttpRequest.MobizHttpRequestLisener, CustSeachDialog.CustSeachDialogLitener, ItemSeachDialog.ItemSeachDialogLitener {
	
	public static String VIEW_TAG = "BusinessLastItemCustStatus";
	private SharedPreferences mPrefs;
	
	
	/**
	 * Empty or the user's EmpSeq; used as the EMPSEQ LIKE prefix, so empty matches all employees
	 * of the department.
	 */
	private String strSelectDiv = "";
	/**
	 * Optional filter; empty when no customer is chosen or after the employee combo changes.
	 */
	private String strCustCode = "";
	/**
	 * Set by onFinishItemSeachDialog; loadData checks the item name field, not this code.
	 */
	private String strItemCode = "";
	
	GridView grid = null;
	
	EditText tbxDateFrom = null;
	EditText tbxDateTo = null;
	
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	EditText tbxCustName = null;
	EditText tbxItemName = null;
	
	ArrayList<GridView.column> columns = null;
	
	private MobizDbAdapter dbadapter = null; 	
	
	/**
	 * Keys for each parsed response field, by position; they must match the first argument of each
	 * grid column added in onCreate.
	 */
	private String [] DBcolumns = {"일자", "거래처명", "수량", "금액"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    dbadapter = new MobizDbAdapter(getActivity()); 
	    mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
	    columns = new ArrayList<GridView.column>();
	    // When JobName equals this literal every employee in the department is listed; other users
	    // are limited to codes starting with their own EmpSeq.
	    if ( mPrefs.getString("JobName", "").equals("소장")) {
	    	strSelectDiv = "";
	    } else {
	    	strSelectDiv = mPrefs.getString("EmpSeq", "");
	    }
	    // Each column pairs a data key from DBcolumns with a header label, a width and alignment;
	    // text fields are left-aligned, numbers right-aligned.
	    columns.add(new GridView.column("일자", "투입일자", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
	    columns.add(new GridView.column("거래처명", "거래처명", 150, Gravity.CENTER_VERTICAL | Gravity.LEFT));
	    columns.add(new GridView.column("수량", "수량", 45, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
	    columns.add(new GridView.column("금액", "금액", 75, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_business_last_item_cust, container, false);
		
		getActivity().getActionBar().setTitle("제품 투입처 현황");
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		tbxDateFrom = (EditText)view.findViewById(R.id.tbx_date_from);
		tbxDateTo = (EditText)view.findViewById(R.id.tbx_date_to);
		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());
		
		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);
		
		tbxCustName = (EditText)view.findViewById(R.id.tbx_cust_name);
		tbxItemName = (EditText)view.findViewById(R.id.tbx_item_name);
		
		tbxCustName.setOnClickListener(this);
		tbxItemName.setOnClickListener(this);
		
		cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
		
		// Customer search is scoped to the selected employee, so a new employee drops the old
		// customer and its code.
		cbxEmp.setOnItemSelectedListener(new comboBox.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tbxCustName.setText("");
				strCustCode = "";
			}
		});
		
		try {
			dbadapter.open();
			
			cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", dbadapter.selectDataTable("DEPT", new String [] {"DEPTSEQ", "DEPTNAME"}, "DEPTSEQ LIKE '"+mPrefs.getString("DeptSeq", "")+"%'", ""));		
			// A single department locks the combo; the saved department name is applied only when
			// there is a choice.
			if (cbxDept.getItemCount() <=1) cbxDept.setEnabled(false); else
				cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
			
			// A blank first entry, with an empty EMPSEQ, lets the user leave the employee
			// condition empty.
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("EMPSEQ", "");
			item.put("EMPNAME", "");
			
			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String,String>>(); 
			data.add(item);
			data.addAll(dbadapter.selectDataTable("EMP", new String [] {"EMPSEQ", "EMPNAME"}, "DEPTSEQ LIKE '"+mPrefs.getString("DeptSeq", "")+"%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));
			cbxEmp.setComboBox("EMPSEQ", "EMPNAME", data);
			// The blank entry counts as one item, so two or fewer means at most one real employee
			// and the combo is locked.
			if (cbxEmp.getItemCount() <=2) cbxEmp.setEnabled(false); 
			cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			
			dbadapter.close();
			
		} catch (SQLException se) {
			Log.e(this.getTag() + " onCreateView", se.getMessage());
		}
		
		((Button)view.findViewById(R.id.btn_search)).setOnClickListener(this);
		((Button)view.findViewById(R.id.btn_close)).setOnClickListener(this);
		
		grid = (GridView)view.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		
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
				// The dialog receives the selected employee code; the choice returns through
				// onFinishCustSearchDialog.
				CustSeachDialog custDlg = new CustSeachDialog(true, cbxEmp.getSelectedValue(), this.getTag());
				custDlg.show(getActivity().getSupportFragmentManager(), "CustSeachDialog");
				break;
								
			case R.id.btn_search:
				loadData();
				break;
				
			case R.id.tbx_item_name:
				// The chosen product returns through onFinishItemSeachDialog.
				ItemSeachDialog itemDlg = new ItemSeachDialog(this.getTag());
				itemDlg.show(getActivity().getSupportFragmentManager(), "ItemSeachDialog");
				break;		
		
			case R.id.btn_close:
				getActivity().onBackPressed();
				break;
				
			case R.id.tbx_date_from:
			case R.id.tbx_date_to:
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
				dlg.show();				
				break;

		}		
	}
	
	private void loadData() {
		// The product is required; the customer and employee conditions may stay empty.
		if (tbxItemName.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "제품을 선택하여 주십시오");	
		
		} else {
			// Conditions are joined with ● as from date, to date, department, employee, customer
			// code, item code and a fixed "0", e.g. "D1●D2●10●●●I7●0" with no employee or
			// customer.
			MobizHttpRequest http;			
			
			// 조회 조건 string 생성
			String params = String.format("%s●%s●%s●%s●%s●%s●%s", 
						tbxDateFrom.getText().toString(), 
						tbxDateTo.getText().toString(),
						cbxDept.getSelectedValue().toString(), 
						cbxEmp.getSelectedValue().toString(), 
						strCustCode,
						strItemCode,
						"0");
			
			// 입력 파라미터 설정...
			HttpStruct param = new HttpStruct("/Business/ItemLastCustStatus.jsp", new String [] {"up_string=" + params});
			
			// The request runs asynchronously; its result arrives in onFinishMobizHttpRequest.
			http = new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 수신중...", "", false);
			http.execute(param);
			
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Swaps the edited text for the comma-formatted text built in onTextChanged.
		s.clear();
		s.append(tempString);
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		this.tempString = s.toString();
	}

	String tempString = "";
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reformats only when the text differs from the pre-edit copy saved in beforeTextChanged.
		if (!s.toString().equals(this.tempString))
			tempString = MobizCommon.makeStringWithComma(s.toString().replace(",", ""), true);
				
	}
 
	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
		if (result) {
			// A fresh list is built each time, so the grid shows only the latest result.
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String,String>>();
			
			String [] rows, row;
			
			// ◈ separates records; empty records, such as an empty reply, are skipped, leaving an
			// empty grid.
			rows = data.data.split("◈");
			
			if (rows.length > 0) { 
			
				for (int i = 0; i < rows.length; i++) {
					if (!rows[i].equals("")) {
						HashMap<String, String> inputrow = new HashMap<String, String>();
						// Without a limit, split drops trailing empty fields, so a record ending
						// in empty values counts as short.
						row = rows[i].split("●");
						// A record with fewer than four fields stops parsing with a message, and
						// the grid keeps its previous data.
						if (row.length < DBcolumns.length) {
							MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
							
				        // Fields beyond the fourth are ignored; e.g. "D●Cust●3●1,000" maps to the
				        // four DBcolumns keys in order.
				        for (int k = 0; k < this.DBcolumns.length; k++)
				        	inputrow.put(DBcolumns[k], row[k]);
				        
				        listdata.add(inputrow);
					}
				}
			}
			
			grid.setData(listdata);
			
		} else {
			// On failure data.data holds the message to show.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

	@Override
	public void onFinishItemSeachDialog(HashMap<String, String> row) {
		// Stores the product code sent in the next search; setting the name also satisfies the
		// loadData check.
		strItemCode = row.get("ITEMSEQ");
		tbxItemName.setText(row.get("ITEMNAME"));
	}

	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// Customer code for the next search; it is cleared again if the employee selection
		// changes.
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));
		
	}
}
