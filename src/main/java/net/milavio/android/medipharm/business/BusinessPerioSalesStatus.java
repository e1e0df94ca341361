/*
 * Fragment that asks a server for sales over a date range and shows them in a grid, with a row
 * count and a summed amount. onCreate sets the grid columns and, from the CurrentUser preferences,
 * decides whether the employee list is open or limited to the user's own EmpSeq; onCreateView then
 * fills the department and employee combo boxes from the local DEPT and EMP tables. The search
 * button joins the filters into one ●-separated string and runs a MobizHttpRequest with this
 * fragment's tag. The reply arrives in onFinishMobizHttpRequest, which splits rows on ◈ and fields
 * on ●, loads the grid, then calls sumItem. A customer picked in CustSeachDialog comes back
 * through onFinishCustSearchDialog.
 */
package net.milavio.android.medipharm.business;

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

public class BusinessPerioSalesStatus extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener, CustSeachDialog.CustSeachDialogLitener
{
    public static String VIEW_TAG = "BusinessPerioSalesStatus";
	private SharedPreferences mPrefs;
	/**
	 * Prefix for the EMP query's LIKE filter: empty matches every employee of the department,
	 * while an EmpSeq limits the list to that employee.
	 */
	private String strSelectDiv = "";
	/**
	 * Set from CUSTSEQ of the row chosen in the customer dialog; the search request sends the name
	 * text, not this code.
	 */
	private String strCustCode = "";
	GridView grid = null;
	EditText tbxDateFrom = null;
	EditText tbxDateTo = null;
    comboBox cbxDept = null;
    comboBox cbxEmp = null;
    EditText tbxCustName = null;
    EditText tbxCustCnt = null;
    EditText tbxSumAmt = null;
	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * The k-th ●-separated value of each server row is stored under DBcolumns[k], so this order
	 * must match the server output. The fourth key gets no grid column, so it stays in the row map
	 * but is not shown.
	 */
	private String[] DBcolumns = {"일자","거래처명","금액","거래처코드"};
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        this.dbadapter = new MobizDbAdapter(this.getActivity());
        this.mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
        this.columns = new ArrayList<GridView.column>();
        // A user whose JobName equals this title gets an empty prefix and sees all employees;
        // anyone else sees only their own EmpSeq.
        if(this.mPrefs.getString("JobName", "").equals("소장")) this.strSelectDiv = "";
        else this.strSelectDiv = this.mPrefs.getString("EmpSeq", "");
        this.columns.add(new GridView.column("일자","일자",80,Gravity.CENTER_VERTICAL | Gravity.LEFT));
        this.columns.add(new GridView.column("거래처명","거래처명",150,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        this.columns.add(new GridView.column("금액","금액",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_business_perio_sales_status,container,false);
    	this.getActivity().getActionBar().setTitle("기간별 판매 현황");
        ((ItemDetailActivity)this.getActivity()).WORK_VIEW_TAG = VIEW_TAG;
        this.tbxDateFrom = (EditText)view.findViewById(R.id.tbx_date_from);
        // Both dates start at today, so a search made before changing them covers one day;
        // clicking either field opens a date picker through onClick.
        this.tbxDateFrom.setText(MobizCommon.getToday());
        this.tbxDateFrom.setOnClickListener(this);
        this.tbxDateTo = (EditText)view.findViewById(R.id.tbx_date_to);
        this.tbxDateTo.setText(MobizCommon.getToday());
        this.tbxDateTo.setOnClickListener(this);
        this.tbxCustName = (EditText)view.findViewById(R.id.tbx_cust_name);
        this.tbxCustName.setOnClickListener(this);
        this.cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
        this.cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
        try {
        	this.dbadapter.open();
        	// Departments match by prefix on the user's DeptSeq, so a DeptSeq of 10 also matches
        	// 101 and 1020.
        	this.cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", this.dbadapter.selectDataTable("DEPT", new String[]{"DEPTSEQ","DEPTNAME"}, "DEPTSEQ LIKE '"+ mPrefs.getString("DeptSeq", "") +"%'", ""));
        	// With one department or none there is nothing to choose, so the box is locked;
        	// otherwise the user's DeptName is preselected.
        	if(this.cbxDept.getItemCount() <=1) this.cbxDept.setEnabled(false);
        	else this.cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
        	// A blank first entry lets the employee box stand for no single employee, which sends
        	// an empty employee field in the request.
        	HashMap<String, String> item = new HashMap<String, String>();
        	item.put("EMPSEQ", "");
        	item.put("EMPNAME", "");
        	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        	data.add(item);
        	data.addAll(this.dbadapter.selectDataTable("EMP", new String[]{"EMPSEQ","EMPNAME"}, "DEPTSEQ LIKE '"+ mPrefs.getString("DeptSeq", "") +"%' AND EMPSEQ LIKE '"+ this.strSelectDiv +"%' ", ""));
        	this.cbxEmp.setComboBox("EMPSEQ", "EMPNAME", data);
        	// The blank entry counts toward the total, so 2 items means one real employee and the
        	// box is locked.
        	if(this.cbxEmp.getItemCount() <=2) this.cbxEmp.setEnabled(false);
        	this.cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
            // If a query throws, this close is skipped and the exception is only logged; the view
            // is still built and returned.
            this.dbadapter.close();
         }catch(SQLException se)
         {
             Log.e(this.getTag() + " onCreateView" ,se.getMessage());
         }
        this.tbxCustCnt = (EditText)view.findViewById(R.id.tbx_cust_cnt);
        this.tbxSumAmt = (EditText)view.findViewById(R.id.tbx_sum_amt);
        ((Button)view.findViewById(R.id.btn_search)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btn_close)).setOnClickListener(this);
        this.grid = (GridView)view.findViewById(R.id.grid_view);
        this.grid.setColumns(this.columns);
        return view;
    }

    public boolean onFragmentBackPress()
    {
    	return true;
    }
    
	@Override
	public void onClick(View v) 
	{	
		switch(v.getId())
		{
		case R.id.btn_close:
	        this.getActivity().onBackPressed();
			break;
		case R.id.btn_search:
			this.loadData();
			break;
		case R.id.tbx_cust_name:
			// The dialog gets the selected employee's value and this fragment's tag; the chosen
			// row returns through onFinishCustSearchDialog.
			CustSeachDialog custDlg = new CustSeachDialog(true, this.cbxEmp.getSelectedValue(), this.getTag());
			custDlg.show(getActivity().getSupportFragmentManager(), "CustSeachDialog");
			break;
		case R.id.tbx_date_from:
		case R.id.tbx_date_to:
			// Both date fields share one picker, built from the clicked view and its id.
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		}		
	}
	
	private void loadData()
	{
		// Field order is from-date, to-date, department name, employee name, customer name text
		// and a fixed 0, e.g. d1●d2●A●●B●0 when no employee is chosen.
		String params = String.format("%s●%s●%s●%s●%s●0", this.tbxDateFrom.getText().toString() ,this.tbxDateTo.getText().toString(),this.cbxDept.getSelectedName(),this.cbxEmp.getSelectedName(),this.tbxCustName.getText().toString());
		// The whole string travels as the single up_string value, and the result goes to
		// onFinishMobizHttpRequest.
		HttpStruct param = new HttpStruct("/Business/PeriodSalesStatusMst.jsp", new String[]{"up_string="+params});
		(new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 수신중...","", false)).execute(param);		
	}	
    
    /**
     * Counts grid rows and totals the 금액 column after stripping commas, e.g. '1,200' and '350'
     * give 2 rows and 1,550. An empty or non-numeric amount makes parseInt throw, and a total past
     * Integer.MAX_VALUE wraps.
     */
    public void sumItem()
    {
    	int sum = 0;
    	for(int i=0;i < this.grid.getCount(); i++)
    	{
    		sum += Integer.parseInt(this.grid.getItem(i).get("금액").replace(",", ""));
    	}
    	this.tbxCustCnt.setText(String.valueOf(this.grid.getCount()));
    	this.tbxSumAmt.setText(String.format("%,d", sum));
    }

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data,String tag) 
	{
		if(result)
		{
        	ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
        	// Empty segments, such as one after a trailing ◈, are skipped below.
        	String[] rows = data.data.split("◈");
        	if(rows.length > 0)
        	{
        		for(int i=0 ; i < rows.length; i++)
        		{
        			if(rows[i].equals("")) continue;
        			HashMap<String, String> inputrow = new HashMap<String, String>();
        			String[] row = rows[i].split("●");
        			// One short row aborts the whole load with a message and leaves the grid and
        			// totals as they were; extra fields are ignored.
        			if(row.length < this.DBcolumns.length)
        			{
        	    		MobizCommon.showMessage(this.getActivity(), "데이터 로드에 실패 하였습니다.");	
        	    		return;
        			}
    				for(int k=0 ; k < this.DBcolumns.length ; k++)
    		    		inputrow.put(this.DBcolumns[k], row[k]);
    				listdata.add(inputrow);
        		}
        	}
        	// An empty reply yields an empty grid, and sumItem then shows 0 rows and 0.
        	this.grid.setData(listdata);
        	this.sumItem();
        }
        else
        {
        	// On failure the reply text itself is shown as the message.
        	MobizCommon.showMessage(this.getActivity(), data.data);
        }
	}

	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// HashMap.get returns null when the dialog row lacks CUSTSEQ or CUSTNAME.
		this.strCustCode = row.get("CUSTSEQ");
		this.tbxCustName.setText(row.get("CUSTNAME"));
	}    
}
