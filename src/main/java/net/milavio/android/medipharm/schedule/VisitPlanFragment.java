/*
 * Plans customer visits for one chosen date in a local SCHEDULE table and uploads them to a
 * server. The schedule grid lists only that date's rows that are not yet uploaded (ISUP='N').
 * Insert, modify and delete change SCHEDULE and then reload the grid; each operation opens and
 * closes the shared dbadapter itself. Modify copies a row into the inputs and remembers its key in
 * mModifyWhere and mModifyTime, so the next insert replaces that row instead of adding a second
 * one. Send posts all listed rows in one request, and the request callback flags them ISUP='Y'.
 * The customer and purpose dialogs return their picks through the listener methods.
 */
package net.milavio.android.medipharm.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.NewCustInputDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class VisitPlanFragment extends Fragment implements View.OnClickListener,
												NewCustInputDialog.NewCustInputDialogListener,
												CustSeachDialog.CustSeachDialogLitener,
												VisitPurposeDialog.VisitPurposeDialogLitener,
												ItemDetailActivity.ItemDetailListner,
												MobizHttpRequest.MobizHttpRequestLisener {
	/**
	 * Written into the host activity's WORK_VIEW_TAG in onCreateView.
	 */
	public static final String VIEW_TAG = "VisitPlanFragment";
	
	private MobizDbAdapter dbadapter;
	private Activity mActivity;
	private Context mContext;
	/**
	 * "CurrentUser" preferences; this class reads EmpSeq from them and reads and writes
	 * VisitPlanDate.
	 */
	private SharedPreferences mPrefs;
    public static final String ARG_ITEM_ID = "item_id";

	private static final int POP_CUSR_SEARCH = 2001;
	
	private Button btnNewCust = null;
	private Button btnVisitPurpose = null;
	
	private EditText tbxDate = null;
	private comboBox cbxHour = null;
	private comboBox cbxMinute = null;
	
	/**
	 * Last text each amount watcher wrote. Comparing against it stops the watcher from
	 * reformatting its own setText without end.
	 */
	private String strSalePlan = "";
	private String strMoneyPlan = "";
	private String strSumSale = "";
	private String strSumMoney = "";
	private EditText tbxSalePlan = null;
	private EditText tbxMoneyPlan = null;
	private EditText tbxMemo = null;
	private EditText tbxSumSale = null;
	private EditText tbxSumMoney = null;
	
	private GridView listview = null;
	private GridView listviewPur = null;
	
	/**
	 * CUSTSEQ of the chosen customer; left empty when the name was typed through the new-customer
	 * dialog.
	 */
	public String  strCustCode = null;
	public EditText tbxCust = null;
	
	private Button btnModify = null;
	private Button btnInsert = null;
	private Button btnSend = null;
	private Button btnDelete = null;
	
	private ArrayList<GridView.column> Columns = null;
	private ArrayList<GridView.column> ColumnsPur = null;
	
	private String[] ColDBName = new String []{ "VISITTIME", "CUSTNAME", "SALEPLAN", "MONEYPLAN" };
	private String[] ColPurDBName = new String[] { "MINERNAME", "MINERSEQ"};

	/**
	 * Holds the HH:MM time of the last saved row.
	 */
	private String mOldDate = "";
	// The row modify took into the inputs stays in SCHEDULE until dataInsert saves the edit in its
	// place: its where clause, and its date and time.
	private String mModifyWhere = null;
	private String mModifyTime = null;

	TabHost host = null;
	
	/**
	 * Reads unsent SCHEDULE rows for the date shown in tbxDate into the grid. sumItem runs even
	 * when the query fails, so the totals always match whatever the grid holds.
	 */
	private void loadData() {
		try {
			dbadapter.open();
			String strWhere = "VISITDATE='" + tbxDate.getText().toString() + "' AND ISUP='N'";
			Log.i("Where :", strWhere);
			listview.setData(dbadapter.selectDataTable("SCHEDULE", new String[]{"*"}, strWhere ,""));
			dbadapter.close();
		} catch (SQLException e) {
			Log.e("SQL Exception : ",e.getMessage());
		} catch (Exception e) {
			Log.e("Exceptin : ", e.getMessage());
		}
		
		sumItem();
		
	}
	
	/**
	 * Columns are built here, before onCreateView binds them to the grids.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbadapter =  new MobizDbAdapter(getActivity());
        
        mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
        
    	Columns = new ArrayList<GridView.column>();
    	Columns.add(new GridView.column("VISITTIME","시간",75, Gravity.CENTER));
    	Columns.add(new GridView.column("CUSTNAME","거래처",150, Gravity.LEFT | Gravity.CENTER_VERTICAL));
    	Columns.add(new GridView.column("SALEPLAN","판매목표",100, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    	Columns.add(new GridView.column("MONEYPLAN","수금목표",100, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    	
    	ColumnsPur = new ArrayList<GridView.column>();
    	ColumnsPur.add(new GridView.column("MINERNAME","방문목표",200, Gravity.LEFT | Gravity.CENTER_VERTICAL));
    	ColumnsPur.add(new GridView.column("MINERSEQ","방문코드",120, Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
    	View rootView = inflater.inflate(R.layout.fragment_visit_plan, container,
                false);
    	
    	mContext = rootView.getContext();
    	
    	// The cast requires the host to be ItemDetailActivity; any other host throws
    	// ClassCastException here.
    	ItemDetailActivity activity = (ItemDetailActivity)getActivity();
    	activity.WORK_VIEW_TAG = VIEW_TAG;
    	
    	Log.i(getTag(), "onCreateView 1");
    	
    	host = (TabHost)rootView.findViewById(android.R.id.tabhost);
    	
		// setup() must run before addTab on a TabHost found through findViewById.
		host.setup();
		
		TabHost.TabSpec spec = host.newTabSpec("tab1");
		spec.setIndicator("방문 일정");
		spec.setContent(R.id.tab1);
		host.addTab(spec);
		spec = host.newTabSpec("tab2");
		spec.setIndicator("방문 목적");
		spec.setContent(R.id.tab2);
		host.addTab(spec);
		
		Log.i(getTag(), "onCreateView 2");
		
		tbxDate = (EditText)rootView.findViewById(R.id.tbxSceduleDate);
		// Restores the last chosen date, or today's date. The date watcher is added after this, so
		// this setText does not load data; onActivityCreated does the first load.
		tbxDate.setText(mPrefs.getString("VisitPlanDate", MobizCommon.getToday()));
		tbxDate.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				MobizCommon.createDatePicker(v, R.id.tbxSceduleDate).show();

			}
		});
		
		Log.i(getTag(), "onCreateView 3");
		
		// Remember the chosen date and reload the schedule for it
		tbxDate.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
				SharedPreferences.Editor editer = mPrefs.edit();
				editer.putString("VisitPlanDate", tbxDate.getText().toString());
				editer.commit();
				
				loadData();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		
		Log.i(getTag(), "onCreateView 4");
		
		// Reformat amounts with thousands separators and keep the cursor at the end
		tbxSalePlan = (EditText)rootView.findViewById(R.id.tbx_sale_plan);
		tbxSalePlan.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Strips commas and reformats the whole text. setText calls this watcher again, but
			// the new text equals strSalePlan, so the nested call stops. For example, if the
			// helper turns "1234" into "1,234", the inner call sees "1,234" and returns.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!s.toString().equals(strSalePlan)){
					strSalePlan = MobizCommon.makeStringWithComma(s.toString().replace(",", ""), true);
					tbxSalePlan.setText(strSalePlan);
					Editable e = tbxSalePlan.getText();
					// setText puts the cursor back at the start, so it is moved to the end to let
					// typing continue.
					Selection.setSelection(e, tbxSalePlan.length());
				}
			}
			
		});
		
		Log.i(getTag(), "onCreateView 5");
		
		tbxMoneyPlan = (EditText)rootView.findViewById(R.id.tbx_money_plan);
		tbxMoneyPlan.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same reformat-and-compare loop as the sale plan box.
				if(!s.toString().equals(strMoneyPlan)){
					strMoneyPlan = MobizCommon.makeStringWithComma(s.toString().replace(",", ""), true);
					tbxMoneyPlan.setText(strMoneyPlan);
					Editable e = tbxMoneyPlan.getText();
					Selection.setSelection(e, tbxMoneyPlan.length());
				}
			}
			
		});
		
		Log.i(getTag(), "onCreateView 6");
		
		tbxSumSale = (EditText)rootView.findViewById(R.id.tbx_sum_sale);
		tbxSumSale.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// tbxSumSale is filled by sumItem with a plain number; this watcher adds the
				// separators.
				if(!s.toString().equals(strSumSale)){
					strSumSale = MobizCommon.makeStringWithComma(s.toString().replace(",", ""), true);
					tbxSumSale.setText(strSumSale);
					Editable e = tbxSumSale.getText();
					Selection.setSelection(e, tbxSumSale.length());
				}
			}
			
		});
		
		Log.i(getTag(), "onCreateView 7");
		
		tbxSumMoney = (EditText)rootView.findViewById(R.id.tbx_sum_money);
		tbxSumMoney.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// The total is reformatted in afterTextChanged. The same compare against
				// strSumMoney ends the nested call caused by setText.
				if(!s.toString().equals(strSumMoney)){
					strSumMoney = MobizCommon.makeStringWithComma(s.toString().replace(",", ""), true);
					tbxSumMoney.setText(strSumMoney);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
		});
		
		Log.i(getTag(), "onCreateView 8");
		
		tbxMemo = (EditText)rootView.findViewById(R.id.tbx_memo);
		
		tbxCust = (EditText)rootView.findViewById(R.id.tbxCust);
		tbxCust.setOnClickListener(this);
		
		cbxHour = (comboBox)rootView.findViewById(R.id.cbxSceduleHour);
		cbxMinute = (comboBox)rootView.findViewById(R.id.cbxSceduleTime);
		// Row 0 is blank and means "no hour chosen"; dataInsert rejects it. Rows 1 to 24 follow.
		ArrayList<HashMap<String, String>> hourTbl = new ArrayList<HashMap<String,String>>(); 
		String strHour = "";
        HashMap<String, String> newrow = new HashMap<String, String>();
        newrow.put("HOUR", "");
		hourTbl.add(newrow);
        for(int i=1;i<=24;i++){
    		newrow = new HashMap<String, String>();
        	// Zero-pads to two digits, so 1 becomes "01" and 10 stays "10". Stored times then
        	// compare and split as HH:MM.
        	if(i < 10){
        		strHour = "0";
        	}else{
        		strHour = "";
        	}
            newrow.put("HOUR", strHour + String.valueOf(i));
        	hourTbl.add(newrow);
        }
    	cbxHour.setComboBox("HOUR", "HOUR", hourTbl);
    	cbxHour.setSelectedValue("");
    	
    	ArrayList<HashMap<String, String>> minuteTbl = new ArrayList<HashMap<String,String>>();
        // Six entries, "00" to "50" in steps of ten; i=0 becomes "00" through the padding branch.
        for(int i=0;i<=50;i = i + 10){
    		newrow = new HashMap<String, String>();
        	if(i < 10){
        		strHour = "0";
        	}else{
        		strHour = "";
        	}
            newrow.put("MINE", strHour + String.valueOf(i));
            minuteTbl.add(newrow);
        }
    	cbxMinute.setComboBox("MINE", "MINE", minuteTbl);
    	cbxMinute.setSelectedValue("00");
    	
    	Log.i(getTag(), "onCreateView 9");
    	
    	btnNewCust = (Button)rootView.findViewById(R.id.btn_new_cust);
    	btnNewCust.setOnClickListener(this);
    	
    	btnVisitPurpose = (Button)rootView.findViewById(R.id.btn_visit_purpose);
    	btnVisitPurpose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The dialog receives the current purpose rows and this fragment's tag; it returns
				// the new selection through onFinishVisitPurposeDialog.
				VisitPurposeDialog popDlg = new VisitPurposeDialog(listviewPur.getData(), getTag());
				popDlg.show(fm, "VisitPurposeDlg");				
			}
		});
    	
    	Log.i(getTag(), "onCreateView 10");
    	
    	listview = (GridView)rootView.findViewById(R.id.grid_view);
    	listview.setColumns(Columns);
    	
    	listviewPur = (GridView)rootView.findViewById(R.id.grid_view_pur);
    	listviewPur.setColumns(ColumnsPur);
    	
    	btnModify = (Button)rootView.findViewById(R.id.btn_modify);
    	btnModify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dataModify();
			}
		});
    	
    	Log.i(getTag(), "onCreateView 11");
    	
    	btnInsert = (Button)rootView.findViewById(R.id.btn_insert);
    	btnInsert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dataInsert();
			}
		});
    	
    	Log.i(getTag(), "onCreateView 12");
    	
    	btnSend = (Button)rootView.findViewById(R.id.btn_send);
    	btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dataSend();
			}
		});
    	
    	Log.i(getTag(), "onCreateView 13");
    	
    	btnDelete = (Button)rootView.findViewById(R.id.btn_delete);
    	btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dataDelete();
			}
		});
    	
    	Log.i(getTag(), "onCreateView 14");
    	
    	return rootView;
    	
    }

	private void initData() {
		strCustCode = "";
		tbxCust.setText("");
		cbxHour.setSelectedValue("");
		cbxMinute.setSelectedValue("00");
		tbxSalePlan.setText("");
		tbxMoneyPlan.setText("");
		tbxMemo.setText("");
		setPurposeData(new ArrayList<HashMap<String,String>>());
	}
    
	/**
	 * Validates the inputs, rejects a clashing time, then writes one SCHEDULE row. When a modify
	 * is pending, it deletes the original row first.
	 */
	private void dataInsert(){
		if(tbxCust.getText().toString().equals(""))
		{
			MobizCommon.showMessage(mContext, "거래처를 입력 하세요.");
			return;
		}
		
		// Blank is the first hour row, so the visit time must have been picked.
		if(cbxHour.getSelectedValue().equals(""))
		{
			MobizCommon.showMessage(mContext, "방문시간을 입력하세요.");
			return;
		}
		
		if(listviewPur.getCount() <= 0)
		{
			MobizCommon.showMessage(mContext, "방문목적을 입력하세요.");
			return;
		}
		
		// Reject a second entry at the same date and time
		try {
			dbadapter.open();
			String strWhere =  "VisitDate='" + tbxDate.getText().toString() + "' AND VisitTime='" 
					+ cbxHour.getSelectedValue() + ":" +cbxMinute.getSelectedValue() + "'";
			int ifExist = dbadapter.countData("SCHEDULE", strWhere);
			dbadapter.close();
			// The row being modified may keep its own date and time.
			if(ifExist > 0 && !(tbxDate.getText().toString() + " " + cbxHour.getSelectedValue() + ":" + cbxMinute.getSelectedValue()).equals(mModifyTime))
			{
				MobizCommon.showMessage(mContext, "같은 시간에 등록된예정이 있습니다.");
				return;
			}
		}catch(SQLException e) {
			Log.e("SQL Exception :", e.getMessage());
		}catch(Exception e){
			Log.e("Exception :", e.getMessage());
		}
		
		// Purposes are stored as "/"-separated codes and names
		String purNames = "";
		String purCodes = "";
		// Joins the purpose rows in grid order; codes A and B with names X and Y give "A/B" and
		// "X/Y". dataModify splits them back by index.
		for(int i = 0;i<listviewPur.getCount();i++)
		{
			if(i>0)
			{
				purNames = purNames + "/";
				purCodes = purCodes + "/";
			}
			purNames += listviewPur.getItem(i).get("MINERNAME");
			purCodes += listviewPur.getItem(i).get("MINERSEQ");
		}
		
		try
		{
			// insertData receives values only, with no column names, so this order must match
			// SCHEDULE's column layout. Amounts keep their commas; sumItem and dataSend strip
			// them.
			String[] newData = new String[10];
			newData[0] = tbxDate.getText().toString();
			newData[1] = cbxHour.getSelectedValue() + ":" +cbxMinute.getSelectedValue();
			newData[2] = strCustCode;
			newData[3] = tbxCust.getText().toString();
			// Blank amounts are stored as "0" so sumItem's parseInt never meets an empty string.
			newData[4] = (tbxSalePlan.getText().toString().equals("")) ? "0" : tbxSalePlan.getText().toString();
			newData[5] = (tbxMoneyPlan.getText().toString().equals("")) ? "0" : tbxMoneyPlan.getText().toString();
			newData[6] = purCodes;
			newData[7] = purNames;
			newData[8] = tbxMemo.getText().toString();
			// New and edited rows start as not uploaded, so loadData lists them and dataSend picks
			// them up.
			newData[9] = "N";
			
			dbadapter.open();
			// The old row is removed in the same open session, just before its replacement is
			// written.
			if(mModifyWhere != null) dbadapter.deleteData("SCHEDULE", mModifyWhere);
			dbadapter.insertData("SCHEDULE", newData);
			dbadapter.close();
			// Clearing these ends the edit; the next insert adds a new row.
			mModifyWhere = null;
			mModifyTime = null;
			
			mOldDate = cbxHour.getSelectedValue() + ":" +cbxMinute.getSelectedValue();
		}catch(SQLException e)
		{
			Log.e("SQL Exception :", e.getMessage());
			return;
		}catch(Exception e)
		{
			Log.e("Exception :", e.getMessage());
			return;
		}
		
		// The inputs are reset before the reload. The modify button, disabled by dataModify, comes
		// back here.
		initData();
		loadData();
		btnModify.setEnabled(true);
	}
	
	/**
	 * Copies the selected grid row into the inputs and records its date and time as the key that
	 * dataInsert will replace.
	 */
	private void dataModify() {

		Log.i("row Number :", String.valueOf(listview.getSelectedPosition()));
		// Does nothing without a selection, because getSelectedPosition is below zero.
		if (!(listview.getSelectedPosition() >= 0)) return;
		
		HashMap<String, String> target = listview.getSelectedItem();
		
		strCustCode = target.get("CUSTSEQ").toString();
		tbxCust.setText(target.get("CUSTNAME").toString());
		
		// VISITTIME is stored as "HH:MM" by dataInsert, so the split yields hour and minute.
		String[] tempTime = target.get("VISITTIME").toString().split(":");
		
		cbxHour.setSelectedValue(tempTime[0]);
		cbxMinute.setSelectedValue(tempTime[1]);
		
		tbxSalePlan.setText(target.get("SALEPLAN").toString());
		tbxMoneyPlan.setText(target.get("MONEYPLAN").toString());
		tbxMemo.setText(target.get("MEMO").toString());
		
		ArrayList<HashMap<String, String>> purlist = new ArrayList<HashMap<String, String>>();  
		
		// PURCODE and PURNAME must hold the same number of "/"-parts, because names are read by
		// the code's index. An empty PURCODE splits to one empty part, which is skipped, leaving
		// no purposes.
		String[] PurCode = target.get("PURCODE").toString().split("/");
		String[] PurName = target.get("PURNAME").toString().split("/");
		
		for(int i = 0; i<PurCode.length; i++)
		{
			if(!PurCode[i].equals(""))
			{
				HashMap<String, String> newrow = new HashMap<String, String>(); 
				newrow.put("MINERSEQ", PurCode[i]);
				newrow.put("MINERNAME", PurName[i]);
				purlist.add(newrow);
			}
		}
		
		setPurposeData(purlist);
		
		// The row stays while being edited; dataInsert replaces it when the edit is saved
		try {
			String strWhere = "VISITDATE = '" + target.get("VISITDATE").toString() +
								"' AND VISITTIME = '" + target.get("VISITTIME").toString() + "'";
			mModifyWhere = strWhere;
			// Built in the "date HH:MM" form that dataInsert compares against.
			mModifyTime = target.get("VISITDATE") + " " + target.get("VISITTIME");
		} catch (SQLException e){
			Log.e("SQL Exception :", e.getMessage());
			return;
		} catch (Exception e) {
			Log.e("Exception :", e.getMessage());
			return;
		}
				
		loadData();
		// Only dataInsert re-enables this button, so at most one edit is pending at a time.
		btnModify.setEnabled(false);

	}

	/**
	 * Sends every unsent row of the shown date as one form field. The guard uses the grid count,
	 * which loadData fills with those same rows.
	 */
	private void dataSend() {
		if(listview.getCount() <= 0 ){
			MobizCommon.showMessage(mContext, "저장할 데이터가 없습니다.");
			return;
		}
		try {	
			dbadapter.open();
			
			// EMPSEQ is not a column; the employee code from preferences is selected as a literal,
			// so it fills the second field of every row.
			String[] cols = {"VISITDATE", "'" + mPrefs.getString("EmpSeq", "") + "' AS EMPSEQ"
					, "CUSTSEQ", "CUSTNAME", "VISITTIME", "SALEPLAN", "MONEYPLAN", "PURCODE", "MEMO"};
			String strWhere = "VISITDATE = '" + tbxDate.getText().toString() + "' AND ISUP = 'N'";
			Cursor cursor = dbadapter.selectData("SCHEDULE", cols, strWhere, "");
			
			// Rows are separated by "◈", columns by "●"
			String Ms_String = "";
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount() ; i++){
				if(i > 0){
					Ms_String += "◈";
				}
				for(int col = 0; col < cursor.getColumnCount(); col++){
					if(col > 0){
						Ms_String += "●";
					}
					if(cursor.getColumnName(col).equals("SALEPLAN")
							|| cursor.getColumnName(col).equals("MONEYPLAN")){
						// Amounts are stored with separators, so the commas are removed before
						// sending, e.g. "12,000" becomes "12000".
						Ms_String += cursor.getString(col).replace(",", "");
					}else{
						Ms_String += cursor.getString(col);
					}
				}
				cursor.moveToNext();
			}
			
			dbadapter.close();
			
			if(Ms_String.length() > 0){
				Ms_String = "ms_string=" + Ms_String; 
			}
			
			Log.i("params :", Ms_String);
			
			HttpStruct params = new HttpStruct("/Schedule/VisitPlanRegistration.jsp"
				    , new String[] {Ms_String});
			
			// The where clause is handed to the request. On success, onFinishMobizHttpRequest uses
			// data.param as the clause that flags rows uploaded.
			new MobizHttpRequest(getActivity(), getTag(), "방문 일정 전송중...", strWhere, false).execute(params);
			
		} catch (SQLException se) {
			Log.e(getTag(), "dataSend:" + se.getMessage());
    	} catch (Exception e) {
			Log.e(getTag(), "dataSend:" + e.getMessage());
		}
	}

	/**
	 * Deletes by the selected row's date and time. dataInsert keeps that pair unique, so one row
	 * matches.
	 */
	private void dataDelete() {
		if(!(listview.getSelectedPosition() >= 0)) return;
		HashMap<String, String> target = listview.getSelectedItem();
		
		try {
			String strWhere = "VISITDATE = '" + target.get("VISITDATE").toString() +
						"' AND VISITTIME = '" + target.get("VISITTIME").toString() + "'";
			dbadapter.open();
			dbadapter.deleteData("SCHEDULE", strWhere);
			dbadapter.close();
		} catch (SQLException se){
			Log.e(getTag(), "dataDelete:" + se.getMessage());
			return;
		} catch (Exception e) {
			Log.e(getTag(), "dataDelete:" + e.getMessage());
			return;
		}
		loadData();
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	// The activity is kept before super, and the first load runs only after onCreateView has
    	// bound the views that loadData and sumItem use.
    	mActivity = getActivity();
        super.onActivityCreated(savedInstanceState);
        
        loadData();
        
    }
	
    /**
     * Looks the box up through getView, so it works only while the view exists. It clears the code
     * as well, keeping name and code in step.
     */
    public void clearCustValue() {

    	strCustCode = "";
		EditText tbxCust = 
				(EditText)getView().findViewById(R.id.tbxCust);
		tbxCust.setText("");
	}
    
    public void setPurposeData(ArrayList<HashMap<String, String>> data)
    {
    	listviewPur.setData(data);
    }
    
    /**
     * Adds the plan amounts of all grid rows as int after removing commas. For example, "12,000"
     * and "3,000" give 15000, which the total box's watcher then shows as a formatted amount. A
     * non-numeric value would make parseInt throw.
     */
    private void sumItem()
    {
    	int sumsale = 0;
    	int summoney = 0;
    	for(int i =0; i < listview.getCount(); i++)
    	{
    		sumsale += Integer.parseInt(listview.getItem(i).get("SALEPLAN").replace(",", ""));
    		summoney += Integer.parseInt(listview.getItem(i).get("MONEYPLAN").replace(",", ""));
    	}
    	
    	tbxSumSale.setText(String.valueOf(sumsale));
    	tbxSumMoney.setText(String.valueOf(summoney));
    }
    
    @Override
    public void onFinishCustSearchDialog(HashMap<String, String> row) {
    	// A customer chosen from search sets both the code and the shown name.
    	strCustCode = row.get("CUSTSEQ");
		tbxCust.setText(row.get("CUSTNAME"));
    }
    
	@Override
	public void onFinishVisitPurposeDialog(ArrayList<HashMap<String, String>> selected) {
		setPurposeData(selected);
	}
	/**
	 * Always reports true to the activity.
	 */
	@Override
	public boolean onFragmentBackPress()
	{
		return true;
	}
    
	@Override
	public void onClick(View v) {
		// Handles only the two views registered with this listener: the new-customer button and
		// the customer box.
		FragmentManager fm = getActivity().getSupportFragmentManager();
    	
		switch(v.getId())
    	{
    	case R.id.btn_new_cust:
    		NewCustInputDialog popup = new NewCustInputDialog(getTag());
    		popup.show(fm, "newCustInputDlg");
    		break;
    	case R.id.tbxCust:
    		CustSeachDialog popDlg = new CustSeachDialog(true, mPrefs.getString("EmpSeq", ""), getTag());
    		popDlg.show(fm, "CustSeachDialog");
    		break;
    	}
    }
	@Override
	public void onFinishNewCustInputDialog(String custName) {
		// A typed new customer has no code, so a row saved now stores an empty CUSTSEQ.
		tbxCust.setText(custName);
		strCustCode = "";
		
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result,
			MobizHttpRequest.resultclass data, String tag) {
		// On success, every row matching the sent where clause is set to ISUP='Y', so the reload
		// drops them from the grid. On failure, the server's message in data.data is shown and
		// nothing local changes.
		if(result)
		{
			// Mark the sent rows as uploaded
			try{
	    		dbadapter.open();
	    		String[] colName = {"ISUP"};
	    		String[] colData = {"Y"};
	    		if(dbadapter.updateData("SCHEDULE", colName, colData, data.param)){
	    			MobizCommon.showMessage(mContext, "방문일정 업로드가 완료되었습니다.");
	    			loadData();
	    		}else{
	    			MobizCommon.showMessage(mContext, "로컬 데이터 업데이트 실패");
	    		}
	    		dbadapter.close();
	    	}catch (SQLException se) {
	    		Log.e(getTag(), se.getMessage());
	    	}	
		}else
		{
			MobizCommon.showMessage(getActivity(), data.data);
			return;
		}
		
	}
}
