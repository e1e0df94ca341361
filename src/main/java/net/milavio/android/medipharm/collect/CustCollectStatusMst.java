/*
 * A fragment that shows customer collections for a date range. It fills the department, employee
 * and kind combos from the local database. It sends the chosen filters to a server page as one
 * "●"-joined string, splits the "◈"-separated reply into grid rows and totals the amounts by
 * collection type. The detail button sends the selected row's "수금번호" and "수금순번" keys and opens
 * CustCollectStatusDtl with the first row of the reply. Both requests return through
 * onFinishMobizHttpRequest, which uses the "Detail" param to tell them apart. Combo positions from
 * onItemSelected and the last parsed rows are kept in fields so that onResume can restore them.
 */
package net.milavio.android.medipharm.collect;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class CustCollectStatusMst extends Fragment implements ItemDetailActivity.ItemDetailListner,View.OnClickListener,MobizHttpRequest.MobizHttpRequestLisener,comboBox.OnItemSelectedListener{
	/**
	 * Written into ItemDetailActivity.WORK_VIEW_TAG each time the view is created.
	 */
	public static String VIEW_TAG = "CustCollectStatusMst";
	private SharedPreferences mPrefs;
	/**
	 * EMPSEQ prefix for the employee query. When JobName is "소장" it stays empty, so LIKE '%'
	 * matches every employee of the department; otherwise it is the user's own EmpSeq, which
	 * limits the list to matching sequences.
	 */
	private String strSelectDiv = "";
	
	GridView grid = null;
	EditText tbxDateFrom = null;
	EditText tbxDateTo = null;
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	comboBox cbxKind = null;
	EditText tbxSumCash = null;
	EditText tbxSumCard = null;
	EditText tbxSumBill = null;
	EditText tbxSumTotal = null;
	
	ArrayList<GridView.column> columns = null;
	
	private MobizDbAdapter dbadapter = null;
	
	/**
	 * The last rows parsed from the server, kept so onResume can put them back into a re-created
	 * grid; null until the first successful search.
	 */
	private ArrayList<HashMap<String, String>> listData = null;
	
	/**
	 * A value of -1 means no selection has been recorded yet. onItemSelected sets these, and
	 * onResume applies them.
	 */
	private int selectedDept = -1;
	private int selectedEmp = -1;
	private int selectedKind = -1;
	
	/**
	 * The order of fields in each server row. A row needs at least these six fields. The grid
	 * shows the first four, and loadDetail uses the last two as request keys.
	 */
	private String[] DBcolumns = new String[] {"수금일","수금구분","거래처명","수금액","수금번호","수금순번"};
	
	public CustCollectStatusMst() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(),"onCreate step1");
		
		dbadapter = new MobizDbAdapter(getActivity());
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		Log.i(getTag(),"onCreate step2");		
		// The column keys match the DBcolumns names, so the grid reads its cells straight from
		// each row map.
		columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column("수금일", "수금일", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("수금구분", "수금구분", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("거래처명", "거래처명", 150, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("수금액", "수금액", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		
		Log.i(getTag(),"onCreate step3");
		
		if(mPrefs.getString("JobName", "").equals("소장"))
			strSelectDiv = "";
		else
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		
		Log.i(getTag(),"onCreate step4");		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cust_collect_status_mst, container,false);
		getActivity().getActionBar().setTitle("거래처별 수금 현황");
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		Log.i(getTag(),"onCreateView step1");
		tbxDateFrom = (EditText) rootView.findViewById(R.id.tbx_date_from) ;
		tbxDateTo = (EditText) rootView.findViewById(R.id.tbx_date_to) ;
		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());
		
		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);
		
		Log.i(getTag(),"onCreateView step2");
		cbxDept = (comboBox) rootView.findViewById(R.id.cbx_dept);
		cbxEmp = (comboBox) rootView.findViewById(R.id.cbx_emp);
		cbxKind = (comboBox) rootView.findViewById(R.id.cbx_kind);		

		Log.i(getTag(),"onCreateView step3");
		try {
			// Each combo is filled only while it has no items.
			if(cbxDept.getItemCount() == 0)
			{
				dbadapter.open();

				// Lists the DEPT rows whose DEPTSEQ starts with the user's DeptSeq.
				// sqlEscapeString quotes the pattern, so a DeptSeq of 10 gives DEPTSEQ LIKE '10%'.
				cbxDept.setComboBox("DEPTSEQ","DEPTNAME",dbadapter.selectDataTable("DEPT", new String[] {"DEPTSEQ","DEPTNAME"}, "DEPTSEQ LIKE " + DatabaseUtils.sqlEscapeString(mPrefs.getString("DeptSeq", "") + "%"),""));
				
				// With one department or none there is nothing to choose, so the combo is
				// disabled. Otherwise the user's own department is preselected by name.
				if(cbxDept.getItemCount() <= 1)
					cbxDept.setEnabled(false);
				else
					cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
			}
			
			if(cbxEmp.getItemCount() == 0)
			{
				Log.i(getTag(),"combobox item count :" + String.valueOf(cbxEmp.getItemCount()));
				// Lists employees of the same department subtree whose EMPSEQ also starts with
				// strSelectDiv.
				cbxEmp.setComboBox("EMPSEQ","EMPNAME",dbadapter.selectDataTable("EMP", new String[] {"EMPSEQ","EMPNAME"}, "DEPTSEQ LIKE " + DatabaseUtils.sqlEscapeString(mPrefs.getString("DeptSeq", "") + "%") + " AND EMPSEQ LIKE " + DatabaseUtils.sqlEscapeString(strSelectDiv + "%") + " ",""));
				
				if(cbxEmp.getItemCount() <= 1)
					cbxEmp.setEnabled(false);
				
				// The user's own name is preselected first, and a position recorded earlier in
				// selectedEmp then overrides it.
				cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));

				if(selectedEmp >= 0)
					cbxEmp.setSelection(selectedEmp);				
			}
			
			if(cbxKind.getItemCount() == 0)
			{				
				// A blank first entry lets the kind be left unset; its empty value makes loadData
				// send "0" for both kind fields.
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("MINERSEQ", "");
				item.put("MINERNAME", "");
				
				ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
				data.add(item);
				
				// CODE rows with MAJORSEQ 8017 and SUBKIND M, C or B follow the blank entry.
				data.addAll(dbadapter.selectDataTable("CODE", new String[] {"MINERSEQ","MINERNAME"}, "MAJORSEQ = '8017' AND SUBKIND IN ('M','C','B') ",""));
				cbxKind.setComboBox("MINERSEQ","MINERNAME",data);
				// The count includes the blank entry, so a count of 1 or less means no codes were
				// found.
				if(cbxKind.getItemCount() <= 1)
					cbxKind.setEnabled(false);				
			}					
			
			dbadapter.close();
			
		}catch(SQLException se)
		{
			Log.e(getTag() + " onCreateView" , se.getMessage());
		}
		
		Log.i(getTag(),"onCreateView step4");
		
		
		tbxSumCash = (EditText) rootView.findViewById(R.id.tbx_sum_cash);
		tbxSumCard = (EditText) rootView.findViewById(R.id.tbx_sum_card);
		tbxSumBill = (EditText) rootView.findViewById(R.id.tbx_sum_bill);
		tbxSumTotal = (EditText) rootView.findViewById(R.id.tbx_sum_total);		
		
		((Button)rootView.findViewById(R.id.btn_search)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.btn_detail)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.btn_close)).setOnClickListener(this);
		Log.i(getTag(),"onCreateView step5");
		grid = (GridView) rootView.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(listData != null)
		{
			grid.setData(listData);
		}		
		// Listeners are attached only after the saved positions have been restored.
		if(this.selectedDept >= 0)
			cbxDept.setSelection(selectedDept);
		
		if(this.selectedEmp >= 0)
			cbxEmp.setSelection(selectedEmp);
		
		if(this.selectedKind >= 0)
			cbxKind.setSelection(selectedKind);
		
		cbxDept.setOnItemSelectedListener(this);
		cbxEmp.setOnItemSelectedListener(this);
		cbxKind.setOnItemSelectedListener(this);
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_search:
				loadData();
				break;
			case R.id.btn_detail:
				loadDetail();
				break;
			case R.id.btn_close:
				getActivity().onBackPressed();
				break;
			case R.id.tbx_date_from:
			case R.id.tbx_date_to:
				// Both date boxes share one picker, which is given the clicked view and its id.
				Dialog dlg = MobizCommon.createDatePicker(v,v.getId());
				dlg.show();
				break;
		}
	}	
	
	private void loadDetail()
	{
		// Does nothing when no grid row is selected.
		if(grid.getSelectedPosition() >= 0)
		{
			HashMap<String, String> target = grid.getSelectedItem();
			
			// Joins the two keys of the selected row, for example "A100●2".
			String params = String.format("%s●%s", target.get("수금번호"),target.get("수금순번"));
			
			Log.i("params :",params);
			HttpStruct param = new HttpStruct("/Collect/CustCollectStatusDtl.jsp",new String[] {"up_string=" + params});
			// The "Detail" param comes back as data.param and routes the reply to the detail
			// branch.
			new MobizHttpRequest(getActivity(),getTag(),"디테일 데이터 수신중...","Detail",false).execute(param);
		
		}
	}
	
	private void loadData()
	{
		// Builds eight fields: from date, to date, department name, employee name, an empty field,
		// "0", a kind flag and a kind code. With no kind chosen, the string ends in "●●0●0●0";
		// otherwise the flag is "1" and the code is the kind's MINERSEQ.
		String params = String.format("%s●%s●%s●%s●%s●%s●%s●%s", 
				tbxDateFrom.getText().toString(),
				tbxDateTo.getText().toString(),
				cbxDept.getSelectedName(),
				cbxEmp.getSelectedName(),
				"",
				"0",
				cbxKind.getSelectedValue().equals("") ? "0" : "1",
				cbxKind.getSelectedValue().equals("") ? "0" : cbxKind.getSelectedValue());
		Log.i("params :",params);
		HttpStruct param = new HttpStruct("/Collect/CustCollectStatusMst.jsp",new String[] {"up_string=" + params});
		// The empty param sends the reply to the list branch of onFinishMobizHttpRequest.
		new MobizHttpRequest(getActivity(),getTag(),"데이터 수신중...","",false).execute(param);
		
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data,
			String tag) {
		Log.i("onFinishMobizHttpRequest",data.data);		
		if(result)
		{
			if(data.param.equals("Detail"))
			{
				// Only the first row is used. Its fields go to CustCollectStatusDtl, and
				// addToBackStack lets the back key return to this list.
				String[] rows = data.data.split("◈");
				Log.i("CUST row count :", String.valueOf(rows.length));
	        	if(rows.length > 0)
	        	{
	        		String[] row = rows[0].split("●");		        		
		        	
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.item_detail_container, new CustCollectStatusDtl(row))
							.addToBackStack(null)
							.commit();
	        	}	        	
			}else {
				ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String,String>>();		
				String[] rows = data.data.split("◈");
				Log.i("CUST row count :", String.valueOf(rows.length));
	        	if(rows.length > 0)
	        	{
	        		for(int i = 0; i < rows.length; i++)
	        		{
	        			// Empty segments, such as those between two adjacent separators, are
	        			// skipped.
	        			if(rows[i].equals(""))
	        				continue;
	        			
	        			HashMap<String, String> inputrow = new HashMap<String, String>();
	    	        	String[] row = rows[i].split("●");
	    	        	// One short row aborts the whole load: a message is shown, and the grid,
	    	        	// listData and totals keep their previous contents.
	    	        	if(row.length < DBcolumns.length)
	    	        	{
	    	        		MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
	    	        		return;
	    	        	}
	    	        	// Fields past the sixth are ignored.
	    	        	for(int k = 0; k < DBcolumns.length;k++)
	    	        	{
	    	        		inputrow.put(DBcolumns[k], row[k]);
	    	        	}	    	        	
	    	        	listdata.add(inputrow);
	        		}	        	        	
	        	}
	        	this.listData = listdata;
				grid.setData(listdata);   
				
				sumItem();
			}
		}else
			MobizCommon.showMessage(getActivity(), data.data);
	}
	
	/**
	 * Totals the rows now in the grid by their "수금구분" value. "보통예금" and "현금입금" go to cash, "신용카드"
	 * goes to card, and any other value goes to bill. Commas are stripped before parsing, so
	 * "1,250,000" adds 1250000.
	 */
	public void sumItem()
	{
	    int sumCash = 0;
	    int sumCard = 0;
	    int sumBill = 0;
	    int sumTotal = 0;
	   
	   for(int i = 0;i < grid.getCount(); i++)
	   {
		   String colName = grid.getItem(i).get("수금구분");
		   if(colName.equals("보통예금") || colName.equals("현금입금"))
		   {
			   sumCash += Integer.parseInt(grid.getItem(i).get("수금액").replace(",", ""));
		   }
		   else if(colName.equals("신용카드"))
		   {
			   sumCard += Integer.parseInt(grid.getItem(i).get("수금액").replace(",", ""));
		   }
		   else
		   {
			   sumBill += Integer.parseInt(grid.getItem(i).get("수금액").replace(",", ""));
		   }
		   
		   // Every row also counts toward the total, so the total equals the sum of the three
		   // buckets.
		   sumTotal += Integer.parseInt(grid.getItem(i).get("수금액").replace(",", ""));
	   }
	   
	   // %,d puts the grouping commas back, so 1250000 is shown as "1,250,000".
	   tbxSumCash.setText(String.format("%,d", sumCash));
	   tbxSumCard.setText(String.format("%,d", sumCard));
	   
	   tbxSumBill.setText(String.format("%,d", sumBill));
	   tbxSumTotal.setText(String.format("%,d", sumTotal));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Records the position for each combo, for onResume to restore.
		switch(view.getId())
		{
			case R.id.cbx_dept:				
				this.selectedDept = position;							
				break;
			case R.id.cbx_emp:	
				this.selectedEmp = position;
				break;
			case R.id.cbx_kind:				
				this.selectedKind = position;
				break;
		}
	}
}
