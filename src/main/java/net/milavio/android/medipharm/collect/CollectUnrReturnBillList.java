/*
 * Lists bills for one date, filtered by department, employee and optionally a customer, using rows
 * fetched from a server. onCreate defines the seven grid columns and derives an employee filter
 * prefix from the stored user. onCreateView puts today in the date box and loads both combo boxes
 * from the local DEPT and EMP tables. Tapping the customer box opens CustSeachDialog, whose result
 * sets strCustCode and the shown name. The search button sends the filters over HTTP, and
 * onFinishMobizHttpRequest parses the reply by columnsName, totals the bill amounts and fills the
 * grid.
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
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class CollectUnrReturnBillList extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener 
																 ,MobizHttpRequest.MobizHttpRequestLisener, CustSeachDialog.CustSeachDialogLitener
{
	public static String VIEW_TAG = "CollectUnrReturnBillList";
	private SharedPreferences mPrefs;
	/**
	 * EMPSEQ prefix for the employee LIKE filter; empty matches all employees in the department
	 * filter.
	 */
	private String strSelectDiv = "";
	EditText tbxDate = null;
	comboBox cbxDept = null;
	comboBox cbxEmp = null;
	/**
	 * Customer code sent with each search; it stays empty until a customer is picked.
	 */
	String strCustCode = "";
	EditText tbxCustName = null;
	EditText tbxSum = null;
	Button btnSearch = null;
	Button btnClose = null;
	GridView gridView = null;
	ArrayList<GridView.column> columns = null;

	private MobizDbAdapter dbadapter = null;

	/**
	 * Used to parse reply rows and must keep the same names and order as the grid column ids,
	 * since sumItem and the grid both read these keys.
	 */
	private String[] columnsName = { "거래처", "수금일","발행일", "만기일", "발행인", "어음금액", "어음번호" }; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		

		Log.i(getTag(), "onCreate step1");
		
		dbadapter = new MobizDbAdapter(getActivity());		
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		Log.i(getTag(), "onCreate step2");
		
		columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column("거래처", "거래처", 150, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("수금일", "수금일", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("발행일", "발행일", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("만기일", "만기일", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("발행인", "발행인", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("어음금액", "어음금액", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		columns.add(new GridView.column("어음번호", "어음번호", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));		
		
		Log.i(getTag(), "onCreate step3");
		
		// A JobName of 소장 leaves the prefix empty so every employee is listed; otherwise the
		// user's own EmpSeq limits the list, so "123" gives "EMPSEQ LIKE '123%'".
		if(!mPrefs.getString("JobName", "").equals("소장"))
			strSelectDiv = mPrefs.getString("EmpSeq", "");
		else
			strSelectDiv = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_collect_unreturn_bill_status, container, false);
				
		getActivity().getActionBar().setTitle("미 도래 어음 현황");
		
        ((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(getTag(), "onCreateView step1");
				
		tbxDate = (EditText) view.findViewById(R.id.tbx_date);
		
		// The date defaults to today.
		tbxDate.setText(MobizCommon.getToday());
		
		tbxDate.setOnClickListener(this);
		
		tbxCustName = (EditText) view.findViewById(R.id.tbx_cust_name);
		tbxCustName.setOnClickListener(this);
		
		Log.i(getTag(), "onCreateView step2");
		
        cbxDept = (comboBox) view.findViewById(R.id.cbx_dept);		
        cbxEmp = (comboBox) view.findViewById(R.id.cbx_emp);
        
		Log.i(getTag(), "onCreateView step3");
        
        try
        {        	
        	// Opened before both queries and closed after them; an SQLException is only logged,
        	// and the view is still returned.
        	dbadapter.open();
        	// A DeptSeq of "10" matches departments "10", "101" and so on.
        	cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", dbadapter.selectDataTable("DEPT", new String[] {"DEPTSEQ", "DEPTNAME"}, 
        			"DEPTSEQ LIKE '" + mPrefs.getString("DeptSeq", "") + "%'", ""));
        	
        	// With at most one entry the box is disabled; otherwise the user's own department is
        	// preselected.
        	if(cbxDept.getItemCount() <= 1)
        		cbxDept.setEnabled(false);
        	else
        		cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
        	
        	// Employees must match both the department prefix and strSelectDiv.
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
		
		tbxSum = (EditText) view.findViewById(R.id.tbx_sum);
				
		Log.i(getTag(), "onCreateView step4.1");
		
		btnSearch = (Button) view.findViewById(R.id.btn_search);
		btnClose = (Button) view.findViewById(R.id.btn_close);
		
		btnSearch.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		Log.i(getTag(), "onCreateView step4.2");
				
		gridView = (GridView) view.findViewById(R.id.grid_view);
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
		case R.id.tbx_cust_name:
			// The dialog gets the currently selected employee value and this fragment's tag; its
			// choice comes back through onFinishCustSearchDialog.
			CustSeachDialog dlgCust = new CustSeachDialog(true, cbxEmp.getSelectedValue(), getTag());
			dlgCust.show(getActivity().getSupportFragmentManager(), "custSearchDlg");

			break;
		case R.id.btn_search:
			loadData();
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.tbx_date:	
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		}
	}

	private void loadData()
	{
		
		// Four fields joined by ●: date, department value, employee value and customer code. These
		// are the combo values, not the shown names.
		String params = String.format("%s●%s●%s●%s", 
				tbxDate.getText().toString(),
				cbxDept.getSelectedValue(),
				cbxEmp.getSelectedValue(),
				strCustCode);
				
		Log.i("params :", params);
		
        // The joined string is sent as the single up_string parameter.
        HttpStruct param = new HttpStruct("/Collect/MidoBillStatus.jsp", 
        		new String[]{"up_string=" + params});	
        
        MobizHttpRequest httpRequest = new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false);
        httpRequest.execute(param);				
	}
	
	/**
	 * Only the bill amounts are totalled, with commas removed before parsing: "2,000" plus "500"
	 * shows "2,500". A null list leaves the box unchanged, and an empty list shows 0.
	 */
	public void sumItem(ArrayList<HashMap<String, String>> data)
	{
		int sum = 0;
		
		if(data != null)
		{
			for(int i = 0; i < data.size(); i++)
			{
				sum += Integer.parseInt(data.get(i).get("어음금액").replace(",", ""));
			}
				
			tbxSum.setText(String.format("%,d", sum));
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
					// Empty pieces between adjacent row separators are skipped.
					if(rows[i].equals(""))
						continue;
					
					HashMap<String, String> inputrow = new HashMap<String, String>();
					String[] row = rows[i].split("\u25cf");
									
					// One row with fewer than seven fields stops the load with a message, and the
					// total and grid stay unchanged; extra fields are ignored.
					if(row.length < columnsName.length)
					{
						MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
						return;
					}
					
					for(int k = 0; k < columnsName.length; k++)
					{
						Log.i(getTag() , "inputcol " + columnsName[k] + ":" + row[k]);
						inputrow.put(columnsName[k], row[k]);
					}
					
					listdata.add(inputrow);
				}
			}
			
			// The total is set before the grid; a reply with no rows gives 0 and an empty grid.
			sumItem(listdata);
			
			gridView.setData(listdata);
		}
		else
			MobizCommon.showMessage(getActivity(), data.data);
	}
	
	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) 
	{
		// The picked row's CUSTSEQ is used in the next search, and its CUSTNAME is shown in the
		// box.
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));		
	}
}
