/*
 * Lists bank deposit notifications for a date range and hands one chosen deposit that has no
 * receipt yet to CollectBankReceipt. loadData sends the two dates to a server page.
 * onFinishMobizHttpRequest splits the reply into rows keyed by columnsName, keeps them in listData
 * and shows them in the grid. Because listData outlives the view, onCreateView restores the last
 * result when the view is recreated, for example after coming back from the receipt screen. Both
 * the send button and a grid double-click go through receiptBank.
 */
package net.milavio.android.medipharm.collect;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class CollectBank extends Fragment
		implements ItemDetailActivity.ItemDetailListner,
		View.OnClickListener,
		MobizHttpRequest.MobizHttpRequestLisener {
	//////////////////////////////////////////////////
	// common values
	public static String VIEW_TAG = "CollectBank";

	//////////////////////////////////////////////////
	// Shared Values
	private SharedPreferences mPrefs;

	//////////////////////////////////////////////////
	// member 
	EditText tbxDateFrom = null;
	EditText tbxDateTo = null;
	Button btnSearch = null;
	Button btnSend = null;
	Button btnClose = null;
	GridView gridView = null;
	/**
	 * The last loaded rows, kept in the fragment so a recreated view can show them again without a
	 * new request.
	 */
	ArrayList<HashMap<String, String>> listData = null;
	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * Field order of each reply row, twelve names in all. The grid columns use only the first
	 * eight keys, while the remaining sequence fields stay in the row map that is passed on to
	 * CollectBankReceipt.
	 */
	private String[] columnsName = {"NotifyDate","BankAccNo","Remark","Amt","NotifyTime",
			"DeptName","EmpName","ReceiptNo","NotifySeq","NotifySerl","BankSeq","BankAccSeq"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dbadapter = new MobizDbAdapter(getActivity());
		
 		//////////////////////////////////////////////
		// Connect Global Values
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);


		columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column("NotifyDate","입금일",100,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("BankAccNo","계좌번호",150,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("Remark","입금인",100,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("Amt","입금액",100,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("NotifyTime","입금시간",80,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("DeptName","영업소",80,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("EmpName","담당자",120,Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column("ReceiptNo","수금번호",110,Gravity.CENTER_VERTICAL | Gravity.LEFT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_collect_bank, container, false);

		// 액션바 타이틀 변경
		getActivity().getActionBar().setTitle("은행 입금 내역 조회");

		// 호출되는 태그 설정
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
	
		// 객체 연결

		tbxDateFrom = (EditText)rootView.findViewById(R.id.tbx_date_from);
		tbxDateTo = (EditText)rootView.findViewById(R.id.tbx_date_to);
		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());
		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);

		btnSearch = (Button)rootView.findViewById(R.id.btn_search);
		btnSend = (Button)rootView.findViewById(R.id.btn_send);
		btnClose = (Button)rootView.findViewById(R.id.btn_close);
		btnSearch.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		gridView = (GridView)rootView.findViewById(R.id.grid_view);
		gridView.setColumns(columns);
		gridView.addStyle(new GridView.RowColor("#110000ff", "ReceiptNo", "", false));
		// Refills the grid when the view is recreated. listData stays null until the first
		// successful load.
		if( listData != null )
		{
			gridView.setData(listData);
		}

		gridView.setDoubleClickListener(new GridView.GridVewDoubleClick() {
			@Override
			public void onDoubleClick() {
				receiptBank();
			}
		});
		
		return rootView;
	}

	@Override
	public boolean onFragmentBackPress() 
	{
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_search:
				loadData();
				break;
			case R.id.btn_close:
				getActivity().onBackPressed();
				break;
			case R.id.tbx_date_from:
			case R.id.tbx_date_to:
				Dialog dlg = MobizCommon.createDatePicker(view,view.getId());
				dlg.show();
				break;
			case R.id.btn_send:
				receiptBank();
				break;
		}
	}

	private void receiptBank()
	{
		// A negative selected position means no row has been chosen.
		if( gridView.getSelectedPosition() < 0)
		{
			MobizCommon.showMessage(getActivity(),"수금등록 대상 내역을 선택하여주십시오.");
		}
		else if(gridView.getSelectedItem().get("ReceiptNo").toString().length() > 0)
		{
			// A non-empty ReceiptNo marks a deposit that already has a receipt, so it is not
			// opened again.
			MobizCommon.showMessage(getActivity(), "이미 수금 된 내역입니다.\nERP에서 수금전표취소 후 재수금 가능합니다.");			
		}
		else
		{
			// The whole selected row map, with all twelve fields, goes to the receipt screen.
			// Replacing the container and adding the transaction to the back stack lets the back
			// action return here, where listData restores the list.
			CollectBankReceipt fragment = new CollectBankReceipt(gridView.getSelectedItem());

			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, fragment, "CollectBankReceipt")
					.addToBackStack(null).commit();
		}
	}
	
	private void loadData()
	{
		// The request string is the two dates joined by ●, for example "D1●D2".
		String tmp = String.format("%s●%s",
				tbxDateFrom.getText().toString(),
				tbxDateTo.getText().toString());
		HttpStruct param = new HttpStruct( "/Collect/ReceiptBankList.jsp", new String[]{"up_string=" + tmp} );
		new MobizHttpRequest( getActivity(), getTag(), "데이터 수신중...","" ,false).execute(param);
	}

	@Override
	public void onFinishMobizHttpRequest(boolean bRet, MobizHttpRequest.resultclass data, String tag) 
	{
		if( bRet )
		{
			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			// Rows are split on ◈ and fields on ●, and blank rows are skipped. Any row with fewer
			// than twelve fields aborts the load with a message, leaving listData and the grid as
			// they were.
			String [] rows = data.data.split("◈");
			if( rows.length>0)
			{
				for( int rowindex=0; rowindex < rows.length; rowindex++)
				{
					if( !rows[rowindex].equals("") )
					{
						HashMap inputrow = new HashMap<String, String>();
						String [] row= rows[rowindex].split("●");
						if(row.length <columnsName.length)
						{
							MobizCommon.showMessage( getActivity(), "데이터 로드에 실패 하였습니다.");
							return;
						}
						for(int k=0; k < columnsName.length; k++)
						{
							inputrow.put(columnsName[k], row[k]);
						}
						listdata.add(inputrow);						
					}
				}
			}
			// The result is stored before it is displayed, so a later view recreation reuses it.
			listData = listdata;
			gridView.setData(listdata);
		}
		else
		{
			// On failure, the reply text itself is shown as the message.
			MobizCommon.showMessage( getActivity(), data.data);
		}
	}
}
