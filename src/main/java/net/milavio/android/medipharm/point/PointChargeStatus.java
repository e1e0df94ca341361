/*
 * Shows per-person point and incentive figures for one month and one department in an
 * eleven-column grid. onCreateView fills the department combo from the local DEPT table and sets
 * the month field, and loadData reads both. On a search click, loadData turns the month into a
 * first-day and last-day range and posts it with the department value to a server page.
 * onFinishMobizHttpRequest splits the reply into rows, formats the numeric fields and gives the
 * list to the grid.
 */
package net.milavio.android.medipharm.point;

import android.app.Dialog;
import android.content.Context;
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
import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class PointChargeStatus extends Fragment implements ItemDetailActivity.ItemDetailListner ,	View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener{
	public static final String VIEW_TAG = "PointChargeStatus" ;
	private SharedPreferences mPrefs;
	private String strSelectDiv = "";
	
	private MobizDbAdapter dbadapter = null ;
	
	private ArrayList<GridView.column> Columns = null;
	/**
	 * Position of each field in a response row, with names matching the grid column keys. Index 0
	 * is kept as text, 회수율 is shown as a percentage, and every other entry becomes a whole number.
	 */
	private String[] DBcolumns = new String[]{"담당자",
			                                    "인센티브",
												"매출액",
												"매출포인트",
												"반품액",
		                                        "반품포인트" ,
		                                        "매출인센티브",
                                                "수금액",
                                                "수금포인트",
                                                "회수율",
                                                "수금인센티브"
	  } ;
	private EditText tbxDate = null ;
	private comboBox cbxDept = null;
	private GridView grid = null ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(this.getTag(), "onCreate step1") ;
		this.dbadapter = new MobizDbAdapter(this.getActivity()) ;
		this.mPrefs = this.getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		Log.i(this.getTag(), "onCreate step2") ;
		 
		this.Columns = new ArrayList<GridView.column>();
		 
		this.Columns.add(new GridView.column("담당자", "담당자", 70, Gravity.LEFT | Gravity.CENTER_VERTICAL)) ;
		// Columns with a trailing argument pass a color (Color.RED, Color.BLUE or an ARGB int) to
		// the grid column. The others use its default.
		this.Columns.add(new GridView.column("인센티브", "인센티브", 90, Gravity.RIGHT | Gravity.CENTER_VERTICAL,Color.RED)) ;
		this.Columns.add(new GridView.column("매출액", "매출액", 90, Gravity.RIGHT | Gravity.CENTER_VERTICAL)) ;
		this.Columns.add(new GridView.column("매출포인트", "매출포인트", 80, Gravity.RIGHT | Gravity.CENTER_VERTICAL,0xFFFF00FC)) ;
		this.Columns.add(new GridView.column("반품액", "반품액", 90, Gravity.RIGHT | Gravity.CENTER_VERTICAL)) ;
		this.Columns.add(new GridView.column("반품포인트", "반품포인트", 80, Gravity.RIGHT | Gravity.CENTER_VERTICAL,0xFFFF00FC)) ;
		this.Columns.add(new GridView.column("매출인센티브", "매출인센티브", 95, Gravity.RIGHT | Gravity.CENTER_VERTICAL,0xFFFF00FC)) ;
		this.Columns.add(new GridView.column("수금액", "수금액", 90, Gravity.RIGHT | Gravity.CENTER_VERTICAL)) ;
		this.Columns.add(new GridView.column("수금포인트", "수금포인트", 80, Gravity.RIGHT | Gravity.CENTER_VERTICAL,0xFFFF00FC)) ;
		this.Columns.add(new GridView.column("회수율", "회수율", 60, Gravity.RIGHT | Gravity.CENTER_VERTICAL,Color.BLUE)) ;
		this.Columns.add(new GridView.column("수금인센티브", "수금인센티브", 95, Gravity.RIGHT | Gravity.CENTER_VERTICAL,0xFFFF00FC)) ;
		
		Log.i(this.getTag(), "onCreate step3") ;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup	container, Bundle savedInstanceState) {
		Log.i(this.getTag(), "onCreateView step1") ;
		View view = inflater.inflate(R.layout.fragment_point_incentive_status , container, false);
		this.getActivity().getActionBar().setTitle("담당자별 포인트 현황");	
		((ItemDetailActivity)this.getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(this.getTag(), "onCreateView step2") ;
		this.tbxDate = (EditText) view.findViewById(R.id.tbx_date) ;
		this.cbxDept 	= (comboBox) view.findViewById(R.id.cbx_dept);
		this.grid  	= (GridView) view.findViewById(R.id.grid_view) ;

		Log.i(this.getTag(), "onCreateView step3") ;

		
		try {
			this.dbadapter.open() ;
			// Lists departments whose DEPTSEQ starts with the user's DeptSeq. Single quotes are
			// doubled so the value stays inside the quoted LIKE literal. An empty or missing
			// DeptSeq matches every non-null DEPTSEQ.
			cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", this.dbadapter.selectDataTable("DEPT", new String[]{"DEPTSEQ", "DEPTNAME"}, "DEPTSEQ LIKE '" + this.mPrefs.getString("DeptSeq", "").replace("'", "''") + "%'", ""));
			// With one entry or none there is nothing to choose, so the combo is locked. Otherwise
			// it starts on the user's own DeptName.
			if(cbxDept.getItemCount() <= 1)
				cbxDept.setEnabled(false);
			else	
				cbxDept.setSelectedName(this.mPrefs.getString("DeptName", ""));
			this.dbadapter.close() ;
			
		}catch (SQLException se) {
			// On a database error the combo keeps whatever it held, and the screen still builds.
			Log.e(this.getTag() + " onCreateView", se.getMessage()) ;
		}
		
		Log.i(this.getTag(), "onCreateView step4") ;
		this.grid.setColumns(this.Columns);


		
		Log.i(this.getTag(), "onCreateView step5") ;
	
		// Keeps the first seven characters of today's text, which loadData reads as year and
		// month.
		this.tbxDate.setText(MobizCommon.getToday().substring(0, 7)) ;
		Log.i(this.getTag(), "onCreateView step6") ;
		this.tbxDate.setOnClickListener(this);
		
		Button btnSearch = (Button) view.findViewById(R.id.btn_search) ;
		btnSearch.setOnClickListener(this) ;
		
		Button btnClose = (Button) view.findViewById(R.id.btn_close) ;
		btnClose.setOnClickListener(this) ;
		
		Log.i(this.getTag(), "onCreateView step7") ;
		return view ;
	}
	

	@Override
	public boolean onFragmentBackPress() {
	
		return true ;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_search: 
					this.loadData();
					break ;
			case R.id.btn_close:
				this.getActivity().onBackPressed(); 
			break ;
			case R.id.tbx_date :
				Dialog dlg = MobizCommon.createDateMonthPicker(v, v.getId()) ;
				dlg.show() ;
			break ;
			
		}

	}
	
	private void loadData() {
		Calendar cal = Calendar.getInstance();
		// The year comes from characters 0 to 3 and the month from 5 to 6, so the text must be at
		// least seven characters long. The month is made zero-based for Calendar, and the day is
		// set to 1.
		cal.set(Integer.parseInt(this.tbxDate.getText().toString().substring(0, 4)), Integer.parseInt(this.tbxDate.getText().toString().substring(5, 7) ) - 1, 1);
		Log.i("this.tbxDate.getText().toString().substring(5,6))" , (this.tbxDate.getText().toString().substring(5,7))+"");
		// Example: month field 02 in a leap year puts the calendar on the 1st of month index 1.
		// getActualMaximum then gives 29, and Month becomes 2, which is padded to 02, so lastDay
		// ends in -02-29.
		String Day   = String.valueOf(cal.getActualMaximum(Calendar.DAY_OF_MONTH));//해당 월 일수 
		String Month  =     String.valueOf(cal.get(Calendar.MONTH) + 1);//해당월
		
		if(Month.length() == 1)
			Month="0"+Month;
		
		if(Day.length() == 1)
			Day="0"+Day;
		
		String Year    = String.valueOf(cal.get(Calendar.YEAR)) ;			//년

		String lastDay = Year+"-"+Month+"-"+Day; //마지막일수 구하기 

		// Sends the first day (the field text plus -01), the last day and the department value,
		// separated by ●.
		String params = String.format("%s●%s●%s", this.tbxDate.getText().toString()+"-01",lastDay,
				this.cbxDept.getSelectedValue().toString()) ;
		
		Log.i("params :", params) ;
		
		HttpStruct param = new HttpStruct("/Point/ChargePointStatus.jsp", new String[]{ 
				"up_string=" + params 
			} ) ;
		new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 수신중...", "" , false).execute(new HttpStruct[]{param}) ;
		
		
	}
    
    @Override
    public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
        Log.i("onFinishMobizHttpRequest" , data.data);
   	if(result){
			ArrayList<HashMap<String , String>> listdata  = new ArrayList<HashMap<String , String>>() ;
			
			// 행은 ◈, 열은 ● 로 구분
			String[] rows = data.data.split("◈") ;
			Log.i("CUST row count :", String.valueOf(rows.length));
			if(rows.length > 0){
				for(int i = 0 ; i < rows.length ; i ++){
					if(!rows[i].equals("")){
						HashMap<String, String> inputrow = new HashMap<String ,String>() ;
						String[] row = rows[i].split("●") ;
						// A row with fewer than eleven fields stops the whole load with a message
						// and leaves the grid unchanged. This includes a row shortened because
						// String.split dropped trailing empty fields.
						if(row.length < this.DBcolumns.length){
							MobizCommon.showMessage(this.getActivity(), "데이터 로드에 실패 하였습니다.") ;
							return ;
						}
						
						for(int k = 0; k < DBcolumns.length; k++) {
							if(this.DBcolumns[k].equals("회수율")){	
								// Formats to one decimal with grouping and a percent sign, so
								// 12.34 becomes 12.3%. The field must parse as a double.
								inputrow.put("회수율",String.format("%,.1f%%",Double.parseDouble(row[k])));
								
							}else{
								if(k > 0){
									// Rounds to a whole number with the default locale's grouping
									// separator, so 1234567.6 becomes 1,234,568 where that
									// separator is a comma.
									inputrow.put(DBcolumns[k], String.format("%,.0f",Double.parseDouble(row[k])));
								}else
									inputrow.put(DBcolumns[k], row[k]) ;					           	
							}//end if k>0;
						}//end for k
						
						listdata.add(inputrow) ;
					}//end if row[i]
				}//end for i
			}
			this.grid.setData(listdata);
		}
		else 
			MobizCommon.showMessage(this.getActivity(), data.data) ;	
    }
}
