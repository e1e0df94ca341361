/*
 * A screen that asks the server for the current stock of one item and shows the result in a grid.
 * The item is picked in ItemSeachDialog, whose callback stores its code and shows its name.
 * loadData sends that code as the only parameter, and onFinishMobizHttpRequest splits the reply
 * into rows keyed by DBcolumns and hands them to the grid. The three TextWatcher methods share
 * tempString to rewrite edited text with comma grouping.
 */
package net.milavio.android.medipharm.ledger;

import android.content.Context;
import android.content.SharedPreferences;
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
import net.milavio.android.medipharm.popdlg.ItemSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;

public class LedgerNowStockSearch extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, TextWatcher, MobizHttpRequest.MobizHttpRequestLisener, ItemSeachDialog.ItemSeachDialogLitener{

	public static String VIEW_TAG = "LedgerNowStockSearch";
	
	private SharedPreferences mPrefs;
	
	

	/**
	 * Stays "0" until an item is chosen, so a search before choosing sends "0" as the item code.
	 */
	private String strItemCode = "0";
	
	GridView grid = null;
	
	EditText tbxItemName;
	
	Button btnSearch, btnClose;
	
	ArrayList<GridView.column> columns = null;
	
	private  MobizDbAdapter dbadapter = null;
	
	/**
	 * Order must match the field order of each server row, since fields are mapped by position;
	 * all four are shown as grid columns.
	 */
	private String[] DBcolumns = new String[] { 
			"품목명", "현재고", "유효일자", "구분"};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(), "onCreate step1");
		
		dbadapter = new MobizDbAdapter(getActivity());
		
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
			
		Log.i(getTag(), "onCreate step2");
		
		columns = new ArrayList<GridView.column>();
		
		// Each column's first argument matches a DBcolumns name, which is how the parsed row maps
		// feed the grid.
		columns.add(new GridView.column("품목명", "제품명", 150, Gravity.LEFT|Gravity.CENTER_VERTICAL));  //1
		columns.add(new GridView.column("현재고", "현재고", 70, Gravity.RIGHT|Gravity.CENTER_VERTICAL));  //2
		columns.add(new GridView.column("유효일자", "유효일자", 90, Gravity.LEFT|Gravity.CENTER_VERTICAL));  //3
		columns.add(new GridView.column("구분", "구분", 100, Gravity.RIGHT|Gravity.CENTER_VERTICAL));
	
		Log.i(getTag(), "onCreate step3");
		
		
		
		Log.i(getTag(), "onCreate step4");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_ledger_now_stock_search, container,
				false);
		getActivity().getActionBar().setTitle("현 재고현황");
		
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		Log.i(getTag(), "onCreateView step1");
		
		

		
		tbxItemName = (EditText)view.findViewById(R.id.tbx_item_name);
		tbxItemName.setOnClickListener(this);
				
		Log.i(getTag(), "onCreateView step4");
		
		btnSearch = (Button)view.findViewById(R.id.btn_search);
		btnClose = (Button)view.findViewById(R.id.btn_close);
		
		btnSearch.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		Log.i(getTag(), "onCreateView step5");
		
		
		
		grid = (GridView)view.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		
		
		return view;
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.btn_search:
			loadData();
			break;
		case R.id.tbx_item_name:
			// The dialog gets this fragment's tag, and its choice comes back through
			// onFinishItemSeachDialog.
			ItemSeachDialog dlgItem = new ItemSeachDialog(getTag());
			dlgItem.show(getActivity().getSupportFragmentManager(), "itemSearchDlg");
			break;
		}
	}

	
	private void loadData(){
		
		// The parameter string is just the item code, with no other fields and no separator.
		String params = String.format("%s",
				strItemCode
				);

		Log.i("params :", params);

		HttpStruct param = new HttpStruct(
				"/Ledger/NowStockSearch.jsp",
				new String[] { "up_string=" + params});
		
		MobizHttpRequest http = new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false);
		http.execute(new HttpStruct[] { param });
	}
	
	

	@Override
	public void afterTextChanged(Editable s) {
		// Writes back the comma-formatted value prepared in onTextChanged, replacing whatever was
		// typed.
		s.clear();
        s.append(tempString);
	}


	/**
	 * Holds the text before an edit, then the formatted text after it, between the three
	 * TextWatcher calls.
	 */
	String tempString = "";

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		tempString = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(!s.toString().equals(tempString))
		{
			tempString = MobizCommon.makeStringWithComma(s.toString().replace(",", ""),true);
		}
	}
	

	@Override
	public void onFinishMobizHttpRequest(boolean result,
			MobizHttpRequest.resultclass data,String tag) {
		Log.i("onFinishMobizHttpRequest", data.data);	
				
		if(result)
		{
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			// Rows are separated by ◈, and empty pieces are skipped below.
			String[] rows = data.data.split("◈");
			
			Log.i("CUST row count :", String.valueOf(rows.length));
			
			if(rows.length > 0)
			{
				for(int i=0;i<rows.length;i++)
				{
					if(!rows[i].equals(""))
					{
						HashMap<String, String> inputrow = new HashMap<String, String>();
						// Without a limit, split drops trailing empty fields, so a row whose last
						// field is empty yields fewer than four parts and the whole load stops
						// with a message, leaving the grid as it was; fields beyond four are
						// ignored.
						String[] row = rows[i].split("●");
						if(row.length < DBcolumns.length){
							MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						
						for(int k=0;k<DBcolumns.length;k++)
						{
							inputrow.put(DBcolumns[k], row[k]);
						}
						listdata.add(inputrow);
					}
				}
			}

			// The grid is replaced even when nothing was parsed, so an empty reply clears it.
			grid.setData(listdata);
		}else{
			// On failure the reply text is shown as the message.
			MobizCommon.showMessage(getActivity(), data.data);
		}
		
	}

	@Override
	public void onFinishItemSeachDialog(HashMap<String, String> row) {
		// The code stored here is what the next loadData call sends.
		strItemCode = row.get("ITEMSEQ");
		tbxItemName.setText(row.get("ITEMNAME"));
	}
}
