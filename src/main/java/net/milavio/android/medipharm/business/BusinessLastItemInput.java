/*
 * Shows a product's latest input history for one chosen customer. onCreate defines four grid
 * columns and uses stored user preferences to decide whether the employee list is open or limited
 * to the user's own code. onCreateView sets both date fields to today, fills the department and
 * employee combo boxes from the local database and wires the click handling. The customer and item
 * fields open search dialogs whose callbacks store a code and show a name. A search sends the
 * dates and codes to a server page, and onFinishMobizHttpRequest turns the reply into grid rows; a
 * customer must be chosen first.
 */
package net.milavio.android.medipharm.business;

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
import net.milavio.android.medipharm.popdlg.ItemSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class BusinessLastItemInput extends Fragment implements ItemDetailActivity.ItemDetailListner,
		View.OnClickListener, TextWatcher, MobizHttpRequest.MobizHttpRequestLisener,
		CustSeachDialog.CustSeachDialogLitener, ItemSeachDialog.ItemSeachDialogLitener {

	/**
	 * Written into the host activity's WORK_VIEW_TAG when the view is created.
	 */
	public static String VIEW_TAG = "BusinessItemLastInput";

	private SharedPreferences mPrefs;

	/**
	 * Prefix matched against EMPSEQ when the employee list is filled; it is empty for the job
	 * title checked in onCreate, so every employee of the department matches.
	 */
	private String strSelectDiv = "";

	/**
	 * Set by the customer search callback and sent as the third field of the request.
	 */
	private String strCustCode = "";
	/**
	 * Stays empty until an item is picked, so the fourth request field may be blank.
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
	 * Keys under which each ●-separated field of a reply row is stored, in order; they must match
	 * the grid column keys set in onCreate or the grid shows nothing for that column.
	 */
	private String[] DBcolumns = { "일자", "제품명", "수량", "금액" };
	
	/**
	 * Carries the comma-formatted text from one TextWatcher callback to the next.
	 */
	String tempString = "";

	public BusinessLastItemInput() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbadapter = new MobizDbAdapter(getActivity());

		mPrefs = getActivity().getSharedPreferences("CurrentUser",
				Context.MODE_PRIVATE);

		columns = new ArrayList<GridView.column>();

		// A user with this job title sees all employees; any other user is limited to employee
		// codes starting with their own EmpSeq.
		if (mPrefs.getString("JobName", "").equals("소장")) {
			strSelectDiv = "";
		} else {
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		}
		
		// Column keys equal the DBcolumns entries so the grid can find the parsed values; the
		// widths and gravity only set the layout.
		columns.add(new GridView.column("일자", "일자", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("제품명", "제품명", 150, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("수량", "수량", 45, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("금액", "금액", 75, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(
				R.layout.fragment_business_last_item_input, container, false);

		getActivity().getActionBar().setTitle("제품 최종 투입 현황");
		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;

		tbxDateFrom = (EditText) view.findViewById(R.id.tbx_date_from);
		tbxDateTo = (EditText) view.findViewById(R.id.tbx_date_to);

		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());

		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);

		tbxCustName = (EditText) view.findViewById(R.id.tbx_cust_name);
		tbxItemName = (EditText) view.findViewById(R.id.tbx_item_name);
		tbxCustName.setOnClickListener(this);
		tbxItemName.setOnClickListener(this);

		cbxDept = (comboBox) view.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox) view.findViewById(R.id.cbx_emp);

		// The database is opened once for both combo loads; on an SQLException the error is only
		// logged and the view is still returned.
		try {
			dbadapter.open();
			// Lists departments whose DEPTSEQ starts with the user's DeptSeq, that is the user's
			// own department and any whose code extends it.
			cbxDept.setComboBox(
					"DEPTSEQ",
					"DEPTNAME",
					dbadapter.selectDataTable(
							"DEPT",
							new String[] { "DEPTSEQ", "DEPTNAME" },
							"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "")
									+ "%'", ""));

			// With one department or none there is nothing to choose, so the box is locked;
			// otherwise the user's department is preselected by name.
			if (cbxDept.getItemCount() <= 1) {
				cbxDept.setEnabled(false);
			} else {
				cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
			}

			// A blank first entry lets the employee box show no employee.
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
			// Two entries means the blank row plus a single employee, so the choice is locked.
			if (cbxEmp.getItemCount() <= 2) {
				cbxEmp.setEnabled(false);
			}
			cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));

			dbadapter.close();
		} catch (SQLException se) {
			Log.e(getTag() + " onCreateView", se.getMessage());
		}

		Button btn_search = (Button) view.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		Button btn_close = (Button) view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);

		grid = (GridView) view.findViewById(R.id.grid_view);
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
		case R.id.btn_search:
			loadData();
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.tbx_cust_name:
			// The currently selected employee code and this fragment's tag are passed to the
			// customer search.
			CustSeachDialog custDlg = new CustSeachDialog(true, cbxEmp
					.getSelectedValue(), this.getTag());
			custDlg.show(getActivity().getSupportFragmentManager(),
					"CustSeachDialog");
			break;
		case R.id.tbx_item_name:
			ItemSeachDialog itemDlg = new ItemSeachDialog(this.getTag());
			itemDlg.show(getActivity().getSupportFragmentManager(),
					"ItemSeachDialog");
			break;
		case R.id.tbx_date_from:
		case R.id.tbx_date_to:
			// Both date fields share one picker; the clicked view and its id are handed to it.
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		}
	}

	private void loadData() {
		// An empty customer name stops the search before any request is built.
		if (tbxCustName.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "거래처를 선택하여 주십시오");
			return;
		}

		String params = "";

		// For example, dates "D1" and "D2", customer "C7" and no item give "D1●D2●C7●".
		params = String.format(
				"%s●%s●%s●%s",
				tbxDateFrom.getText().toString(),
				tbxDateTo.getText().toString(), strCustCode, strItemCode);

		HttpStruct param = new HttpStruct("/Business/ItemLastInputStatus.jsp",
				new String[] { "up_string=" + params });
		// The reply arrives later through onFinishMobizHttpRequest.
		new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false)
				.execute(param);
	}

	@Override
	public void afterTextChanged(Editable editable) {

		// Replaces whatever was typed with the value held in tempString.
		editable.clear();
		editable.append(tempString);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Saves the text before the edit so onTextChanged can tell whether it changed.
		tempString = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only changed text is reformatted: existing commas are removed and the digits are
		// regrouped, so "1,2345" is passed on as "12345".
		if (!s.toString().equals(tempString)) {
			tempString = MobizCommon.makeStringWithComma(s.toString().replace(
					",", ""), true);
		}
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result,
			MobizHttpRequest.resultclass data, String tag) {
		if (result) {
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();

			// Rows are split on ◈ and fields on ●; empty pieces, such as the one after a trailing
			// ◈, are skipped.
			String[] rows = data.data.split("◈");

			if (rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					if (!rows[i].equals("")) {
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String[] row = rows[i].split("●");

						// A row with fewer fields than DBcolumns aborts the whole load with a
						// message and leaves the grid as it was; extra fields are ignored.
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

			// Replaces the grid contents; a reply with no rows clears the grid.
			grid.setData(listdata);
		} else {
			// On failure data.data holds the message to show.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

	@Override
	public void onFinishItemSeachDialog(HashMap<String, String> row) {
		// The stored code is used by the next search; the name is only for display.
		strItemCode = row.get("ITEMSEQ");
		tbxItemName.setText(row.get("ITEMNAME"));
	}

	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));
	}

}
