/*
 * Shows per-customer point figures for a range of months. onCreate defines the grid columns, and
 * onCreateView fills the department and employee combos from the local DEPT and EMP tables and
 * seeds both month fields. The search button calls loadData, which turns the months into a
 * first-day-to-last-day range and posts it with the selected department and employee names.
 * onFinishMobizHttpRequest splits the reply into rows, formats each field and hands the rows to
 * the grid. sumItem then reads four point columns back from the grid into the summary boxes.
 */
package net.milavio.android.medipharm.point;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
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
import java.util.Calendar;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.ItemDetailActivity.ItemDetailListner;
import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.GridView.column;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.MobizHttpRequest.MobizHttpRequestLisener;
import net.milavio.common.MobizHttpRequest.resultclass;
import net.milavio.common.comboBox;

public class PointCustStatus extends Fragment implements ItemDetailListner, View.OnClickListener, 
	MobizHttpRequestLisener{
	public static final String VIEW_TAG = "PointCustStatus";
	private SharedPreferences mPrefs;
	
	/**
	 * Appended to the EMPSEQ LIKE pattern; left empty, the pattern is just '%', so the employee
	 * list is narrowed only by the department prefix.
	 */
	private String strSelectDiv = "";
	
	private MobizDbAdapter dbadapter = null;
	private ArrayList<column> Columns = null ;
	/**
	 * Field order of one reply row, index for index. Field 0 is kept as text, 회수율 becomes a
	 * one-decimal percent, and every other field becomes a grouped whole number. These strings are
	 * also the map keys that sumItem reads back.
	 */
	private String[] DBcolumns = {"거래처명", "총포인트", "매출액", "매출포인트", "반품액", "반품포인트", "수금액", "수금포인트", "회수율"};
	private EditText tbxDateFrom = null;
	private EditText tbxDateTo = null;
	private comboBox cbxDept = null;
	private comboBox cbxEmp = null;
	private GridView grid = null;
	private EditText tbxSumTotal = null;
	private EditText tbxSumReturn = null;
	private EditText tbxSumSale = null;
	private EditText tbxSumCollect = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(), "onCreate step1");
		dbadapter = new MobizDbAdapter(getActivity());	
		
		// DeptSeq, DeptName and EmpName from this preferences file drive the combo filters and
		// default selections in onCreateView.
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		Log.i(getTag(), "onCreate step2");
		
		Columns = new ArrayList<column>();
		
		// One column per DBcolumns entry, in the same order and with the same names; the name
		// column aligns left and the numeric columns align right.
		Columns.add(new column("거래처명", "거래처명", 120, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		Columns.add(new column("총포인트", "총포인트", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.RED));
		Columns.add(new column("매출액", "매출액", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		Columns.add(new column("매출포인트", "매출포인트", 80, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		Columns.add(new column("반품액", "반품액", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		Columns.add(new column("반품포인트", "반품포인트", 80, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		Columns.add(new column("수금액", "수금액", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		Columns.add(new column("수금포인트", "수금포인트", 80, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		Columns.add(new column("회수율", "회수율", 60, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.BLUE));
		
		Log.i(getTag(), "onCreate step3");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(getTag(), "onCreateView step1");
		View view = inflater.inflate(R.layout.fragment_point_cust_status, container, false);
		getActivity().getActionBar().setTitle("거래처별 포인트 현황");
		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(getTag(), "onCreateView step2");
        tbxDateFrom = (EditText) view.findViewById(R.id.tbx_date_from);
        tbxDateTo = (EditText) view.findViewById(R.id.tbx_date_to);
        cbxDept = (comboBox) view.findViewById(R.id.cbx_dept);
        cbxEmp = (comboBox) view.findViewById(R.id.cbx_emp);
        grid = (GridView) view.findViewById(R.id.grid_view);
        tbxSumTotal = (EditText) view.findViewById(R.id.tbx_sum_total);
        tbxSumReturn = (EditText) view.findViewById(R.id.tbx_sum_return);
        tbxSumSale = (EditText) view.findViewById(R.id.tbx_sum_sale);
        tbxSumCollect = (EditText) view.findViewById(R.id.tbx_sum_collect);
        
        Log.i(getTag(), "onCreateView step3");
        try
        {
	        dbadapter.open();
					
	        // Lists departments whose DEPTSEQ starts with the user's DeptSeq, so the user's own
	        // code and any longer code sharing that prefix appear.
	        cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", 
						dbadapter.selectDataTable("DEPT", new String[]{"DEPTSEQ","DEPTNAME"}, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'", ""));
	        
	        // With one entry or none there is nothing to choose, so the combo is locked; the
	        // stored name is still applied below.
	        if(cbxDept.getItemCount() <= 1)
	        {
	        	cbxDept.setEnabled(false);
	        }
	        cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
	        
	        // Employees are filtered by the same department prefix, plus the strSelectDiv prefix
	        // on EMPSEQ.
	        cbxEmp.setComboBox("EMPSEQ",
				"EMPNAME",
				dbadapter.selectDataTable("EMP",
						new String[] { "EMPSEQ", "EMPNAME" },
						"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "")
								+ "%' AND EMPSEQ LIKE '" + strSelectDiv + "%' "
								, ""));

	        if (cbxEmp.getItemCount() <= 1) {
	        	cbxEmp.setEnabled(false);	
	        }
	        cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
	        
			// close is reached only when both queries succeed; on SQLException the error is logged
			// and the view is still built.
			dbadapter.close();
        }catch(SQLException se)
        {
        	Log.e(getTag() + " onCreateView", se.getMessage());
        }
        
        Log.i(getTag(), "onCreateView step4");
        grid.setColumns(Columns);
		
        Log.i(getTag(), "onCreateView step5");
        // Both fields start at the first seven characters of today's date. loadData later reads
        // the year from characters 0–3 and the month from characters 5–6.
        tbxDateFrom.setText(MobizCommon.getToday().substring(0, 7));
        tbxDateTo.setText(MobizCommon.getToday().substring(0, 7));

        Log.i(getTag(), "onCreateView step6");
        
        tbxDateFrom.setOnClickListener(this);
        tbxDateTo.setOnClickListener(this);
        
        ((Button)view.findViewById(R.id.btn_search)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btn_close)).setOnClickListener(this);
        
		Log.i(getTag(), "onCreateView step7");
        
		return view;
	}

	

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_search:
			loadData();
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
        case R.id.tbx_date_from:
        case R.id.tbx_date_to:
        	// Both month fields open the same month picker, built for whichever field was clicked.
        	Dialog dlg = MobizCommon.createDateMonthPicker(v,v.getId());
    		dlg.show();
        	break;
		}
		
	}
	
	private void loadData()
	{
		// Calendar months are zero-based; the text holds "yyyy-MM"
		Calendar cal = Calendar.getInstance();
		// Only the end month sets the calendar, on its first day. For example, month text "09"
		// gives month index 8.
		cal.set(Integer.parseInt(tbxDateTo.getText().toString().substring(0, 4)), 
				Integer.parseInt(tbxDateTo.getText().toString().substring(5, 7)) - 1, 
				1 );
		
		Log.i("this.tbxDate.getText().toString().substring(5,6))", tbxDateTo.getText().toString().substring(5, 7));
		
		// Gets the last day of the end month, e.g. 30 for index 8, or 29 for a leap-year February.
		// Month goes back to 1-based and is padded, so index 8 gives "09" and lastDay ends in
		// "-09-30".
		String Day = String.valueOf(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		String Month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		
		if(Month.length() == 1)
		{
			Month = "0" + Month;
		}
		
		if(Day.length() == 1)
		{
			Day = "0" + Day;
		}
		
		String Year = String.valueOf(cal.get(Calendar.YEAR));
		String lastDay = Year + "-" + Month + "-" + Day;
		
		// Eight ●-joined fields: the start month plus "-01", lastDay, the department name, the
		// employee name, an empty field and three "0" fields.
		String params = String.format("%s●%s●%s●%s●%s●%s●%s●%s", 
				tbxDateFrom.getText().toString()
					+ "-01",	//적용시작시간
				lastDay,		//적용종료시간
				cbxDept.getSelectedName(),
				cbxEmp.getSelectedName(),
				"",
				"0",
				"0",
				"0");
		
		Log.i("params :", params);
		// The whole field string travels as the single up_string parameter; this fragment
		// implements MobizHttpRequestLisener and parses the reply in onFinishMobizHttpRequest.
		HttpStruct param = new HttpStruct("/Point/CustPointStatus.jsp", new String[]{"up_string=" + params});
		MobizHttpRequest req = new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false);
		
		req.execute(new HttpStruct[] {param});
	}
	
	@Override
	public void onFinishMobizHttpRequest(boolean result,
			resultclass data, String tag) {
		Log.i("onFinishMobizHttpRequest", data.data);
		
		if(result)
		{
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String,String>>();
			
			// Rows are split on ◈ and fields on ●. An empty reply yields one empty piece, which is
			// skipped, so the grid is set to no rows.
			String[] rows = data.data.split("◈");
			Log.i("CUST row count :", String.valueOf(rows.length));
			
			if(rows.length > 0)
			{
				for(int i = 0; i<rows.length; i++)
				{
					if(!rows[i].equals(""))
					{
						HashMap<String, String> inputrow = new HashMap<String, String>();
						String[] row = rows[i].split("●");
						// A short row aborts the whole load: the message is shown, rows parsed so
						// far are dropped and setData is not called. Fields past the ninth are
						// ignored.
						if(row.length < this.DBcolumns.length)
						{
							MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");	
							return ;
						}
						for(int j = 0; j < this.DBcolumns.length; j++)
						{
							// For example, 87.46 becomes "87.5%", while 1234567.4 in a later
							// column becomes "1,234,567".
							if(this.DBcolumns[j].equals("회수율"))
							{
								String strValue = String.format("%,.1f%%", Double.parseDouble(row[j]));
								inputrow.put("회수율", strValue);
							}else if(j > 0)
							{
								String strValue = String.format("%,.0f", Double.parseDouble(row[j]));
								inputrow.put(this.DBcolumns[j], strValue);
							}else
							{
								inputrow.put(this.DBcolumns[j], row[j]);
							}
						}
						listdata.add(inputrow);
					}
				}
			}
			grid.setData(listdata);
			
			// Must follow setData, because sumItem reads its figures back from the grid.
			sumItem();
		}else
		{
			// On failure, data.data is shown as the message text.
			MobizCommon.showMessage(getActivity(), data.data);
		}
		
	}
	
	/**
	 * Totals four point columns over every grid row. The stored values carry grouping commas, so
	 * these are stripped before parsing; e.g. "1,200" and "-300" give 900. tbxSumSale receives the
	 * 매출포인트 total, not 매출액.
	 */
	private void sumItem()
	{
		double sumTotal = 0, sumReturn = 0, sumSale = 0, sumCollect = 0;
		for(int i = 0; i < grid.getCount(); i++)
		{
			sumTotal = sumTotal + Double.parseDouble(grid.getItem(i).get("총포인트").replace(",", ""));
			sumReturn = sumReturn + Double.parseDouble(grid.getItem(i).get("반품포인트").replace(",", ""));
			sumSale = sumSale + Double.parseDouble(grid.getItem(i).get("매출포인트").replace(",", ""));
			sumCollect = sumCollect + Double.parseDouble(grid.getItem(i).get("수금포인트").replace(",", ""));
		}
		this.tbxSumTotal.setText(String.format("%,.0f", sumTotal));
		this.tbxSumReturn.setText(String.format("%,.0f", sumReturn));
		this.tbxSumSale.setText(String.format("%,.0f", sumSale));
		this.tbxSumCollect.setText(String.format("%,.0f", sumCollect));
	}
}
