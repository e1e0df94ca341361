/*
 * Shows one day's visit schedule and results for a department and employee in a grid. onCreate
 * reads the current user from the "CurrentUser" preferences and builds the grid columns, adding
 * the "담당자" column only for one job name. onCreateView fills the department and employee combo
 * boxes from the local DEPT and EMP tables. Pressing search posts the date, department name and
 * employee name to the server, and onFinishMobizHttpRequest splits the reply into rows for the
 * grid.
 */
package net.milavio.android.medipharm.schedule;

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
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class VisitPlanResult extends Fragment implements ItemDetailActivity.ItemDetailListner
,View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener{
	public static String VIEW_TAG ="VisitPlanResult";
	private SharedPreferences mPrefs;
	/**
	 * Employee prefix used in the EMP filter: empty lifts the restriction on EMPSEQ, otherwise it
	 * holds the user's own EmpSeq.
	 */
	private String strSelectDiv = "";
	
	GridView grid = null;
	EditText tbxDate = null;
	comboBox cbxDept = null;
	comboBox cbxEmp = null;	
	Button btnSearch = null;
	Button btnClose = null;
	
	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * Field order expected in each reply row; the k-th separated field is stored under the k-th
	 * name, so the server order must match this array. "담당자" is read for every row even when the
	 * grid has no column for it.
	 */
	private String[] inputCols = {"CUSTNAME", "ADDR", "TIME", "RTIME", "OBJECT", "RESULTOBJECT", "담당자"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(),"onCreate step1");
		dbadapter = new MobizDbAdapter(getActivity());
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		
		Log.i(getTag(),"onCreate step2");
		
		columns = new ArrayList<GridView.column>();
		Log.i(getTag(),"onCreate step3");
		
		// For this one job name strSelectDiv stays empty, so EMPSEQ LIKE '%' lists the whole
		// department; any other user gets their own EmpSeq, narrowing the list to employees whose
		// EMPSEQ starts with it.
		if(mPrefs.getString("JobName", "").equals("소장")) // 소장
		{
			columns.add(new GridView.column("담당자","담당자",110, Gravity.CENTER_VERTICAL | Gravity.LEFT));
			strSelectDiv ="";
		}else
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		
			
			columns.add(new GridView.column("CUSTNAME","거래처명",180, Gravity.CENTER_VERTICAL | Gravity.LEFT));			
			columns.add(new GridView.column("ADDR","지역",100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
			columns.add(new GridView.column("TIME","예정T",90, Gravity.CENTER));
			columns.add(new GridView.column("RTIME","방문T",90, Gravity.CENTER));
			columns.add(new GridView.column("OBJECT","방문목적",200, Gravity.CENTER_VERTICAL | Gravity.LEFT));			
			columns.add(new GridView.column("RESULTOBJECT","방문결과",200, Gravity.CENTER_VERTICAL | Gravity.LEFT));			
		
	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_visit_plan_result, container, false);
		getActivity().getActionBar().setTitle("방문 일정 및 결과 조회");
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		Log.i(getTag(),"onCreateView step1");
		tbxDate =(EditText)view.findViewById(R.id.tbx_date);
		tbxDate.setText(MobizCommon.getToday());
		tbxDate.setOnClickListener(this);
		Log.i(getTag(),"onCreateView step2");
		cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
		Log.i(getTag(),"onCreateView step3");
		
		try {
			dbadapter.open();
			// Department filter is a prefix match: DeptSeq "12" gives DEPTSEQ LIKE '12%', which
			// matches department 12 and also any code starting with 12, such as 120.
			cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", 
								dbadapter.selectDataTable("DEPT"
														, new String[]{"DEPTSEQ","DEPTNAME"}
														, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'"
														, ""));
			// With one entry or none there is nothing to choose, so the combo is locked; otherwise
			// the user's own department is preselected by name.
			if(cbxDept.getItemCount() <= 1)
				cbxDept.setEnabled(false);
			else
				cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
		
			cbxEmp.setComboBox("EMPSEQ", "EMPNAME"
								, dbadapter.selectDataTable("EMP"
															, new String[]{"EMPSEQ","EMPNAME"}
															, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%' AND EMPSEQ LIKE '" + strSelectDiv + "%' "
															, ""));
			if(cbxEmp.getItemCount() <= 1)
				cbxEmp.setEnabled(false);
			else
				cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			dbadapter.close();
			
		}catch(SQLException se)
		{
			Log.e(getTag() + " onCreateView",se.getMessage());
		}
		Log.i(getTag(),"onCreateView step4");

		Log.i(getTag(),"onCreateView step4.1");
		btnSearch = (Button)view.findViewById(R.id.btn_search);
		btnClose = (Button)view.findViewById(R.id.btn_close);
		btnSearch.setOnClickListener(this);
		btnClose.setOnClickListener(this);
	
		Log.i(getTag(),"onCreateView step4.2");
		grid = (GridView)view.findViewById(R.id.grid_view);
			// columns was built in onCreate, which runs before onCreateView, so it is already
			// filled here.
			grid.setColumns(columns);
		Log.i(getTag(),"onCreateView step5");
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
			case R.id.btn_search :
				loadData();				
				break;
			case R.id.btn_close :
				getActivity().onBackPressed();
				break;
			case R.id.tbx_date :
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
				dlg.show();
				break;
		}
	}
	private void loadData() 
	{
		// The request carries names, not DEPTSEQ/EMPSEQ codes, joined by "●" in the fixed order
		// date, department, employee, e.g. "D●N●E".
		String strParams = String.format("%s●%s●%s", tbxDate.getText().toString(), cbxDept.getSelectedName(), cbxEmp.getSelectedName());
		
		Log.i("params :", strParams);
		HttpStruct param = new HttpStruct(
											"/Schedule/VisitPlanResult.jsp"
											, new String[] {"up_string=" + strParams}
											);
					
		new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false).execute(param);
	}
	@Override
	public void onFinishMobizHttpRequest(boolean result,
			MobizHttpRequest.resultclass data, String tag) {
		Log.i("onFinishMobizHttpRequest",data.data);
		if(result == true)
		{
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String,String>>();
			
			// Rows are split on "◈" and fields on "●". An empty reply splits into a single empty
			// string, which the check below skips, so the grid is cleared.
			String[] rows = data.data.split("◈");
			Log.i("CUST row count :", String.valueOf(rows.length));
			if(rows.length > 0)
			{
				for(int i = 0; i < rows.length; i++)
				{
					if(!rows[i].equals(""))
					{
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String[] row = rows[i].split("●");
						// One row with fewer than seven fields aborts the whole load after a
						// message, leaving the grid's previous contents in place; fields beyond
						// the seventh are ignored.
						if(row.length < inputCols.length)
						{
							MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						for(int k = 0; k < inputCols.length; k++)
						{	
							Log.i(getTag(),"inputcol "+inputCols[k]+ ":"+row[k]);
							inputrow.put(inputCols[k], row[k]);
						}
						listdata.add(inputrow);
					}
				}
			}
			
			// Replaces the grid contents; the grid columns look values up by the same keys used in
			// inputCols.
			grid.setData(listdata);
			
		}else
		{
			// On failure data.data carries the text shown to the user as-is.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

}
