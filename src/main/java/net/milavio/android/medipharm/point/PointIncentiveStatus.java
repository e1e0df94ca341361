/*
 * Shows point and incentive figures for a single month within one department, one grid row per
 * reply row keyed by 담당자. onCreate defines eleven grid columns that mirror DBcolumns, and
 * onCreateView fills the department combo from the local DEPT table and seeds the month field. The
 * search button calls loadData, which posts the month's first and last day with the department
 * combo's selected value. onFinishMobizHttpRequest splits the reply into rows, formats each field
 * and passes the rows to the grid; no totals are computed.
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

public class PointIncentiveStatus extends Fragment implements ItemDetailListner, 
	View.OnClickListener, 
	MobizHttpRequestLisener{
	public static final String VIEW_TAG = "PointIncentiveStatus";
	private SharedPreferences mPrefs;
	
	private String strSelectDiv = "";
	
	private MobizDbAdapter dbadapter = null;
	private ArrayList<column> Columns = null ;
	/**
	 * The eleven reply fields in order. 담당자 stays text, 회수율 (index 9) becomes a one-decimal
	 * percent, and every other field becomes a grouped whole number.
	 */
	private String[] DBcolumns = {"담당자", "인센티브", "매출액", "매출포인트", "반품액", "반품포인트", "매출인센티브", 
			"수금액", "수금포인트", "회수율", "수금인센티브"};
	private EditText tbxDate = null;
	private comboBox cbxDept = null;
	private GridView grid = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(), "onCreate step1");
		dbadapter = new MobizDbAdapter(getActivity());	
		
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		Log.i(getTag(), "onCreate step2");
		
		Columns = new ArrayList<column>();
		
		// One column per DBcolumns entry, in the same order and with the same names.
		Columns.add(new column("담당자", "담당자", 70, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		Columns.add(new column("인센티브", "인센티브", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.RED));
		Columns.add(new column("매출액", "매출액", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		Columns.add(new column("매출포인트", "매출포인트", 80, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		Columns.add(new column("반품액", "반품액", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		Columns.add(new column("반품포인트", "반품포인트", 80, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		Columns.add(new column("매출인센티브", "매출인센티브", 95, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		Columns.add(new column("수금액", "수금액", 90, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		Columns.add(new column("수금포인트", "수금포인트", 80, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		Columns.add(new column("회수율", "회수율", 60, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.BLUE));
		Columns.add(new column("수금인센티브", "수금인센티브", 95, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Color.argb(255, 255, 0, 252)));
		
		Log.i(getTag(), "onCreate step3");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(getTag(), "onCreateView step1");
		View view = inflater.inflate(R.layout.fragment_point_incentive_status, container, false);
		getActivity().getActionBar().setTitle("포인트 현황");
		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(getTag(), "onCreateView step2");
        tbxDate = (EditText) view.findViewById(R.id.tbx_date);
        cbxDept = (comboBox) view.findViewById(R.id.cbx_dept);
        grid = (GridView) view.findViewById(R.id.grid_view);
        Log.i(getTag(), "onCreateView step3");
        try
        {
	        // Lists departments whose DEPTSEQ starts with the user's DeptSeq prefix.
	        dbadapter.open();
					
	        cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", 
						dbadapter.selectDataTable("DEPT", new String[]{"DEPTSEQ","DEPTNAME"}, "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'", ""));
	        
	        // With one entry or none, the combo is locked and DeptName is not applied, so it keeps
	        // the selection setComboBox left. Otherwise the stored DeptName is preselected.
	        if(cbxDept.getItemCount() <= 1)
	        {
	        	cbxDept.setEnabled(false);
	        }else
	        {
		        cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
	        }

			// Reached only when the query succeeds; on SQLException the error is logged and the
			// view is still built.
			dbadapter.close();
        }catch(SQLException se)
        {
        	Log.e(getTag() + " onCreateView", se.getMessage());
        }
        
        Log.i(getTag(), "onCreateView step4");
        grid.setColumns(Columns);
		
        Log.i(getTag(), "onCreateView step5");
        // Seeded with the first seven characters of today's date. loadData reads the year from
        // characters 0–3 and the month from characters 5–6.
        tbxDate.setText(MobizCommon.getToday().substring(0, 7));

        Log.i(getTag(), "onCreateView step6");
        
        tbxDate.setOnClickListener(this);
        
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
        case R.id.tbx_date:
        	// Opens a month picker for the clicked field.
        	Dialog dlg = MobizCommon.createDateMonthPicker(v,v.getId());
    		dlg.show();
        	break;
		}
		
	}
	
	private void loadData()
	{
		// Calendar months are zero-based; the text holds "yyyy-MM"
		Calendar cal = Calendar.getInstance();
		// The single month field gives both ends of the range: its first day, and the last day
		// found from the calendar. For example, month text "02" in a leap year gives index 1 and a
		// lastDay ending "-02-29".
		cal.set(Integer.parseInt(tbxDate.getText().toString().substring(0, 4)), 
				Integer.parseInt(tbxDate.getText().toString().substring(5, 7)) - 1, 
				1 );
		
		Log.i("this.tbxDate.getText().toString().substring(5,6))", tbxDate.getText().toString().substring(5, 7));
		
		// The day maximum comes from the calendar set above. Month returns to 1-based and is
		// padded, so index 1 becomes "02".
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
		
		// Three ●-joined fields: the start date, lastDay and the combo's selected value
		// (getSelectedValue rather than the selected name).
		String params = String.format("%s●%s●%s", 
				tbxDate.getText().toString()
					+ "-01",	//적용시작시간
				lastDay,		//적용종료시간
				cbxDept.getSelectedValue().toString());	
		
		Log.i("params :", params);
		// The field string is sent as the single up_string parameter; the reply is parsed in
		// onFinishMobizHttpRequest.
		HttpStruct param = new HttpStruct("/Point/IncentiveStatus.jsp", new String[]{"up_string=" + params});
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
			
			// Splits rows on ◈ and fields on ●. Empty pieces are skipped, so an empty reply sets
			// the grid to no rows.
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
						// A row with fewer than eleven fields aborts the load: the message is
						// shown and the grid is not updated. Extra fields are ignored.
						if(row.length < this.DBcolumns.length)
						{
							MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");	
							return ;
						}
						for(int j = 0; j < this.DBcolumns.length; j++)
						{
							// For example, 12.04 becomes "12.0%", while 350000 in a later column
							// becomes "350,000".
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
		}else
		{
			// On failure, data.data is shown as the message text.
			MobizCommon.showMessage(getActivity(), data.data);
		}
		
	}
	
}
