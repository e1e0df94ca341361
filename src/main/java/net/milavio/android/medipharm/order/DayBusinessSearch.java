/*
 * Shows one day's order and return figures per row in a grid, with totals. onCreate picks the
 * columns from the user's job in the "CurrentUser" preferences, and onCreateView fills the
 * department and employee combos from the local database. Search posts the date and the selected
 * names to the server. onFinishMobizHttpRequest splits the reply into rows, totals the two amount
 * columns into the sum boxes, then hands the rows to the grid.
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

public class DayBusinessSearch extends Fragment implements ItemDetailActivity.ItemDetailListner,
														   View.OnClickListener,
														   MobizHttpRequest.MobizHttpRequestLisener
{
	public static 	String VIEW_TAG = "DayBusinessSearch";
	private			SharedPreferences mPrefs;
	/**
	 * Empty for the "소장" job, so the EMPSEQ LIKE filter matches the whole department; otherwise
	 * the user's own EmpSeq.
	 */
	private 		String strSelectDiv = "";
	
	
	GridView grid = null;
	EditText tbxDate  = null;
	comboBox cbxDept = null;
	comboBox cbxEmp  = null;
	EditText tbxSumOrder = null;
	EditText tbxSumReturn = null;
	
	Button   btnSearch = null;
	Button   btnClose = null;
	
	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter  dbadapter = null;
    /**
     * Field order of each reply row. "담당자" is parsed last but shown as the first grid column, and
     * only for "소장".
     */
    private String[] inputCols = {"주문처","주문액","반품처","반품액","담당자"}; 
  
  	/**
  	 * Loads preferences and builds the column list; "담당자" is added first and only for the "소장"
  	 * job, before the four amount columns.
  	 */
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  	  super.onCreate(savedInstanceState); 

  	 Log.i(this.getTag(),"onCreate step1");
  	  dbadapter = new MobizDbAdapter(this.getActivity());
  	  mPrefs = this.getActivity().getSharedPreferences("CurrentUser", this.getActivity().MODE_PRIVATE);
  	  
  	  
  	 Log.i(this.getTag(),"onCreate step2");
  	  columns = new ArrayList<GridView.column>();
  	 
  	 Log.i(this.getTag(),"onCreate step3");
	 
	  if (mPrefs.getString("JobName", "").equals("소장"))
	  {
		  columns.add(new GridView.column("담당자","담당자",110,Gravity.LEFT | Gravity.CENTER_VERTICAL));
		  strSelectDiv = "";
	  }
	  else
	  {
		  strSelectDiv = mPrefs.getString("EmpSeq", "");
	  }
	  columns.add(new GridView.column("주문처","주문처",90,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
	  columns.add(new GridView.column("주문액","주문액",130,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
	  columns.add(new GridView.column("반품처","반품처",90,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
 	  columns.add(new GridView.column("반품액","반품액",130,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
  	}
	
  	/**
  	 * Builds the view with today's date and fills the combos in one open/close of the adapter; a
  	 * SQLException is only logged.
  	 */
  	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  	{  	   
  	   View view = inflater.inflate(R.layout.fragment_day_business_search, container, false);
  	   
  	   getActivity().getActionBar().setTitle("일자별 영업 현황");
	   ((ItemDetailActivity)this.getActivity()).WORK_VIEW_TAG = this.VIEW_TAG ;
	
	   Log.i(this.getTag(),"onCreateView step1");
	   //set date
	   this.tbxDate  = (EditText) view.findViewById(R.id.tbx_date) ;
	   tbxDate.setText(MobizCommon.getToday());	   
	   tbxDate.setOnClickListener(this);
	   
	 //combo box
	   Log.i(this.getTag(),"onCreateView step2");
	   this.cbxDept = (comboBox) view.findViewById(R.id.cbx_dept);
	   this.cbxEmp  = (comboBox) view.findViewById(R.id.cbx_emp);
	   
	   Log.i(this.getTag(),"onCreateView step3");
	   try
	   {
		   dbadapter.open();
		   cbxDept.setComboBox("DEPTSEQ", 
	    			  		   "DEPTNAME"	,
	    			  		   dbadapter.selectDataTable("DEPT"   ,
	    					  								 new String[] {"DEPTSEQ","DEPTNAME"},
	    					  								 "DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'",
	    					  								 ""));
		   if (cbxDept.getItemCount() <= 1)
		   {
		    	   cbxDept.setEnabled(false);
		   }
		   else
		   {
		    	   cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
		   }
		   
		   // A blank first entry lets the employee box show no selection; database rows follow it.
		   HashMap<String,String> item = new HashMap<String,String>();
		   item.put("EMPSEQ","");
		   item.put("EMPNAME","");	    	   
		   ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
		   data.add(item);
		   data.addAll(dbadapter.selectDataTable("EMP",
			   							new String[] {"EMPSEQ","EMPNAME"},
			   							"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") +
			   							"%' AND EMPSEQ LIKE '" + strSelectDiv + "%' ","") );
		   cbxEmp.setComboBox("EMPSEQ", 
					  		  "EMPNAME",
					  		  data);
		   // The blank entry counts as one item, so two items means a single real employee and
		   // nothing to choose.
		   if (cbxEmp.getItemCount() <= 2)
		   {
			   cbxEmp.setEnabled(false);
		   }
		   // Unlike the department box, the saved employee name is selected even when the box is
		   // disabled.
		   cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));

		   dbadapter.close();
	   }
	   catch (SQLException se) {
		   Log.e(this.getTag() + " onCreateView",se.getMessage());
	   }
	   
	   Log.i(this.getTag(),"onCreateView step4");
	 
	 //TextBox 
	   tbxSumOrder = (EditText) view.findViewById(R.id.tbx_sum_order); 
	   // Read-only targets for the totals computed in sumItem.
	   tbxSumReturn = (EditText) view.findViewById(R.id.tbx_sum_return); 
	   
	   Log.i(this.getTag(),"onCreateView step4.1");
	   
	 //button
	   btnSearch = (Button) view.findViewById(R.id.btn_search); 
	   btnClose = (Button) view.findViewById(R.id.btn_close);
	   
	   btnSearch.setOnClickListener(this);
	   btnClose.setOnClickListener(this);
	   
	   Log.i(this.getTag(),"onCreateView step4.2");
	   //grid
	   grid = (GridView) view.findViewById(R.id.grid_view);
	   grid.setColumns(columns);
	   Log.i(this.getTag(),"onCreateView step5");
	   
	   return view;
	}

  	
  	public boolean onFragmentBackPress()
  	{
  		return true;
  	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.tbx_date:
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
				dlg.show();
				break;
									
			case R.id.btn_close:
				this.getActivity().onBackPressed();
				break;
			case R.id.btn_search:
				this.loadData();
				break;
		}
	}
	
	/**
	 * Posts a single "up_string" to the daily-business page; the reply is handled in
	 * onFinishMobizHttpRequest.
	 */
	private void loadData()
	{
		// Eight "●"-separated fields: the same date twice as from and to, the constants "1", "1",
		// "" and "0", and the department and employee names (not their codes).
		String params = String.format("%s●%s●%s●%s●%s●%s●%s●%s"    ,
				tbxDate.getText().toString(),   
				tbxDate.getText().toString(),
				"1",
				"1",
				"",
				cbxDept.getSelectedName(),
				cbxEmp.getSelectedName(),
				"0");
		Log.i("params :",params);
		
		HttpStruct param = new HttpStruct("/Order/DayBusinessSearch.jsp",		   		
										  new String[] {"up_string=" + params });
			
		MobizHttpRequest req = new MobizHttpRequest(this.getActivity(),this.getTag(),"데이터 수신중...","",false);
		req.execute(param);
	}
	
	/**
	 * Totals the "주문액" and "반품액" columns and writes them with thousands grouping. A null list
	 * leaves both boxes unchanged, and an empty list writes "0".
	 */
	public void sumItem(ArrayList<HashMap<String, String>> data)
	{
		//sum order & return
		int sumOrder=0;
		int sumReturn=0;
		if (data != null)
		{
			for(int rowIndex = 0;rowIndex < data.size();rowIndex++)
			{
				// Commas are stripped before parsing. For example, "1,200" and "3,000" become 1200
				// + 3000 = 4200, which is shown as "4,200".
				sumOrder  += Integer.parseInt(data.get(rowIndex).get("주문액").replace(",", ""));
				sumReturn += Integer.parseInt(data.get(rowIndex).get("반품액").replace(",", ""));
			}
			tbxSumOrder.setText(String.format("%,d", sumOrder));      
			tbxSumReturn.setText(String.format("%,d", sumReturn));      
		}
	}

	/**
	 * Same row parsing as the ledger screen, with five fields per row; the totals are computed
	 * before the grid receives the rows.
	 */
	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data,String tag) {
		Log.i("onFinishMobizHttpRequest",data.data);
		if (result)
		{
			ArrayList<HashMap<String,String>> listdata = new ArrayList<HashMap<String,String>>();
			String[] rows = data.data.split("◈");
			Log.i("CUST row count :",String.valueOf(rows.length));
			String[] row;
			if (rows.length > 0)
			{				
				for( int rowIndex = 0; rowIndex < rows.length; rowIndex++)
				{
					if (!rows[rowIndex].equals(""))
					{
						HashMap<String,String> inputrow = new HashMap<String,String>();
						row = rows[rowIndex].split("●");
						// One short row cancels the whole load, so neither the totals nor the grid
						// change.
						if (row.length < inputCols.length)
						{
							MobizCommon.showMessage(this.getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						else
						{
							
							for (int colIndex = 0; colIndex < inputCols.length;colIndex++)
							{
								Log.i(this.getTag(),"inputcol " + inputCols[colIndex] + ":" + row[colIndex]);
								inputrow.put(inputCols[colIndex],row[colIndex]);
							}
							listdata.add(inputrow);
						}
					}
				}
			}
			// listdata is never null here, so both total boxes are always rewritten, even with
			// zero rows.
			this.sumItem(listdata);
			grid.setData(listdata);
		}
		else
		{
			MobizCommon.showMessage(this.getActivity(), data.data);
		}
	}
}
