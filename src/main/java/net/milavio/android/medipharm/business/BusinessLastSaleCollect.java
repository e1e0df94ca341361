/*
 * Shows, for one date, each customer's last sale date, last collection date and turnover days,
 * with balance details for the tapped row. onCreate defines four grid columns and uses stored
 * preferences to decide how widely employees may be chosen. onCreateView sets the date to today,
 * fills the department and employee combo boxes from the local database and wires the clicks. A
 * search sends the date, department, employee and customer codes to a server page. The reply is
 * parsed into ten fields per row: the first four show in the grid, and the other six fill the text
 * fields when itemDetail runs after a grid tap.
 */
package net.milavio.android.medipharm.business;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class BusinessLastSaleCollect extends Fragment implements
		ItemDetailActivity.ItemDetailListner, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener, CustSeachDialog.CustSeachDialogLitener {

	/**
	 * Written into the host activity's WORK_VIEW_TAG when the view is created.
	 */
	public static String VIEW_TAG = "BusinessLastSaleCollect";

	private SharedPreferences mPrefs;

	/**
	 * Prefix matched against EMPSEQ for the employee list; empty for the job title checked in
	 * onCreate.
	 */
	private String strSelectDiv = "";

	/**
	 * Stays empty until a customer is picked, so a search may run without one.
	 */
	private String strCustCode = "";

	GridView grid = null;
	EditText tbxDateFrom = null;
	
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	EditText tbxCustName = null;
	
	EditText tbxBlan = null;
	EditText tbxSale = null;
	EditText tbxCash = null;
	EditText tbxBank = null;
	EditText tbxDsct = null;
	EditText tbxEtc = null;

	ArrayList<GridView.column> columns = null;

	private MobizDbAdapter dbadapter = null;
	/**
	 * Ten keys in reply field order; only the first four are grid columns, and itemDetail reads
	 * the last six by the same names.
	 */
	private String[] DBcolumns = { "거래처명", "최종판매일", "최종수금일", "회전일", "전월잔고", "당기매출", "현금수금",
			"은행어음", "할인",  "기타" };

	public BusinessLastSaleCollect() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbadapter = new MobizDbAdapter(getActivity());

		mPrefs = getActivity().getSharedPreferences("CurrentUser",
				Context.MODE_PRIVATE);

		columns = new ArrayList<GridView.column>();

		// A user with this job title may pick any employee of the department; others only codes
		// starting with their own EmpSeq.
		if (mPrefs.getString("JobName", "").equals("소장")) {
			strSelectDiv = "";
		} else {
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		}
		
		// Only the first four DBcolumns keys get columns, so the balance fields stay out of the
		// grid.
		columns.add(new GridView.column("거래처명", "거래처명", 150, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("최종판매일", "최종판매일", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("최종수금일", "최종수금일", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("회전일", "회전일", 60, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(
				R.layout.fragment_business_last_sale_collect, container, false);

		getActivity().getActionBar().setTitle("최종 판매/수금일 현황");
		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;

		tbxDateFrom = (EditText) view
				.findViewById(R.id.tbx_date_from);
		tbxDateFrom.setText(MobizCommon.getToday());

		tbxDateFrom.setOnClickListener(this);

		tbxCustName = (EditText) view.findViewById(R.id.tbx_cust_name);
		tbxCustName.setOnClickListener(this);

		cbxDept = (comboBox) view.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox) view.findViewById(R.id.cbx_emp);

		// Opens the database around both combo loads; on an SQLException the error is only logged
		// and the rest of the view is still set up.
		try {
			dbadapter.open();
			cbxDept.setComboBox(
					"DEPTSEQ",
					"DEPTNAME",
					dbadapter.selectDataTable(
							"DEPT",
							new String[] { "DEPTSEQ", "DEPTNAME" },
							"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "")
									+ "%'", ""));

			// With one department or none, the box is locked; otherwise the user's own department
			// is preselected by name.
			if(cbxDept.getItemCount() <= 1) {
				cbxDept.setEnabled(false);
			} else {
				cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
			}
			
			// A blank first entry lets the employee box mean no employee.
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("EMPSEQ", "");
			item.put("EMPNAME", "");

			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			data.add(item);
			data.addAll(dbadapter.selectDataTable(
					"EMP",
					new String[] { "EMPSEQ", "EMPNAME" },
					"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "")
							+ "%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));

			cbxEmp.setComboBox("EMPSEQ", "EMPNAME", data);
			// Two entries means the blank row plus one employee, so the box is locked.
			if (cbxEmp.getItemCount() <= 2) {
				cbxEmp.setEnabled(false);
			}
			cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			
			dbadapter.close();
		} catch (SQLException se) {
			Log.e(getTag() + " onCreateView", se.getMessage());
		}

		tbxBlan = (EditText) view.findViewById(R.id.tbx_pre_balance);
		tbxSale = (EditText) view.findViewById(R.id.tbx_sales);
		tbxCash = (EditText) view.findViewById(R.id.tbx_cash_collect);
		tbxBank = (EditText) view.findViewById(R.id.tbx_bank_bill);
		tbxDsct = (EditText) view.findViewById(R.id.tbx_discount);
		tbxEtc = (EditText) view.findViewById(R.id.tbx_etc);
		
		Button btn_search = (Button) view.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		Button btn_close = (Button) view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);

		grid = (GridView) view.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		
		// A tap on a grid row copies that row's hidden fields into the text boxes.
		grid.setClickListener(new GridView.GridViewClick() {
			
			@Override
			public void onClick() {
				itemDetail();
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
		switch (v.getId()) {
		case R.id.btn_search:
			loadData();
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.tbx_cust_name:
			// The selected employee code is passed along to the customer search.
			CustSeachDialog custDlg = new CustSeachDialog(true, cbxEmp.getSelectedValue(), this.getTag());
			custDlg.show(getActivity().getSupportFragmentManager(), "CustSeachDialog");
			break;
		case R.id.tbx_date_from:
		case R.id.tbx_date_to:
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		}
	}
	

	private void loadData() {
		String params = "";
		
		// For example, date "D1", department "10", blank employee and customer "C7" give
		// "D1●10●●C7".
		params = String.format("%s●%s●%s●%s", tbxDateFrom.getText().toString(), cbxDept.getSelectedValue(), cbxEmp.getSelectedValue(), strCustCode);

		HttpStruct param = new HttpStruct("/Business/LastSaleCollectStatus.jsp",
				new String[] { "up_string=" + params });
		new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false)
				.execute(param);
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data,
			String tag) {
		if (result) {
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();

			String[] rows = data.data.split("◈");

			if (rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					if (!rows[i].equals("")) {
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String[] row = rows[i].split("●");

						// A row with fewer than ten fields aborts the load with a message and
						// leaves the grid as it was.
						if (row.length < DBcolumns.length) {
							MobizCommon.showMessage(getActivity(),
									"데이터 로드에 실패 하였습니다.");
							return;
						} else {
							for (int k = 0; k < DBcolumns.length; k++) {
								inputrow.put(DBcolumns[k], row[k]);
							}
						}

						listdata.add(inputrow);

					}
				}
			}

			// Rows keep all ten keys even though the grid shows four, so itemDetail can read the
			// rest.
			grid.setData(listdata);
		} else {
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
	
	public void itemDetail() {
		
		// Nothing happens until a row is selected.
		if(grid.getSelectedItem() == null) {			
			return;
		}
		
		HashMap<String, String> target = grid.getSelectedItem();
		// Each value is read by the key it was stored under in onFinishMobizHttpRequest.
		tbxBlan.setText(target.get("전월잔고"));
		tbxSale.setText(target.get("당기매출"));
		tbxCash.setText(target.get("현금수금"));
		tbxBank.setText(target.get("은행어음"));
		tbxDsct.setText(target.get("할인"));
		tbxEtc.setText(target.get("기타"));
		
	}

	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// The stored code becomes the last field of the next request.
		this.strCustCode = row.get("CUSTSEQ");
		this.tbxCustName.setText(row.get("CUSTNAME"));
	}

}
