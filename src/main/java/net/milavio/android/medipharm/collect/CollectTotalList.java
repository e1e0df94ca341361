/*
 * Shows collection totals per customer for a date range, department and employee, using rows
 * fetched from a server. onCreate sets up the five grid columns and derives an employee filter
 * prefix from the stored user. onCreateView puts today's date in both date boxes and fills both
 * combo boxes from the local DEPT and EMP tables. The search button sends the filters over HTTP,
 * and onFinishMobizHttpRequest splits the reply into rows keyed by column id, totals them into the
 * sum boxes and passes them to the grid. The shared columns list sets the grid headers and also
 * fixes how many fields each reply row needs and which key each field gets.
 */
package net.milavio.android.medipharm.collect;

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

public class CollectTotalList extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener
{

	/**
	 * Written into the activity's WORK_VIEW_TAG each time the view is created.
	 */
	public static String VIEW_TAG = "CollectTotalList";
	private SharedPreferences mPrefs;
	/**
	 * EMPSEQ prefix used in the employee LIKE filter; an empty prefix matches every employee in
	 * the department filter.
	 */
	private String strSelectDiv = "";
	EditText tbxDateFrom = null;
	EditText tbxDateTo = null;
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	EditText tbxSumCash = null;
	EditText tbxSumCard = null;
	EditText tbxSumBill = null;
	EditText tbxSumTotal = null;
	EditText tbxSumColCnt = null;
	
	Button btnSearch = null;
	Button btnClose = null;
	
	GridView gridView = null;
	/**
	 * Order matters: the k-th field of each reply row is stored under the k-th column's id.
	 */
	ArrayList<GridView.column> columns = null;

	private MobizDbAdapter dbadapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		

		Log.i(getTag(), "onCreate step1");
		
		dbadapter = new MobizDbAdapter(getActivity());		
		// The CurrentUser preferences supply DeptSeq, DeptName, EmpSeq, EmpName and JobName for
		// the filters below.
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		Log.i(getTag(), "onCreate step2");
		
		// Column ids double as row-map keys, so sumItem relies on the ids 현금, 카드, 어음 and 수금계
		// staying as they are.
		columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column("거래처명", "거래처명", 150, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("현금", "현금", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("카드", "카드", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("어음", "어음", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("수금계", "수금계", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
				
		Log.i(getTag(), "onCreate step3");
		
		// A JobName of 소장 gets an empty prefix and so sees all employees; anyone else gets their
		// own EmpSeq, so an EmpSeq of "123" gives "EMPSEQ LIKE '123%'".
		if(!mPrefs.getString("JobName", "").equals("소장"))
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		else
			strSelectDiv = "";		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_collect_total_list, container, false);
				
		getActivity().getActionBar().setTitle("종합 수금 조회");
				
        ((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(getTag(), "onCreateView step1");
				
		tbxDateFrom = (EditText) view.findViewById(R.id.tbx_date_from);
		tbxDateTo = (EditText) view.findViewById(R.id.tbx_date_to);
		
		// Both ends default to today, so a first search covers a single day.
		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());
		
		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);
		
		Log.i(getTag(), "onCreateView step2");
		
        cbxDept = (comboBox) view.findViewById(R.id.cbx_dept);		
        cbxEmp = (comboBox) view.findViewById(R.id.cbx_emp);
        
		Log.i(getTag(), "onCreateView step3");
        
        try
        {        	
        	// Opened before both queries and closed after them; an SQLException is only logged,
        	// and the view is still built and returned.
        	dbadapter.open();
        	// The prefix match takes the user's department and any whose DEPTSEQ starts with it,
        	// so a DeptSeq of "10" matches "10" and "101".
        	cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", dbadapter.selectDataTable("DEPT", new String[] {"DEPTSEQ", "DEPTNAME"}, 
        			"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'", ""));
        	
        	// With at most one entry there is nothing to choose, so the box is disabled; otherwise
        	// the user's own department is preselected.
        	if(cbxDept.getItemCount() <= 1)
        		cbxDept.setEnabled(false);
        	else
        		cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
        	
        	// Employees are limited by both the department prefix and strSelectDiv.
        	cbxEmp.setComboBox("EMPSEQ", "EMPNAME", dbadapter.selectDataTable("EMP", new String[] {"EMPSEQ", "EMPNAME"}, 
        			"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%' " + 
        			"AND EMPSEQ LIKE '" + strSelectDiv + "%' ", ""));
        	
        	if(cbxEmp.getItemCount() <= 1)
        		cbxEmp.setEnabled(false);
        	else
        		cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));        	
        		
        	dbadapter.close();
        }
        catch(SQLException se)
        {
        	Log.e(getTag() + " onCreateView", se.getMessage());
        }		
        
		Log.i(getTag(), "onCreateView step4");
		
		tbxSumCash = (EditText) view.findViewById(R.id.tbx_sum_cash);
		tbxSumCard = (EditText) view.findViewById(R.id.tbx_sum_card);
		tbxSumBill = (EditText) view.findViewById(R.id.tbx_sum_bill);
		tbxSumTotal = (EditText) view.findViewById(R.id.tbx_sum_total);
		tbxSumColCnt = (EditText) view.findViewById(R.id.tbx_sum_col_cnt);
		
		Log.i(getTag(), "onCreateView step4.1");
		
		btnSearch = (Button) view.findViewById(R.id.btn_search);
		btnClose = (Button) view.findViewById(R.id.btn_close);
		
		btnSearch.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		Log.i(getTag(), "onCreateView step4.2");
				
		gridView = (GridView) view.findViewById(R.id.grid_view);
		// The grid gets the same column list that onFinishMobizHttpRequest uses to parse replies.
		gridView.setColumns(columns);
		
		Log.i(getTag(), "onCreateView step5");
		
		return view;
	}

	@Override
	public boolean onFragmentBackPress() 
	{
		return true;
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_search:
			loadData();
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		// Both date boxes share one case; the picker is built from the clicked view and its id.
		case R.id.tbx_date_from:	
		case R.id.tbx_date_to:
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		}
	}

	private void loadData()
	{
		
		// Five fields joined by ●: from date, to date, selected department name, selected employee
		// name and a fixed "0".
		String params = String.format("%s●%s●%s●%s●%s", 
				tbxDateFrom.getText().toString(),
				tbxDateTo.getText().toString(),
				cbxDept.getSelectedName(),
				cbxEmp.getSelectedName(), "0");
				
		Log.i("params :", params);
		
        // The whole joined string travels as the single up_string parameter to this path.
        HttpStruct param = new HttpStruct("/Collect/CollectTotalList.jsp", 
        		new String[]{"up_string=" + params});	
		
        MobizHttpRequest httpRequest = new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false);
		httpRequest.execute(param);	
	}
	
	/**
	 * Strips thousands separators before parsing and groups digits again for display, so "1,200"
	 * plus "300" shows "1,500". A null list leaves the boxes unchanged, and an empty list sets
	 * every box to 0.
	 */
	public void sumItem(ArrayList<HashMap<String, String>> data)
	{
		int sumCash = 0;
		int sumCard = 0;
		int sumBill = 0;
		int sumTotal = 0;
		if(data != null)
		{
			for(int i = 0; i < data.size(); i++)
			{
				sumCash += Integer.parseInt(data.get(i).get("현금").replace(",", ""));
				sumCard += Integer.parseInt(data.get(i).get("카드").replace(",", ""));
				sumBill += Integer.parseInt(data.get(i).get("어음").replace(",", ""));
				sumTotal += Integer.parseInt(data.get(i).get("수금계").replace(",", ""));
			}
				
			tbxSumCash.setText(String.format("%,d", sumCash));
			tbxSumCard.setText(String.format("%,d", sumCard));
			tbxSumBill.setText(String.format("%,d", sumBill));
			tbxSumTotal.setText(String.format("%,d", sumTotal));
			// The last box holds the row count, not a sum.
			tbxSumColCnt.setText(String.format("%,d", data.size()));
		}
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data,
			String tag) 
	{
		Log.i("onFinishMobizHttpRequest", data.data);
		
		if(result)
		{
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();			
			// Rows are split on one separator and fields within a row on another.
			String[] rows = data.data.split("\u25c8");
			
			Log.i("CUST row count :", String.valueOf(rows.length));
						
			if(rows.length > 0)
			{
				for(int i = 0; i < rows.length; i++)
				{
					// Empty pieces, such as the one between two adjacent row separators, are
					// skipped.
					if(rows[i].equals(""))
						continue;
					
					HashMap<String, String> inputrow = new HashMap<String, String>();
					String[] row = rows[i].split("\u25cf");
									
					// One short row aborts the whole load: a message is shown, and the totals and
					// grid keep their old contents. Fields beyond the column count are ignored.
					if(row.length < columns.size())
					{
						MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
						return;
					}
					
					for(int k = 0; k < columns.size(); k++)
					{
						Log.i(getTag() , "inputcol " + columns.get(k).columnId + ":" + row[k]);
						inputrow.put(columns.get(k).columnId, row[k]);
					}
					
					listdata.add(inputrow);
				}
			}
			
			// Totals are set before the grid; a reply with no rows gives zero totals and an empty
			// grid.
			sumItem(listdata);
			
			gridView.setData(listdata);
		}
		else
			MobizCommon.showMessage(getActivity(), data.data);
	}
}
