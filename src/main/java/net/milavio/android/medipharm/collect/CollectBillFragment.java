/*
 * Keeps a local list of bills collected from one customer for one collection type, stored in the
 * COLLECTMASTER table of the device database. The date, customer and type values come from the
 * constructor or, after a rebuild, from their copy in the arguments. onCreate restores those
 * values and builds the grid columns. onCreateView wires the form, fills the bank combo from the
 * CODE table, then calls loadData to list existing rows and initData to preset the entry fields.
 * Insert validates the form, writes one row and reloads, while Delete removes the selected row by
 * its PK and reloads; the amount box reformats itself on every change through a TextWatcher.
 */
package net.milavio.android.medipharm.collect;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.comboBox;

public class CollectBillFragment extends Fragment implements
		ItemDetailActivity.ItemDetailListner, View.OnClickListener {

	public static final String VIEW_TAG = "CollectCashFragment";

	private SharedPreferences mPrefs;

	/**
	 * Holds the last text the amount watcher wrote. Comparing against it is what stops the watcher
	 * from reacting to its own setText.
	 */
	private String strColAmt = "";

	EditText tbxDate = null;

	EditText tbxColType = null;

	EditText tbxCustName = null;

	EditText tbxBillNo = null;

	EditText tbxBillType = null;

	EditText tbxColAmt = null;

	EditText tbxDateIssue = null;

	comboBox cbxBankNo = null;

	EditText tbxDateDue = null;

	EditText tbxIssueMan = null;

	ListView listView = null;

	Button btnInsert = null;

	Button btnDelete = null;

	Button btnClose = null;

	private String m_CustCode = "";
	private String m_CustName = "";

	private String m_ColDiv = "";
	private String m_ColDivName = "";

	private String m_VisitDiv = "";

	private String m_Date = "";

	MobizDbAdapter dbadapter = null;

	GridView grid = null;
	ArrayList<GridView.column> columns = null;

	private String[] DBcolumns = { "ADMINNO", "COLAMT", "DUEDATE", "BILLKIND",
			"BANKNO", "ISSUEMAN", "ISSUEDATE" };

	public CollectBillFragment() {
	}

	public CollectBillFragment(String date, String custCode, String custName,
			String colDiv, String colName, String custBizNo, String visitDiv) {
		m_CustCode = custCode;
		m_CustName = custName;

		m_ColDiv = colDiv;
		m_ColDivName = colName;

		m_VisitDiv = visitDiv;

		m_Date = date;
		// Kept in the arguments too, so a fragment the framework makes again shows the same entry.
		Bundle args = new Bundle();
		args.putStringArray("entry", new String[] { date, custCode, custName, colDiv, colName, visitDiv });
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// An empty m_Date means the no-argument constructor built this instance. The saved array
		// is then unpacked in the order it was stored: date, customer code, customer name, type
		// code, type name, visit type.
		if (m_Date.equals("") && getArguments() != null) {
			String[] entry = getArguments().getStringArray("entry");
			m_Date = entry[0]; m_CustCode = entry[1]; m_CustName = entry[2];
			m_ColDiv = entry[3]; m_ColDivName = entry[4]; m_VisitDiv = entry[5];
		}

		mPrefs = getActivity().getSharedPreferences("CurrentUser",
				getActivity().MODE_PRIVATE);

		dbadapter = new MobizDbAdapter(getActivity());

		// The column ids match COLLECTMASTER column names, so the rows loadData builds, keyed by
		// cursor column names, line up with these columns.
		columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column("ADMINNO", "어음번호", 100,
				Gravity.LEFT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("COLAMT", "수금액", 100, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("DUEDATE", "만기일자", 100, Gravity.RIGHT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("BILLKIND", "어음종류", 100, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("BANKNO", "지급은행", 100, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("ISSUEMAN", "발행인", 100, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("ISSUEDATE", "발행일자", 100, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_collect_bill,
				container, false);

		ItemDetailActivity mDetailListner = (ItemDetailActivity) getActivity();

		mDetailListner.WORK_VIEW_TAG = VIEW_TAG;

		tbxDate = (EditText) rootView.findViewById(R.id.tbx_date);
		tbxColType = (EditText) rootView.findViewById(R.id.tbx_col_type);
		tbxCustName = (EditText) rootView.findViewById(R.id.tbx_cust_name);
		tbxBillNo = (EditText) rootView.findViewById(R.id.tbx_bill_no);
		tbxBillType = (EditText) rootView.findViewById(R.id.tbx_bill_type);
		tbxColAmt = (EditText) rootView.findViewById(R.id.tbx_col_amt);

		tbxDateIssue = (EditText) rootView.findViewById(R.id.tbx_date_issue);

		cbxBankNo = (comboBox) rootView.findViewById(R.id.cbx_bank_no);

		tbxDateDue = (EditText) rootView.findViewById(R.id.tbx_date_due);

		tbxIssueMan = (EditText) rootView.findViewById(R.id.tbx_issue_man);

		tbxDateIssue.setOnClickListener(this);
		tbxDateDue.setOnClickListener(this);

		btnInsert = (Button) rootView.findViewById(R.id.btn_insert);
		btnDelete = (Button) rootView.findViewById(R.id.btn_delete);
		btnClose = (Button) rootView.findViewById(R.id.btn_close);

		tbxDate.setText(m_Date);
		tbxCustName.setText(m_CustName);
		tbxColType.setText(m_ColDivName);

		tbxDateDue.setOnClickListener(this);

		btnInsert.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnClose.setOnClickListener(this);

		tbxColAmt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The setText below fires this method again. The new text then equals strColAmt,
				// so the second pass does nothing and the loop ends.
				if (s.toString().equals(strColAmt) == false) {

					// Commas are stripped before MobizCommon.makeStringWithComma reformats the
					// digits, so the text is rebuilt from the plain number on each change.
					strColAmt = s.toString().replace(",", "");
					strColAmt = MobizCommon.makeStringWithComma(strColAmt,
							true);
					tbxColAmt.setText(strColAmt);

					// setText moves the cursor away from where the user was typing, so it is put
					// back at the end to let typing continue.
					Editable e = tbxColAmt.getText();
					Selection.setSelection(e, tbxColAmt.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		grid = (GridView) rootView.findViewById(R.id.grid_view);

		grid.setColumns(columns);

		// The adapter is open only while the combo is filled. An SQLException is logged and leaves
		// the combo as it was.
		try {
			dbadapter.open();

			// cbxBankNo 항목 추가
			cbxBankNo.setComboBox("MINERSEQ", "MINERNAME", dbadapter
					.selectDataTable("CODE",
							new String[] { "MINERSEQ", "MINERNAME" },
							"MAJORSEQ ='Bank'", ""));

			dbadapter.close();
		} catch (SQLException e) {
			Log.e("SQL Exception Kind Code :", e.getMessage());
		}

		// loadData runs before initData, so the list is already filled when the entry fields are
		// reset.
		loadData();
		initData();

		return rootView;
	}

	private void initData() {
		tbxDateIssue.setText(tbxDate.getText().toString());
		tbxDateDue.setText(tbxDate.getText().toString());

		// m_ColDivName must hold at least two characters here. Names starting with 약속 preset 자가,
		// names starting with 당좌 preset 마가, and any other name leaves the bill type box unchanged.
		if (m_ColDivName.substring(0, 2).equals("약속")) {
			tbxBillType.setText("자가");
		} else if (m_ColDivName.substring(0, 2).equals("당좌")) {
			tbxBillType.setText("마가");
		}

		// A ")" anywhere after the first character empties and locks the issuer box. Otherwise the
		// issuer defaults to the customer name after its first "-", so "A01-Store" gives "Store",
		// and a name without "-" is used whole because indexOf returns -1 and the substring then
		// starts at 0.
		if (m_ColDivName.indexOf(")") > 0) {
			tbxIssueMan.setText("");
			tbxIssueMan.setEnabled(false);
		} else {
			tbxIssueMan.setText(m_CustName.substring(m_CustName.indexOf("-")+1));
			tbxIssueMan.setEnabled(true);
		}

		tbxBillNo.setText("");
		tbxColAmt.setText("");
	}

	private void loadData() {
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> listRow = null;
		Cursor cursor = null;

		try {
			dbadapter.open();
			String[] strCols = { "*" };
			String strTable = "COLLECTMASTER";
			// Lists only rows that belong to this customer and collection type, were entered by
			// the current user, and are still marked ISUP='N'.
			String strWhere = "CUSTSEQ = '" + m_CustCode + "'"
					+ " AND COLDIV = '" + m_ColDiv + "'" + " AND EMPSEQ ='"
					+ mPrefs.getString("EmpSeq", "") + "'" + " AND ISUP='N'";
			cursor = dbadapter.selectData(strTable, strCols, strWhere, "");

			// 조회 결과가 없으면 빈 목록을 표시
			if (cursor.moveToFirst()) {
				// Each row becomes a map keyed by the cursor's column names, including PK, which
				// dataDelete reads back.
				do {
					listRow = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						listRow.put(cursor.getColumnName(i), cursor.getString(i));
					}

					listData.add(listRow);
				} while (cursor.moveToNext());
			}

			// The grid gets the list even when it is empty, which clears rows from an earlier
			// load. If an exception is thrown first, the grid keeps its old rows.
			dbadapter.close();
			grid.setData(listData);
		} catch (SQLException e) {
			Log.e("SQL Exception : ", e.getMessage());
		} catch (Exception e) {
			Log.e("Exceptin : ", e.getMessage());
		}
	}

	private void dataInsert() {
		if (tbxBillNo.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "어음번호를 입력하세요.");
			tbxBillNo.requestFocus();
		} else if (tbxColAmt.getText().toString().length() < 3) {
			MobizCommon.showMessage(getActivity(), "수금액을 입력 하세요.");
			tbxColAmt.requestFocus();
		} else if (tbxIssueMan.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "어음 발행인을 입력하세요.");
			tbxIssueMan.requestFocus();
		} else {
			try {
				dbadapter.open();
				String strTable = "COLLECTMASTER";

				// The key is MobizCommon.getPK() with the employee id appended, and dataDelete
				// later matches rows by it.
				String PK = MobizCommon.getPK() + mPrefs.getString("EmpSeq", "");
				// The values are given without column names, so each slot's position decides its
				// column, and moving one slot shifts every later value. The bill number is stored
				// with the bill type in front, so 자가 and "12345" become "자가12345".
				dbadapter.insertData(
						strTable,
						new String[] {
								PK, // PK
								"A", // ActMode
								mPrefs.getString("EmpSeq", ""), // 등록자
								tbxDate.getText().toString(), // 입금일자
								m_CustCode, // 입금 수금교환처
								m_ColDiv, // 수금가입처
								tbxColAmt.getText().toString(), // 수금금액
								tbxBillType.getText().toString()
										+ tbxBillNo.getText().toString(), // 전표번호
								tbxDateIssue.getText().toString(), // 발행일자
								tbxDateDue.getText().toString(), // 만기일자
								tbxIssueMan.getText().toString(), // 발행인
								"", // 은행거래처코드
								"", // 계좌번호
								"", // 수금구분
								"", // 예금구분
								"", // 통장번호
								"", // 수금담당
								cbxBankNo.selectedValue, // 지급은행
								"", // 입금객체
								m_VisitDiv, // 방문구분
								"N", // 동기화여부
								"", // 입금시리얼번호
								"", "N", // 어음속성
								"",
								"",
								"",
								"",

								m_ColDivName, // 어음종류
								m_CustName, // 거래처명
								"" });

				dbadapter.close();
			} catch (SQLException e) {
				Log.e("SQL Exception : ", e.getMessage());
				MobizCommon.showMessage(getActivity(), "저장에 실패하였습니다.");
				return;
			} catch (Exception e) {
				Log.e("Exceptin : ", e.getMessage());
				MobizCommon.showMessage(getActivity(), "저장에 실패하였습니다.");
				return;
			}

			// Reached only when the insert threw nothing. The list is reloaded, but the entry
			// fields keep their values.
			MobizCommon.showMessage(getActivity(), "저장되었습니다.");
			loadData();
		}
	}

	private void dataDelete() {
		// A negative position means no row is selected, and nothing happens.
		final int position = grid.getSelectedPosition();
		if(position >= 0) {
			HashMap<String, String> target = grid.getSelectedItem();

			try {				
				dbadapter.open();

				String strWhere = "PK='" + target.get("PK") + "' ";
				// The row is removed by the PK taken from the selected grid map.
				dbadapter.deleteData("COLLECTMASTER", strWhere);

				dbadapter.close();

				loadData();

			} catch (SQLException e) {
				Log.e("delete sql : ", e.getMessage());
			}
		}
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		// Both date boxes open a picker bound to the view that was tapped.
		case R.id.tbx_date_issue:
			MobizCommon.createDatePicker(v, v.getId()).show();
			break;
		case R.id.tbx_date_due:
			MobizCommon.createDatePicker(v, v.getId()).show();
			break;
		case R.id.btn_insert:
			dataInsert();
			break;
		case R.id.btn_delete:
			dataDelete();
			break;
		}
	}
}
