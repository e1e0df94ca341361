/*
 * Shows a customer ledger for a date range in a grid: choose dates, department, employee and
 * customer, then fetch rows from the server. onCreate reads the "CurrentUser" preferences and
 * picks the grid columns, and onCreateView fills the combo boxes from the local database and wires
 * the clicks. Search sends the dates and the customer code chosen in CustSeachDialog over HTTP.
 * onFinishMobizHttpRequest splits the reply into rows for the grid. The customer code is shared
 * between the dialog callback and loadData, so a search made before any customer is picked sends
 * an empty code.
 */
package net.milavio.android.medipharm.ledger;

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
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class LedgerTradeListSearch extends Fragment implements ItemDetailActivity.ItemDetailListner,
																View.OnClickListener,
																TextWatcher,
																MobizHttpRequest.MobizHttpRequestLisener,
																CustSeachDialog.CustSeachDialogLitener{
	/**
	 * Tag written into the host ItemDetailActivity's WORK_VIEW_TAG when the view is built.
	 */
	public static 	String VIEW_TAG = "LedgerTradeListSearch";
	private			SharedPreferences mPrefs;
	/**
	 * Prefix for the EMPSEQ LIKE filter: empty for the "소장" job, so it matches every employee in
	 * the department; otherwise the user's own EmpSeq.
	 */
	private 		String strSelectDiv = "";
	/**
	 * Set only by onFinishCustSearchDialog and sent as the third search field; it stays empty
	 * until a customer is picked.
	 */
	private 		String strCustCode 	= "";
	
	GridView grid = null;
	EditText tbxDateFrom  = null;
	EditText tbxDateTo    = null;
	EditText tbxCustName  = null;
	
	comboBox cbxDept = null;
	comboBox cbxEmp  = null;
	Button   btnSearch = null;
	Button   btnClose = null;
	
	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter  dbadapter = null;
    /**
     * Field order of each reply row: the first eight "●"-separated fields map to these keys and
     * any further fields are dropped.
     */
    private String[] DBcolumns = {"일자","제품","수량","단가","합계","수금액","잔고","담당자"}; 
	/**
	 * Text before the current edit, then the comma-formatted text that afterTextChanged writes
	 * back.
	 */
	String tempString = "";
  
  	/**
  	 * Sets up the database adapter and preferences, then builds the grid columns; "담당자" comes
  	 * first and only for the "소장" job.
  	 */
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  	  super.onCreate(savedInstanceState); 

  	 Log.i(this.getTag(),"onCreate step1");
  	  dbadapter = new MobizDbAdapter(this.getActivity());
  	  mPrefs = this.getActivity().getSharedPreferences("CurrentUser", this.getActivity().MODE_PRIVATE);
  	  
  	  
  	 Log.i(this.getTag(),"onCreate step2");
  	  columns = new ArrayList<GridView.column>();
	  // "담당자" is always parsed from the reply, but only this branch adds a grid column for it.
	  if (mPrefs.getString("JobName", "").equals("소장"))
	  {
		  strSelectDiv = "";
		  columns.add(new GridView.column("담당자","담당자",100,Gravity.LEFT | Gravity.CENTER_VERTICAL));
	  }  
	  else
	  {
		  strSelectDiv = mPrefs.getString("EmpSeq", "");
	  }
	  columns.add(new GridView.column("일자","일자",90,Gravity.LEFT | Gravity.CENTER_VERTICAL));
	  columns.add(new GridView.column("제품","제품",150,Gravity.LEFT | Gravity.CENTER_VERTICAL));
 	  columns.add(new GridView.column("수량","수량",50,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
  	  columns.add(new GridView.column("단가","단가",60,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
  	  columns.add(new GridView.column("합계","합계",75,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
  	  columns.add(new GridView.column("수금액","수금액",75,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
  	  columns.add(new GridView.column("잔고","잔고",80,Gravity.RIGHT | Gravity.CENTER_VERTICAL));
  	 Log.i(this.getTag(),"onCreate step3");
  	
  	 
  	 Log.i(this.getTag(),"onCreate step4");
  	}
	
  	/**
  	 * Builds the layout, registers the fragment with the host activity, and sets today's date in
  	 * both date boxes. The adapter is opened once to fill the combo boxes and closed again; a
  	 * SQLException is only logged, which leaves the combos unfilled.
  	 */
  	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  	{  	   
  	   View view = inflater.inflate(R.layout.fragment_ledger_trade_list_search, container, false);
  	   
  	   getActivity().getActionBar().setTitle("거래처 원장");
	   ((ItemDetailActivity)this.getActivity()).WORK_VIEW_TAG = this.VIEW_TAG ;
	
	   Log.i(this.getTag(),"onCreateView step1");
	   //set date
	   this.tbxDateFrom  = (EditText) view.findViewById(R.id.tbx_date_from) ;
	   this.tbxDateTo    = (EditText) view.findViewById(R.id.tbx_date_to) ;
	   this.tbxCustName  = (EditText) view.findViewById(R.id.tbx_cust_name);
	 
	   // From and to both start at today, so an untouched search covers a single day.
	   tbxDateFrom.setText(MobizCommon.getToday());	   
	   tbxDateTo.setText(MobizCommon.getToday());	   
	   
	   tbxDateFrom.setOnClickListener(this);
	   tbxDateTo.setOnClickListener(this);
	   tbxCustName.setOnClickListener(this);
	   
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
		   // A department list with at most one entry leaves nothing to choose, so the box is
		   // disabled; otherwise the user's saved department is preselected.
		   if (cbxDept.getItemCount() <= 1)
		   {
		    	   cbxDept.setEnabled(false);
		   }
		   else
		   {
		    	   cbxDept.setSelectedName(mPrefs.getString("DeptName", "")); 
		   }
		
		   
		   // Employees are filtered by the department prefix and by strSelectDiv. For example,
		   // with EmpSeq "E12" the filter matches only EMPSEQ values that start with "E12".
		   cbxEmp.setComboBox("EMPSEQ", 
					  		  "EMPNAME",
					  		  dbadapter.selectDataTable("EMP",
							   							new String[] {"EMPSEQ","EMPNAME"},
							   							"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") +
							   							"%' AND EMPSEQ LIKE '" + strSelectDiv + "%' " ,""));
		   if (cbxEmp.getItemCount() <= 1)
		   {
			   cbxEmp.setEnabled(false);
		   }
		   else
		   {
			   cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
		   }
		   
		   HashMap<String,String> item = new HashMap<String,String>();
		   item.put("MINERSEQ","");
		   item.put("MINERNAME","");	    	   
		   ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
		   data.add(item);
		   data.addAll(dbadapter.selectDataTable("CODE",
           					 new String[] {"MINERSEQ","MINERNAME"},
           					 "MAJORSEQ = '8017' AND SUBKIND IN ('M','C','B') ",""));
		   
		   dbadapter.close();
	   }
	   catch (SQLException se) {
		   Log.e(this.getTag() + " onCreateView",se.getMessage());
	   }
	   
	   Log.i(this.getTag(),"onCreateView step4");
	   
	 //button
	   btnSearch = (Button) view.findViewById(R.id.btn_search); 
	   btnClose = (Button) view.findViewById(R.id.btn_close);
	   
	   btnSearch.setOnClickListener(this);
	   btnClose.setOnClickListener(this);
	   
	   Log.i(this.getTag(),"onCreateView step5");
	   //grid
	   grid = (GridView) view.findViewById(R.id.grid_view);
	   grid.setColumns(columns);
	   return view;
	}

  	
  	/**
  	 * Always returns true.
  	 */
  	public boolean onFragmentBackPress()
  	{
  		return true;
  	}

	/**
	 * Both date boxes share one date picker; the customer box opens the customer search with the
	 * currently selected employee value.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.tbx_date_from:
			case R.id.tbx_date_to:
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
				dlg.show();
				break;
			case R.id.tbx_cust_name:
				// The fragment's tag is passed along, and the chosen row comes back through
				// onFinishCustSearchDialog.
				CustSeachDialog dlgCust = new CustSeachDialog(true,cbxEmp.getSelectedValue(),this.getTag());
				dlgCust.show(this.getActivity().getSupportFragmentManager(), "custSearchDlg");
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
	 * Sends one "up_string" parameter to the ledger page; the reply arrives later in
	 * onFinishMobizHttpRequest.
	 */
	private void loadData()
	{
		// Three fields joined by "●": from date, to date and customer code. The combo box
		// selections are not sent.
		String params = String.format("%s●%s●%s"    ,
				tbxDateFrom.getText().toString(),
				tbxDateTo.getText().toString(),			   		
				this.strCustCode);
		Log.i("params :",params);
		
		HttpStruct param = new HttpStruct("/Ledger/TradeListSearch.jsp",		   		
										  new String[] {"up_string=" + params });
			
		MobizHttpRequest req = new MobizHttpRequest(this.getActivity(),this.getTag(),"데이터 수신중...","",false);
		req.execute(param);
	}
	
	
	/**
	 * Overwrites the edited text with tempString, so the text becomes the value computed in
	 * onTextChanged.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// replace the text with the formatted value kept in tempString
		s.clear();
		s.append(this.tempString);
	}
	@Override
	public void beforeTextChanged(CharSequence s,
			int start, int count, int after) {
		this.tempString = s.toString();
	}
	/**
	 * Only a real change is reformatted: existing commas are stripped and the digits are passed to
	 * makeStringWithComma.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start,
			int before, int count) {
	    if(!s.toString().equals(this.tempString))
	    {
	    	this.tempString = MobizCommon.makeStringWithComma(s.toString().replace(",", ""),true);
	    }
	}

	/**
	 * On success, rows are split on "◈" and fields on "●"; on failure, the reply text is shown as
	 * a message.
	 */
	@Override
	public void onFinishMobizHttpRequest(boolean result,MobizHttpRequest.resultclass data,String tag) {
		Log.i("onFinishMobizHttpRequest",data.data);
		if (result)
		{
			ArrayList<HashMap<String,String>> listdata = new ArrayList<HashMap<String,String>>();
			// Java's split drops trailing empty strings, so a reply ending in "◈" adds no empty
			// row. An empty middle row is skipped by the check below.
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
						// A single row with fewer than eight fields aborts the whole load. For
						// example, a row with seven fields shows the failure message and leaves
						// the grid's earlier data in place.
						if (row.length < DBcolumns.length)
						{
							MobizCommon.showMessage(this.getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						else
						{
							for (int colIndex = 0; colIndex < DBcolumns.length;colIndex++)
							{
								inputrow.put(DBcolumns[colIndex],row[colIndex]);
							}
							listdata.add(inputrow);
						}
					}
				}
			}
			// Each row holds all eight keys; the grid shows only those matching its columns.
			grid.setData(listdata);
		}
		else
		{
			MobizCommon.showMessage(this.getActivity(), data.data);
		}
	}

	/**
	 * Keeps the picked CUSTSEQ for the next search and shows the CUSTNAME in the customer box.
	 */
	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		this.strCustCode = row.get("CUSTSEQ");
		this.tbxCustName.setText(row.get("CUSTNAME"));
	}
}
