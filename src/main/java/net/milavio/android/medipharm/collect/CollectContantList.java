/*
 * Builds a receivables report screen: the user sets a date range, a report kind, an include
 * option, an employee and a customer, then searches, and the server's rows fill a grid. onCreate
 * reads the CurrentUser preferences to decide whether an employee column is shown and which
 * employees the combo may list. onCreateView fills the combos from fixed lists and the local EMP
 * table, then sets the grid columns and row tints. loadData sends the request only after
 * CustSeachDialog has set strCustCode through its callback. onFinishMobizHttpRequest then parses
 * the reply into the grid.
 */
package net.milavio.android.medipharm.collect;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.ItemDetailActivity.ItemDetailListner;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.CustSeachDialog.CustSeachDialogLitener;
import net.milavio.common.GridView;
import net.milavio.common.GridView.RowColor;
import net.milavio.common.GridView.column;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.MobizHttpRequest.MobizHttpRequestLisener;
import net.milavio.common.MobizHttpRequest.resultclass;
import net.milavio.common.comboBox;

public class CollectContantList extends Fragment implements
		ItemDetailListner, OnClickListener, TextWatcher,
		MobizHttpRequestLisener, CustSeachDialogLitener {
	public static String VIEW_TAG = "CollectContantList";
	private SharedPreferences mPrefs;
	/**
	 * EmpSeq prefix for the EMP query's LIKE filter. For job code C it is empty, so the query
	 * lists every employee under the department prefix.
	 */
	private String strSelectDiv = "";
	GridView grid = null;

	EditText tbxDateFrom = null;
	EditText tbxDateTo = null;
	EditText tbxCustName = null;
	/**
	 * Set only by onFinishCustSearchDialog; loadData refuses to search while it is null or empty.
	 */
	String strCustCode = "";

	comboBox cbxEmp = null;
	comboBox cbxKind = null;
	comboBox cbxInclude = null;
	Button btnSearch = null;
	Button btnDetail = null;
	Button btnClose = null;

	ArrayList<column> columns = null;

	private MobizDbAdapter dbadapter = null;

	/**
	 * Field order of each reply row: the k-th field is stored under the k-th name. These names are
	 * also the keys the grid columns read, so all 15 must stay in reply order.
	 */
	private String[] DBcolumns = new String[] { "담당자", "일자", "월계", "고객", "품명",
			"규격", "수량", "단가", "공급가", "부가세", "발생금액", "수금내역", "형태", "수금금액", "잔액" };

	/**
	 * Carries text between the TextWatcher callbacks further down.
	 */
	String tempString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbadapter = new MobizDbAdapter(getActivity());
		this.mPrefs = this.getActivity().getSharedPreferences("CurrentUser",
				getActivity().MODE_PRIVATE);

		this.columns = new ArrayList<column>();
		// Only job code C gets the employee column at the front of the grid and an unrestricted
		// employee filter. Other users are limited to their own EmpSeq prefix.
		if (mPrefs.getString("JobCode", "").equals("C")) {
			strSelectDiv = "";
			this.columns.add(new column("담당자", "담당자", 75, Gravity.CENTER
					| Gravity.LEFT));
		} else {
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		}

		this.columns.add(new column("일자", "일자", 70, Gravity.CENTER));
		// Here, as for the two amount columns, the key differs from the header text: rows are
		// looked up by the DBcolumns name while another title is shown.
		this.columns.add(new column("월계", "전기(월)이월", 90, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("고객", "고객", 130, Gravity.CENTER
				| Gravity.LEFT));
		this.columns.add(new column("품명", "품명", 110, Gravity.CENTER
				| Gravity.LEFT));
		this.columns.add(new column("규격", "규격", 70, Gravity.CENTER
				| Gravity.LEFT));
		this.columns.add(new column("수량", "수량", 70, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("단가", "단가", 70, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("공급가", "공급가", 70, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("부가세", "부가세", 70, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("발생금액", "금액", 70, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("수금내역", "수금내역", 140, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("형태", "형태", 50, Gravity.CENTER));
		this.columns.add(new column("수금금액", "금액", 90, Gravity.CENTER
				| Gravity.RIGHT));
		this.columns.add(new column("잔액", "잔액", 90, Gravity.CENTER
				| Gravity.RIGHT));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceSate) {
		View rootView = inflater.inflate(
				R.layout.fragment_collect_contant_list, container, false);
		getActivity().getActionBar().setTitle("미수 채권 현황");

		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;

		tbxDateFrom = (EditText) rootView.findViewById(R.id.tbx_date_from);
		tbxDateTo = (EditText) rootView.findViewById(R.id.tbx_date_to);
		tbxCustName = (EditText) rootView.findViewById(R.id.tbx_cust_name);

		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());

		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);

		tbxCustName.setOnClickListener(this);

		cbxEmp = (comboBox) rootView.findViewById(R.id.cbx_emp);
		cbxKind = (comboBox) rootView.findViewById(R.id.cbx_kind);
		cbxInclude = (comboBox) rootView.findViewById(R.id.cbx_include);
		try {
			ArrayList<HashMap<String, String>> tempArraylist = new ArrayList<HashMap<String, String>>();

			HashMap<String, String> tempNode = new HashMap<String, String>();
			tempNode.put("CODE", "0");
			tempNode.put("NAME", "국내+출고");
			tempArraylist.add(tempNode);

			tempNode = new HashMap<String, String>();
			tempNode.put("CODE", "1");
			tempNode.put("NAME", "국내+마감");
			tempArraylist.add(tempNode);

			tempNode = new HashMap<String, String>();
			tempNode.put("CODE", "2");
			tempNode.put("NAME", "해외");
			tempArraylist.add(tempNode);

			cbxKind.setComboBox("CODE", "NAME", tempArraylist);

			tempArraylist = new ArrayList<HashMap<String, String>>();

			tempNode = new HashMap<String, String>();
			tempNode.put("CODE", "0");
			tempNode.put("NAME", "미포함");
			tempArraylist.add(tempNode);

			tempNode = new HashMap<String, String>();
			tempNode.put("CODE", "1");
			tempNode.put("NAME", "포함");
			tempArraylist.add(tempNode);

			cbxInclude.setComboBox("CODE", "NAME", tempArraylist);

			dbadapter.open();
			HashMap<String, String> node = new HashMap<String, String>();
			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			// Both filters are SQL LIKE prefixes built from preferences. With strSelectDiv empty
			// the second becomes LIKE '%', which matches any EMPSEQ.
			data.addAll(dbadapter.selectDataTable("EMP", new String[] {
					"EMPSEQ", "EMPNAME" },
					"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "")
							+ "%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));
			cbxEmp.setComboBox("EMPSEQ", "EMPNAME", data);
			// With two or fewer entries in the combo, the employee choice is locked.
			if (cbxEmp.getItemCount() <= 2) {
				cbxEmp.setEnabled(false);
			}
			// Preselects the logged-in user's name taken from the preferences.
			cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			dbadapter.close();
		} catch (SQLException se) {
			Log.e(this.getTag() + " onCreateView", se.getMessage());
		}

		((Button) rootView.findViewById(R.id.btn_search)).setOnClickListener(this);

		((Button) rootView.findViewById(R.id.btn_close)).setOnClickListener(this);

		grid = (GridView) rootView.findViewById(R.id.grid_view);
		grid.setColumns(columns);

		// Each style pairs a tint with a marker text checked in the date-keyed column, so the
		// three marker rows get three tints.
		grid.addStyle(new RowColor("#110000ff", "일자", "전기(월)", true));
		grid.addStyle(new RowColor("#1100ff00", "일자", "월계", true));
		grid.addStyle(new RowColor("#11ffff00", "일자", "합계", true));

		return rootView;
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The customer can only be chosen through this dialog; it gets this fragment's tag, and
		// the choice comes back in onFinishCustSearchDialog.
		case R.id.tbx_cust_name:
			CustSeachDialog custdlg = new CustSeachDialog(true, "", getTag());
			custdlg.show(getActivity().getSupportFragmentManager(),
					"CustSeachDialog");
			break;
		case R.id.btn_search:
			this.loadData();
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.tbx_date_from:
		case R.id.tbx_date_to:
			// The picker receives the clicked field and its id, so both date fields share this
			// case.
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		}
	}

	private void loadData() {
		if (strCustCode == null || strCustCode.equals("")) {
			MobizCommon.showMessage(this.getActivity(), "거래처를 선택 하세요.");
			return;
		}
		// Fields are joined with ● in a fixed order: from date, to date (dashes removed), kind
		// code, include code, employee value plus "|", customer code. For example, kind 1, include
		// 0, employee E1 and customer C9 give from●to●1●0●E1|●C9.
		String params = (String
				.format("%s●%s●%s●%s●%s●%s",
						tbxDateFrom.getText().toString().replace("-", ""),
						tbxDateTo.getText().toString().replace("-", ""),
						cbxKind.getSelectedValue(),
						cbxInclude.getSelectedValue(),
						cbxEmp.getSelectedValue() + "|", strCustCode));
		Log.i("DEBUG", "params : " + params);
		HttpStruct param = new HttpStruct("/Collect/ContactListSearch.jsp",
				new String[] { "up_string=" + params });
		// The reply is handled in onFinishMobizHttpRequest, not here; the request is built with
		// this fragment's tag.
		new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false)
				.execute(param);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Replaces the current text with the version onTextChanged prepared in tempString.
		s.clear();
		s.append(tempString);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Saves the text before the change, so an unchanged value leaves tempString as it was.
		tempString = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only changed text is stripped of commas and reformatted into tempString for
		// afterTextChanged to write back.
		if (!s.toString().equals(tempString)) {
			tempString = MobizCommon.makeStringWithComma(s.toString().replace(
					",", ""), true);
		}
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, resultclass data,
			String tag) {
		if (result) {
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			// Rows are split on ◈ and fields on ●, the same field separator the request uses;
			// empty row pieces are skipped.
			String rows[] = data.data.split("◈");
			if (rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					if (!rows[i].equals("")) {
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String row[] = rows[i].split("●");
						Log.i("DEBUG", String.valueOf(row.length) + rows[i]);
						// A row with fewer than 15 fields stops the whole load with a message and
						// leaves the grid unchanged. Fields past the 15th are ignored.
						if (row.length < DBcolumns.length) {
							MobizCommon.showMessage(getActivity(),
									"데이터 로드에 실패 하였습니다.");
							return;
						}
						for (int k = 0; k < DBcolumns.length; k++) {
							inputrow.put(DBcolumns[k], row[k]);
						}
						listdata.add(inputrow);
					}
				}
			}
			// Replaces the grid contents; a reply with no non-empty rows clears the grid.
			grid.setData(listdata);
		} else {
			// On failure, the reply's data text is shown to the user as the message.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// Sets the code loadData requires; the text field only displays the customer name.
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));
	}
}
