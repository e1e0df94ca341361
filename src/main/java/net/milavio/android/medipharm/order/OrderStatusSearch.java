/*
 * A fragment that searches order and return records for one date, filtered by kind, department and
 * employee, and lists them in a grid with an amount total. onCreate reads the current user's
 * preferences and builds the grid columns. onCreateView fills the kind combo with two fixed
 * entries and fills the department and employee combos from the local database, scoped to the
 * user's department sequence prefix. The search button sends the filters to a server page through
 * MobizHttpRequest. onFinishMobizHttpRequest then splits the reply into rows and fields, fills the
 * grid and sums the amounts.
 */
package net.milavio.android.medipharm.order;

import android.app.Dialog;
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
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class OrderStatusSearch extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener {
	public static String VIEW_TAG = OrderStatusSearch.class.getSimpleName();

	private SharedPreferences mPrefs;

	/**
	 * Empty for the "소장" job, so the employee LIKE filter in onCreateView matches every employee
	 * of the department; otherwise the user's own EmpSeq, so the list narrows to IDs starting with
	 * it. It must be set in onCreate before onCreateView uses it.
	 */
	private String strSelectDiv = "";

	GridView gridview = null;
	
	EditText tbxDate = null,		tbxSumOrder = null;
	Button btnSearch = null,			btnClose = null;
	comboBox cbxKind = null,			cbxDept = null,		cbxEmp = null;
	
	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * Field names given by position to each received row. A row needs at least these 8 fields, and
	 * any extra trailing fields are ignored. "주문유형" and "할증" are stored but have no grid column.
	 */
	private String[] inputCols = {
			"거래처", "주문유형", "제품",
			"수량", "할증", "금액",
			"단가", "전표"
			};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(this.getTag(), "onCreate step1");
		dbadapter = new MobizDbAdapter(getActivity());

		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		Log.i(this.getTag(), "onCreate step2");
		columns = new ArrayList<GridView.column>();
		
		Log.i(this.getTag(), "onCreate step3");
		// Only a stored JobName of "소장" adds the leading 담당자 column and leaves the employee filter
		// open.
		if (mPrefs.getString("JobName", "").equals("소장")) {
			columns.add(new GridView.column("담당자", "담당자", 110, Gravity.LEFT | Gravity.CENTER_VERTICAL));
			strSelectDiv = "";
		}
		else
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		
		Log.d("GSSHIN", "ORD STATUS STEP 0");
		columns.add(new GridView.column("거래처", "거래처", 180, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("제품", "제품", 150, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("수량", "수량", 90, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("금액", "금액", 140, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("단가", "단가", 80, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("전표", "전표", 155, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		Log.d("GSSHIN", "ORD STATUS STEP 1");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("GSSHIN", "ORD STATUS STEP 2");
		View view = inflater.inflate(R.layout.fragment_order_status_search, container, false);
		Log.d("GSSHIN", "ORD STATUS STEP 3");
		
		getActivity().getActionBar().setTitle("주문 빛 반품 현황");
		
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(this.getTag(), "onCreateView step1");
		tbxDate = (EditText)view.findViewById(R.id.tbx_date);
		tbxDate.setText(MobizCommon.getToday());
		tbxDate.setOnClickListener(this);
		
		Log.i(this.getTag(), "onCreateView step2");
		cbxKind = (comboBox)view.findViewById(R.id.cbx_kind);
		cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
		
		/**
		 * 구분
		 */
		ArrayList<HashMap<String, String>> tempdata = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> node = new HashMap<String, String>();
		node.put("CODE", "S");
		node.put("NAME", "주문");
		tempdata.add(node);
		
		node = new HashMap<String, String>();
		node.put("CODE", "R");
		node.put("NAME", "반품");
		tempdata.add(node);
		
		// The selected CODE, "S" or "R", is what loadData sends as the order kind.
		cbxKind.setComboBox("CODE", "NAME", tempdata);
		
		Log.i(this.getTag(), "onCreateView step3");
		try {
			dbadapter.open();
			// Keeps departments whose DEPTSEQ starts with the user's DeptSeq. If no DeptSeq is
			// stored, the prefix is empty and every row matches.
			cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", dbadapter.selectDataTable("DEPT", 
															new String[] {"DEPTSEQ", "DEPTNAME"}, 
															"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'", ""));
			// With at most one entry there is nothing to pick, so the combo is disabled; otherwise
			// the user's own department is preselected by name.
			if (cbxDept.getItemCount() <= 1)
				cbxDept.setEnabled(false);
			else
				cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
			
			// Both prefixes apply here, so a non-"소장" user normally sees only their own entry, and
			// the combo is disabled by the check below.
			cbxEmp.setComboBox("EMPSEQ", "EMPNAME", dbadapter.selectDataTable("EMP", 
															new String[] {"EMPSEQ", "EMPNAME"}, 
															"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));
			if (cbxEmp.getItemCount() <= 1)
				cbxEmp.setEnabled(false);
			else
				cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			
			dbadapter.close();
		} catch (SQLException se) {
			Log.e(this.getTag() + " onCreateView", se.getMessage());
		}
		
		Log.i(this.getTag(), "onCreateView step4");
		tbxSumOrder = (EditText)view.findViewById(R.id.tbx_sum_order);
		Log.i(this.getTag(), "onCreateView step4.1");
		btnSearch = (Button)view.findViewById(R.id.btn_search);
		btnClose = (Button)view.findViewById(R.id.btn_close);
		btnSearch.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		Log.i(this.getTag(), "onCreateView step4.2");
		gridview = (GridView)view.findViewById(R.id.grid_view);
		gridview.setColumns(columns);
		Log.i(this.getTag(), "onCreateView step5");
		
		return view;
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_search :
				loadData();
				break;
			case R.id.btn_close :
				getActivity().onBackPressed();
				break;
			case R.id.tbx_date :
				// The picker is bound to the tapped date box and writes the chosen date back into
				// it.
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
				dlg.show();
				break;
		}
	}
	
	private void loadData() {
		/** 넘김 인자수 8개, ● 로 구분 **/
		// Exactly 8 ●-separated fields are sent. The same date is used for start and end, so the
		// search covers one day. Department and employee are sent by display name, not by code.
		String up_string = String.format("%s●%s●%s●%s●%s●%s●%s●%s", 
				tbxDate.getText().toString(), tbxDate.getText().toString(), 				// 시작일자 ● 끝일자
				"1", "1",
				cbxKind.getSelectedValue(),													// 주문구분
				cbxDept.getSelectedName(), cbxEmp.getSelectedName(),				// 부서, 사원
				"0");		//SortingColumn
		Log.i("params :", up_string);
		
		// All filters travel as the single up_string parameter.
		HttpStruct param = new HttpStruct("/Order/OrderStatusSearch.jsp", new String[] {"up_string="+up_string});
		// The request runs asynchronously; its result comes back in onFinishMobizHttpRequest.
		new MobizHttpRequest(getActivity(), this.getTag(), "데이터 수신중...", "", false).execute(param);
	}
	
	/**
	 * Strips thousands separators before parsing and sums into an int. For example, "1,250" and
	 * "300" give 1550, shown as "1,550". A null list leaves the box unchanged, and an empty list
	 * shows 0.
	 */
	public void sumItem(ArrayList<HashMap<String, String>> data) {
		if (data != null) {
			int sumOrder = 0;

			for (int i=0; i<data.size(); i++) {
				sumOrder += Integer.parseInt(data.get(i).get("금액").replace(",", ""));
			}
			
			tbxSumOrder.setText(String.format("%,d", sumOrder));
		}
	}

	/**
	 * 조회 결과 처리
	 */
	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
		Log.i("onFinishMobizHttpRequest", data.data);
		if (result) {
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String,String>>();
			// Rows are split on ◈ and fields on ●. Empty segments, such as one after a trailing ◈,
			// are skipped.
			String[] rows = data.data.split("◈");
			Log.i("CUST row count :", String.valueOf(rows.length));
			if (rows.length > 0) {
				for (int rowindex=0; rowindex<rows.length;rowindex++) {
					if (rows[rowindex].equals("") == false) {
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String[] row = rows[rowindex].split("●");
						// A single short row aborts the whole load: the message is shown, and the
						// grid and total keep their previous contents.
						if (row.length < inputCols.length) {
							MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						for(int colindex=0; colindex < inputCols.length; colindex++) {
							Log.i(this.getTag(), "inputcol " + inputCols[colindex] + ":" + row[colindex]);
							inputrow.put(inputCols[colindex], row[colindex]);
						}
						listdata.add(inputrow);
					}
				}
			}
			
			// An empty or all-blank reply sets the total to 0 and clears the grid.
			sumItem(listdata);		// 총 금액 합계
			
			gridview.setData(listdata);
		}
		else {
			// On failure the reply payload itself is shown as the message.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

}
