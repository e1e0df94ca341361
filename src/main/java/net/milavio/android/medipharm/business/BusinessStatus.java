/*
 * Shows a per-date sales summary. The department and employee combo boxes are filled from the
 * local database, the date range and chosen names are sent to a server page, and the delimited
 * reply is parsed into grid rows whose four amount columns are totalled into summary fields.
 * onCreate builds the column list before onCreateView binds it to the grid. The search button
 * calls loadData, whose asynchronous reply arrives in onFinishMobizHttpRequest, which fills the
 * grid and then calls sumItem. The "CurrentUser" preferences decide whether the extra employee
 * column appears and which employees are listed.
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

public class BusinessStatus extends Fragment implements
	ItemDetailActivity.ItemDetailListner,
	View.OnClickListener, TextWatcher
	,MobizHttpRequest.MobizHttpRequestLisener
	{
	public static String VIEW_TAG = "BusinessStatus";
	
	//////////////////////////////////////////////////
	// Shared Values
	private SharedPreferences mPrefs;
	
	/**
	 * Employee-sequence prefix used in the LIKE filter of the employee query. Empty matches every
	 * employee under the department prefix; otherwise only sequences starting with the user's
	 * EmpSeq match.
	 */
	private String strSelectDiv = "";

	//////////////////////////////////////////////////
	// member
	GridView grid = null;

	EditText tbxDateFrom = null;
	EditText tbxDateTo = null;
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	
	EditText tbxSumSale = null;
	EditText tbxSumReturn = null;
	EditText tbxSumSales = null;
	EditText tbxSumCollect = null;

	Button btnSearch  = null;
	Button btnDetail  = null;
	Button btnClose   = null;

	ArrayList<GridView.column> columns=null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * Field order of each reply row: position k of a split row is stored under DBcolumns[k], so
	 * this must follow the server's column order. There are nine names, so rows with fewer than
	 * nine fields are rejected.
	 */
	private String [] DBcolumns = {"판매처","판매액","반품처","반품액","매출처","매출액","수금처","수금액","담당자"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbadapter  = new MobizDbAdapter(getActivity());

		//////////////////////////////////////////////
		// Connect Global Values
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		columns=new ArrayList<GridView.column>();
		// Only when the stored JobName equals this literal does the grid gain the leading employee
		// column and the employee filter stay empty. Any other job name, including a missing one
		// (default ""), limits the list to the user's own EmpSeq.
		if(mPrefs.getString("JobName", "").equals("소장"))
		{
			strSelectDiv = "";
			columns.add(new GridView.column("담당자","담당자",75,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		}
		else
		{
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		}
		// Column keys match the DBcolumns names, so the grid finds each value in the row maps
		// built from the reply.
		columns.add(new GridView.column("판매처","판매처",70,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("판매액","판매액",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("반품처","반품처",70,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("반품액","반품액",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("매출처","매출처",70,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("매출액","매출액",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("수금처","수금처",70,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("수금액","수금액",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_business_status, container, false);

		// 액션바 타이틀 변경
		getActivity().getActionBar().setTitle("일자별 영업 현황");

		// 호출되는 태그 설정
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;

		// 객체 연결
		tbxDateFrom = (EditText)rootView.findViewById(R.id.tbx_date_from);
		tbxDateTo = (EditText)rootView.findViewById(R.id.tbx_date_to);
		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());
		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);

		cbxDept = (comboBox)rootView.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox)rootView.findViewById(R.id.cbx_emp);
		// 부서 및 담당자 정보 가져오기
		try  {
			dbadapter.open();
			// Loads the departments whose DEPTSEQ starts with the user's DeptSeq. With an empty
			// stored DeptSeq the pattern becomes '%' and matches every department.
			cbxDept.setComboBox("DEPTSEQ", "DEPTNAME",
				dbadapter.selectDataTable("DEPT",new String[]{"DEPTSEQ","DEPTNAME"}, "DEPTSEQ LIKE '"+mPrefs.getString("DeptSeq", "")+"%'", ""));

			// With one department or none there is nothing to choose, so the box is locked;
			// otherwise the user's own department is preselected by name.
			if(cbxDept.getItemCount() <=1)
				cbxDept.setEnabled(false);
			else
				cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));

			// A blank first entry goes ahead of the queried employees, so an empty employee
			// selection is possible.
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("EMPSEQ", ""); item.put("EMPNAME", "");
			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			data.add(item);
			data.addAll(dbadapter.selectDataTable("EMP",new String[]{"EMPSEQ","EMPNAME"},
				"DEPTSEQ LIKE '"+mPrefs.getString("DeptSeq", "")+"%' AND EMPSEQ LIKE '"+strSelectDiv+"%' ", ""));
			cbxEmp.setComboBox("EMPSEQ", "EMPNAME", data);

			// Counting the blank entry, two items means only one real employee, so the box is
			// locked. The user's own name is selected either way.
			if(cbxEmp.getItemCount() <= 2)
				cbxEmp.setEnabled(false);
			cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
			dbadapter.close();
		}
		catch(SQLException se)
		{
			// A database error is only logged. The combo boxes may be left partly filled, and the
			// view is still returned.
			Log.e(getTag() + " onCreateView", se.getMessage());
		}
		
		tbxSumSale = (EditText)rootView.findViewById(R.id.tbx_sum_sale);
		tbxSumReturn = (EditText)rootView.findViewById(R.id.tbx_sum_return);
		tbxSumSales = (EditText)rootView.findViewById(R.id.tbx_sum_sales);
		tbxSumCollect = (EditText)rootView.findViewById(R.id.tbx_sum_collect);
		
		((Button)rootView.findViewById(R.id.btn_search)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.btn_close)).setOnClickListener(this);
		grid = (GridView)rootView.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		
		return rootView;
	}

	@Override
	public boolean onFragmentBackPress() 
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_search:
				loadData();
				break;
			case R.id.btn_close:
				getActivity().onBackPressed();
				break;
			case R.id.tbx_date_from:
			case R.id.tbx_date_to:
				Dialog dlg = MobizCommon.createDatePicker(view,view.getId());
				dlg.show();
				break;
		}
	}
	
	private void loadData()
	{
		// Joins date from, date to, department name, employee name and a constant "0" with ●
		// separators. For example, dates D1 and D2, department A and a blank employee give
		// "D1●D2●A●●0".
		String params = String.format("%s●%s●%s●%s●%s", tbxDateFrom.getText().toString(), tbxDateTo.getText().toString(),cbxDept.getSelectedName(), cbxEmp.getSelectedName(), "0");
		HttpStruct param = new HttpStruct( "/Business/BusinessStatus.jsp", new String[]{"up_string=" + params} );
		// The reply comes back asynchronously to onFinishMobizHttpRequest, carrying this
		// fragment's tag.
		new MobizHttpRequest( getActivity(), getTag(), "데이터 수신중...","" ,false).execute(param);
	}
	 
	/**
	 * Adds up the four amount columns over all grid rows after removing thousands separators, then
	 * shows the totals with commas. For example, rows "1,200" and "300" give 1500, shown as
	 * "1,500". An empty grid leaves all four totals at 0, and each amount must parse as an int
	 * once its commas are removed.
	 */
	public void sumItem()
	{
		int sumSale=0;
		int sumReturn=0;
		int sumSales=0;
		int sumCollect=0;
		
		for(int i =0; i < grid.getCount(); i++)
		{
			sumSale +=Integer.parseInt(grid.getItem(i).get("판매액").replace(",", ""));
			sumReturn+=Integer.parseInt(grid.getItem(i).get("반품액").replace(",", ""));
			sumSales+=Integer.parseInt(grid.getItem(i).get("매출액").replace(",", ""));
			sumCollect+=Integer.parseInt(grid.getItem(i).get("수금액").replace(",", ""));
		}
		tbxSumSale.setText(String.format("%,d", sumSale));
		tbxSumReturn.setText(String.format("%,d", sumReturn));
		tbxSumSales.setText(String.format("%,d", sumSales));
		tbxSumCollect.setText(String.format("%,d", sumCollect));
	};
	 
	 //텍스트 변경전 임시보관
	 private String tempString="";
	 //쉼표 삽입된 값으로 교체
	 @Override
	 public void afterTextChanged(Editable s) 
	 {
		 s.clear();
		 s.append(tempString);
	 }
	 
	 @Override
	 public void beforeTextChanged(CharSequence s, int start, int count,
	 	int after) 
	 {
	 	//기존 데이터 임시 보관
		tempString = s.toString();
	 }
	 
	 @Override
	 public void onTextChanged(CharSequence s, int start, int before, int count) 
	 {
		 //기존 데이터와 비교하여 틀리면 쉼표 삽입
		 if(!s.toString().equals(tempString))
		 	tempString = MobizCommon.makeStringWithComma(s.toString().replace(",", ""),true);
	 }

	@Override
	public void onFinishMobizHttpRequest(boolean bRet, MobizHttpRequest.resultclass data, String tag) 
	{
		if( bRet )
		{
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			// Rows are separated by ◈ and fields by ●. Empty pieces, such as one after a trailing
			// separator, are skipped.
			String [] rows = data.data.split("◈");
			if( rows.length>0)
			{
				for( int rowindex=0; rowindex < rows.length; rowindex++)
				{
					if( !rows[rowindex].equals("") )
					{
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String [] row= rows[rowindex].split("●");
						// One short row aborts the whole load with a message, leaving the grid and
						// totals unchanged. Fields beyond the ninth are ignored.
						if(row.length <DBcolumns.length)
						{
							MobizCommon.showMessage( getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						for(int k=0; k < DBcolumns.length; k++)
						{
							inputrow.put(DBcolumns[k], row[k]);
						}
						listdata.add(inputrow);						
					}
				}
			}
			
			// The totals are recomputed only after the grid holds the new rows, because sumItem
			// reads its values from the grid.
			grid.setData(listdata);
			sumItem();
			
		}
		else
		{
			// On failure, the reply text itself is shown as the message.
			MobizCommon.showMessage( getActivity(), data.data);	
		}
	
		
	}
}
