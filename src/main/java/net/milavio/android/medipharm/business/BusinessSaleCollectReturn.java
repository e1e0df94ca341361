/*
 * Fragment that fetches sales, returns and collections for one date and lists them per row in a
 * grid. onCreate builds the columns and the employee filter from CurrentUser preferences, adding a
 * leading 담당자 column only for users with the listed JobName; onCreateView fills the department and
 * employee combo boxes from the local DEPT and EMP tables. The search button sends date,
 * department name, employee name and a mode flag as one ●-joined string, and
 * onFinishMobizHttpRequest splits the reply on ◈ and ● into rows keyed by DBcolumns. The three
 * TextWatcher methods pass text between each other through tempString to reformat it with
 * thousands separators.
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

public class BusinessSaleCollectReturn extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener,TextWatcher, MobizHttpRequest.MobizHttpRequestLisener
{
    public static String VIEW_TAG = "BusinessSaleCollectReturn";
	private SharedPreferences mPrefs;
	/**
	 * Empty means the EMP LIKE filter matches every employee in the department; an EmpSeq
	 * restricts it to that employee.
	 */
	private String strSelectDiv = "";
	GridView grid = null;
    EditText tbxDateFrom = null;
    comboBox cbxDept = null;
    comboBox cbxEmp = null;
    ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * Each server row must give at least these seven fields in this order; all seven are stored,
	 * but 담당자 is shown only when its column was added.
	 */
	private String[] DBcolumns = {"담당자","판매일계","판매누계","반품일계","반품누계","수금일계","수금누계"};
	/**
	 * Holds the old text in beforeTextChanged, the comma-formatted text in onTextChanged, and is
	 * written back in afterTextChanged.
	 */
	String tempString = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        this.dbadapter = new MobizDbAdapter(this.getActivity());
        this.mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
        this.columns = new ArrayList<GridView.column>();
        // Users with this JobName may see every employee, so the grid starts with a 담당자 column;
        // others see only their own figures and get no such column.
        if(this.mPrefs.getString("JobName", "").equals("소장")) 
        {
        	this.strSelectDiv = "";
        	this.columns.add(new GridView.column("담당자","담당자",75,Gravity.CENTER_VERTICAL | Gravity.LEFT));
        }
        else this.strSelectDiv = this.mPrefs.getString("EmpSeq", "");
        this.columns.add(new GridView.column("판매일계","판매일계",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        this.columns.add(new GridView.column("판매누계","판매누계",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        this.columns.add(new GridView.column("반품일계","반품일계",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        this.columns.add(new GridView.column("반품누계","반품누계",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        this.columns.add(new GridView.column("수금일계","수금일계",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        this.columns.add(new GridView.column("수금누계","수금누계",90,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_business_sale_collect_return,container,false);
    	this.getActivity().getActionBar().setTitle("판매/수금/반품 현황");
        ((ItemDetailActivity)this.getActivity()).WORK_VIEW_TAG = VIEW_TAG;
        this.tbxDateFrom = (EditText)view.findViewById(R.id.tbx_date_from);
        // Only this one date is sent; it starts at today.
        this.tbxDateFrom.setText(MobizCommon.getToday());
        this.tbxDateFrom.setOnClickListener(this);
        this.cbxDept = (comboBox)view.findViewById(R.id.cbx_dept);
        this.cbxEmp = (comboBox)view.findViewById(R.id.cbx_emp);
        try {
        	this.dbadapter.open();
        	this.cbxDept.setComboBox("DEPTSEQ", "DEPTNAME", this.dbadapter.selectDataTable("DEPT", new String[]{"DEPTSEQ","DEPTNAME"}, "DEPTSEQ LIKE '"+ mPrefs.getString("DeptSeq", "") +"%'", ""));
        	// One department or none leaves nothing to pick, so the box is locked; otherwise the
        	// user's DeptName is preselected.
        	if(this.cbxDept.getItemCount() <=1) this.cbxDept.setEnabled(false);
        	else this.cbxDept.setSelectedName(mPrefs.getString("DeptName", ""));
        	// The blank first entry lets the request carry an empty employee field.
        	HashMap<String, String> item = new HashMap<String, String>();
        	item.put("EMPSEQ", "");
        	item.put("EMPNAME", "");
        	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        	data.add(item);
        	data.addAll(this.dbadapter.selectDataTable("EMP", new String[]{"EMPSEQ","EMPNAME"}, "DEPTSEQ LIKE '"+ mPrefs.getString("DeptSeq", "") +"%' AND EMPSEQ LIKE '"+ this.strSelectDiv +"%' ", ""));
        	this.cbxEmp.setComboBox("EMPSEQ", "EMPNAME", data);
        	// The blank entry is counted, so 2 items means one real employee and the box is
        	// locked.
        	if(this.cbxEmp.getItemCount() <=2) this.cbxEmp.setEnabled(false);
        	this.cbxEmp.setSelectedName(mPrefs.getString("EmpName", ""));
            this.dbadapter.close();
         }catch(SQLException se)
         {
             Log.e(this.getTag() + " onCreateView" ,se.getMessage());
         }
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
		case R.id.tbx_date_from:
		case R.id.tbx_date_to:
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		}		
	}
	
	private void loadData()
	{
		// The mode flag sent as the last field is 0 on every call here.
		String mGuBun = "0";
		// Field order is date, department name, employee name, mode flag, e.g. d●A●B●0, or d●A●●0
		// with the blank employee selected.
		String params = String.format("%s●%s●%s●%s", this.tbxDateFrom.getText().toString() ,this.cbxDept.getSelectedName(),this.cbxEmp.getSelectedName(), mGuBun);
		HttpStruct param = new HttpStruct("/Business/SaleCollectReturnStatus.jsp", new String[]{"up_string="+params});
		(new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 수신중...","", false)).execute(param);		
	}
	
	@Override
	public void afterTextChanged(Editable s) 
	{
		// The edited text is replaced by tempString, so what remains is the value built in
		// onTextChanged.
		s.clear();
		s.append(tempString);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) 
	{
		// Saves the text before the edit so onTextChanged can tell whether it changed.
		tempString = s.toString();	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) 
	{
		if (!s.toString().equals(tempString))
		{
			// Existing commas are stripped before reformatting, so typing a digit into '1,234' to
			// get '1,2345' passes '12345' to makeStringWithComma.
			tempString = MobizCommon.makeStringWithComma(s.toString().replace(",", ""), true);
		}
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) 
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
        			// One short row aborts the whole load with a message and leaves the grid
        			// unchanged; extra fields are ignored.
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
        	// The grid is replaced with the parsed rows; an empty reply leaves it empty, and no
        	// totals are computed.
        	this.grid.setData(listdata);
        }
        else
        {
        	// On failure the reply text itself is shown as the message.
        	MobizCommon.showMessage(this.getActivity(), data.data);
        }
		
	}
}
