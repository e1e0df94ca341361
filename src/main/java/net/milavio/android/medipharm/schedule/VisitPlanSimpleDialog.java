/*
 * Registers one planned customer visit. onCreateView lists visit-purpose codes from the local CODE
 * table in a checkable grid, and the user fills date, time and customer through picker and search
 * dialogs, or types a new customer whose code is left empty. On insert the input is checked and
 * confirmed, then dataSend stores the plan in the local SCHEDULE table with ISUP "N" and posts it
 * to the server. When the server reports success, onFinishMobizHttpRequest flips that row's ISUP
 * to "Y" and leaves the screen. dbadapter and mPrefs are created in onCreateView, so every handler
 * relies on the view having been built first.
 */
package net.milavio.android.medipharm.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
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

import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.NewCustInputDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;

public class VisitPlanSimpleDialog extends Fragment 
	implements CustSeachDialog.CustSeachDialogLitener, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener
	, NewCustInputDialog.NewCustInputDialogListener{
	public static final String VIEW_TAG = "VisitPlanSimpleDialog";
	private MobizDbAdapter dbadapter;
	private SharedPreferences mPrefs;
	
	/**
	 * Customer code sent with the plan: set by the search dialog, "" after a new-customer entry,
	 * and null until either dialog returns.
	 */
	String strCustCode = null;
	
	EditText tbxDate = null;
	EditText tbxCustName = null;
	EditText tbxVisitTime = null;
	EditText tbxMemo = null;
	GridView grid = null; 
	ArrayList<GridView.column> Columns  = null;
	/**
	 * These names are the CODE columns read in loadData, the grid column keys, and the keys
	 * dataSend reads from checked rows, so all three must stay in step.
	 */
	private  String[] ColPurDBName = {
											"MINERNAME"
											, "MINERSEQ"
										};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Columns  = new ArrayList<GridView.column>();
		Columns.add(new GridView.column(ColPurDBName[0], "방문목표", 200, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		Columns.add(new GridView.column(ColPurDBName[1], "방문코드", 120, Gravity.CENTER_VERTICAL | Gravity.LEFT));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.visit_plan_simple, container, false);
		
		dbadapter = new MobizDbAdapter(this.getActivity());
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		tbxDate =(EditText)rootView.findViewById(R.id.tbx_date);
		tbxDate.setText(MobizCommon.getToday());
		
		tbxCustName = (EditText)rootView.findViewById(R.id.tbx_cust_name);
		
		tbxVisitTime = (EditText)rootView.findViewById(R.id.tbx_visit_time);
		tbxMemo =(EditText)rootView.findViewById(R.id.tbx_memo);
		
		grid = (GridView)rootView.findViewById(R.id.grid_view_pur);
		grid.setColumns(Columns);
		
		// Runs after setColumns so the rows land in a configured grid, and after dbadapter has
		// been created above.
		loadData();
		// 이벤트 리스너 설정
		tbxDate.setOnClickListener(this);
		tbxCustName.setOnClickListener(this);
		tbxVisitTime.setOnClickListener(this);
		((Button)rootView.findViewById(R.id.btn_new_cust)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.btn_insert)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.btn_close)).setOnClickListener(this);
		
		return rootView;
	}
	
	
	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// Code and name are kept apart: the name is shown in the field, while the code is only
		// stored and sent.
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.tbx_cust_name :
					CustSeachDialog custSearchDlg = new CustSeachDialog(true,mPrefs.getString("EmpSeq", ""), getTag());
					custSearchDlg.show(getActivity().getSupportFragmentManager(), "CustSeachDialog");
				break;
			case R.id.btn_close :
				getActivity().onBackPressed();
				break;
			case R.id.tbx_date :
					Dialog dlg = MobizCommon.createDatePicker(v, R.id.tbx_date);
					dlg.show();
					break;
			case R.id.btn_insert :
					dataInsert();
				break;
			case R.id.btn_new_cust :
					NewCustInputDialog newCustdlg = new NewCustInputDialog(getTag());
					newCustdlg.show(getActivity().getSupportFragmentManager(),"newCustInputDlg");
				break;
			case R.id.tbx_visit_time :
					Dialog tiemDlg = MobizCommon.createTimePicker(v, R.id.tbx_visit_time);
					tiemDlg.show();
				break;
		}
	}
	
	private void dataInsert() 
	{
		// Checks run in order and stop at the first gap: customer name, visit time, then at least
		// one checked purpose. The date is not checked because it starts filled with today.
		if(tbxCustName.getText().toString().equals(""))
			MobizCommon.showMessage(getActivity(), "거래처를 입력 하세요.");
		else if(tbxVisitTime.getText().toString().equals(""))
			MobizCommon.showMessage(getActivity(), "방문시간을 입력하세요.");
		else if(grid.getChecked().size() <= 0)
			MobizCommon.showMessage(getActivity(), "방문목적을 입력하세요.");
		else{
			final String alertTitle = getResources().getString(R.string.app_name);
			final String buttonMessage = "전송하시겠습니까?";
			final String buttonYes = "예";
			final String buttonNo = "아니오";
				
			// Nothing is saved or sent until the user picks Yes; No just dismisses the dialog.
			new AlertDialog.Builder(getActivity()).setTitle(alertTitle).setMessage(buttonMessage)
				.setPositiveButton(buttonYes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which){
		
						dataSend();
						
					}
				}).setNegativeButton(buttonNo, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						
				}
			}).show();		
		}
	}
	private void dataSend() {
		String purCodes = "";
		String purNames = "";
		
		// Checked rows with MINERSEQ "01" and "03" give purCodes "01/03", and names are joined the
		// same way; a single checked row produces no slash.
		for(int i = 0; i < grid.getChecked().size(); i++)
		{
			if(i > 0)
			{
				purNames += "/";
				purCodes += "/";
			}
				
			purNames += grid.getChecked().get(i).get("MINERNAME");
			purCodes += grid.getChecked().get(i).get("MINERSEQ");
		}
		
		// Sqlite 저장 (업데이트 플레그 ISUP = N)
		try
		{
			// The array carries no column names, so its order is what binds each value to a
			// SCHEDULE column. The two "0" values are fixed, and the closing "N" is the ISUP flag
			// marking the row as not yet sent.
			final String[] newData = new String[]{
															 tbxDate.getText().toString()
															  , tbxVisitTime.getText().toString()
															  , strCustCode
															  , tbxCustName.getText().toString()
															  , "0"
															  , "0"
															  , purCodes
															  , purNames
															  , tbxMemo.getText().toString()
															  , "N"
														};
			dbadapter.open();
			dbadapter.insertData("SCHEDULE", newData);
			dbadapter.close();
		}catch(SQLException se)
		{
			MobizCommon.showMessage(getActivity(), "로컬 저장 실패");
			Log.e("SQL Exception :", se.getMessage());
			// Returning here skips the server request, so a plan that failed to save locally is
			// never posted.
			return;
		}catch(Exception e)
		{
			MobizCommon.showMessage(getActivity(), "로컬 저장 실패");
			Log.e("Exception :", e.getMessage());
			return;			
		}
		
		// Nine fields, each followed by "●", including the last. Unlike the local row this string
		// adds the user's EmpSeq and leaves out the purpose names and the ISUP flag.
		String msstring = String.format(
										"%s●%s●%s●%s●%s●%s●%s●%s●%s●"
										
										, tbxDate.getText().toString()
										, mPrefs.getString("EmpSeq", "")
										, strCustCode
										,tbxCustName.getText().toString()
										, tbxVisitTime.getText().toString()
										, "0"
										
										, "0"
										, purCodes
										, tbxMemo.getText().toString()	
												
									);


		HttpStruct params = new HttpStruct(
												"/Schedule/VisitPlanRegistration.jsp"
												, new String[] {"ms_string=" + msstring}
												);
		
		new MobizHttpRequest(getActivity(), getTag(), "스케줄 전송중...", "", false).execute(params);						
	}
	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {

		if(result == true)
		{
			// Sqlite 업데이트 (업데이트 플레그 ISUP)
			try
			{
				dbadapter.open();
				
				final String[] updateString = new String[]{"Y"};
				// Marks only the row dataSend just inserted (the newest ROWID), so an earlier unsent
				// row with the same date and time stays "N".
				final String strWhere = "VISITDATE = '" + tbxDate.getText().toString() + "'" +
							" AND VISITTIME = '" + tbxVisitTime.getText().toString() + "'" +
							" AND ISUP = 'N' AND ROWID = (SELECT MAX(ROWID) FROM SCHEDULE)";
				
				// The where clause rebuilds date and time from the current text fields, so it only
				// matches if they are unchanged since dataSend ran.
				dbadapter.updateData("SCHEDULE", new String[]{"ISUP"}, updateString, strWhere);
				
				dbadapter.close();
			}catch(SQLException se)
			{
				// After this message the completion alert is still shown, and the row keeps ISUP
				// "N".
				MobizCommon.showMessage(getActivity(), "로컬 데이터 업데이트 실패");
			}
						
			final String alertTitle = getResources().getString(R.string.app_name);
			final String buttonMessage = "전송이 완료 되었습니다.";
			final String buttonYes = "확인";

			new AlertDialog.Builder(getActivity()).setTitle(alertTitle).setMessage(buttonMessage)
			.setPositiveButton(buttonYes, new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which){
					// The screen closes only once the user acknowledges the completion message.
					getActivity().onBackPressed();
						}
				}).show();	
		}else 
			MobizCommon.showMessage(getActivity(), data.data);
			
	}
	@Override
	public void onFinishNewCustInputDialog(String custName) {
		tbxCustName.setText(custName);
		strCustCode = ""; // 임시 거래처
	}
	
	private void loadData()
	{	
		Log.i("function loadData start:", "loadData");
		try
		{
			dbadapter.open();
			
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			// 방문목적
			 Cursor cursor;
			 // Purpose codes are the CODE rows whose MAJORSEQ equals MobizGlobal.PurposeMS, sorted
			 // by MINERSEQ ascending.
			 String strWhere  = "MAJORSEQ = '" + MobizGlobal.PurposeMS +"'";
			 
			Log.i("Where :", strWhere);
			cursor	= dbadapter.selectData("CODE", ColPurDBName, 
					strWhere, ColPurDBName[1] + " ASC");
			 
			// With no purpose codes the list stays empty and the grid still goes into check mode.
			if(cursor.moveToFirst()) do
			{
				HashMap<String, String> listRow = new HashMap<String, String> ();
				for(int j = 0; j < cursor.getColumnCount(); j++)
				{
					Log.i("insert data : ",cursor.getColumnName(j) +" - "+ cursor.getString(j));
					// Keys come from the cursor's column names, which are the ColPurDBName values
					// requested, so the grid columns and dataSend find them.
					listRow.put(cursor.getColumnName(j), cursor.getString(j));
				}
				listdata.add(listRow);	
				
			}while(cursor.moveToNext());
			
			dbadapter.close();
			
			// Passing true lets rows be checked, and dataInsert and dataSend later read them back
			// through getChecked.
			grid.setDataWithCheck(listdata, true);
			
		}catch(SQLException e)
		{
			// Errors are only logged: the grid stays empty and the screen still opens.
			Log.e("SQL Exception : ", e.getMessage());
		}catch(Exception e)
		{
			Log.e("Exceptin : ", e.getMessage());
		}
		Log.i("function loadData end:", "loadData");
		
	}
}
