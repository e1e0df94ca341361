/*
 * Lists orders awaiting approval for a chosen date and opens a detail screen for the selected one.
 * A search click calls loadData, which posts the date and the stored employee sequence to a server
 * page. The reply arrives in onFinishMobizHttpRequest, which splits it into row maps and hands
 * them to the grid. The send button builds a ReApproveOrderDtl from the selected row map's fields,
 * shows it in the detail container and pushes this screen on the back stack. After the first
 * search, each onResume repeats the query, so the list refreshes on return.
 */
package net.milavio.android.medipharm.order;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

public class ReApproveOrderMtl extends Fragment implements View.OnClickListener, ItemDetailActivity.ItemDetailListner, MobizHttpRequest.MobizHttpRequestLisener {
	public static String VIEW_TAG = "FragmentCustCollectStatusMst" ;
	
	private SharedPreferences mPrefs;
	private String strSelectDiv = "";
	GridView grid = null;
	
	ArrayList<GridView.column> columns = null;
	EditText tbxDate = null ;
	Button btnSearch= null ;
	Button btnSend  = null ;
	Button btnClose= null ;
	
	private boolean isDataLoad = false;
	private MobizDbAdapter dbadapter = null ;
	/**
	 * Order of the fields in each response row. The first three feed the visible grid columns. The
	 * other four are kept in each row map only so the send button can pass them to the detail
	 * screen.
	 */
	private String[] inputCols = new String[]{"시간", "거래처" , "유형" , "IFSEQ" ,"CUSTSEQ" , "UMORDERKIND", "ISVISIT"} ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(this.getTag(), "onCreate step1") ;
		this.dbadapter = new MobizDbAdapter(this.getActivity()) ;
		this.mPrefs = this.getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		Log.i(this.getTag(), "onCreate step2") ;
		
		this.columns = new ArrayList<GridView.column>() ;

		// Each column's key is an inputCols entry, so the grid looks up the same key that
		// onFinishMobizHttpRequest uses when it fills the row maps.
		this.columns.add(new GridView.column(this.inputCols[0], "시간", 80, Gravity.LEFT | Gravity.CENTER_VERTICAL)) ;
		this.columns.add(new GridView.column(this.inputCols[1], "거래처", 150, Gravity.LEFT | Gravity.CENTER_VERTICAL)) ;
		this.columns.add(new GridView.column(this.inputCols[2], "유형", 80, Gravity.LEFT | Gravity.CENTER_VERTICAL)) ;
	}
	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_re_approve_order_mst, container, false);
		this.getActivity().getActionBar().setTitle("미 승인 주문 조회");
		((ItemDetailActivity)this.getActivity()).WORK_VIEW_TAG = VIEW_TAG;

		Log.i(this.getTag(), "onCreateView step1") ;
	
       //날짜
       tbxDate =(EditText) view.findViewById(R.id.tbx_date) ;
       tbxDate.setText(MobizCommon.getToday()); //default 값을 오늘날짜로 표시
       tbxDate.setOnClickListener(this);

		Log.i(this.getTag(), "onCreateView step2") ;
		Log.i(this.getTag(), "onCreateView step4.1") ;
		btnSearch = ((Button)view.findViewById(R.id.btn_search));
	    btnSend = ((Button)view.findViewById(R.id.btn_send));	
	    btnClose = ((Button)view.findViewById(R.id.btn_close));	
	    btnSearch.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		Log.i(this.getTag(), "onCreateView step4.2") ;
		 grid = (GridView) view.findViewById(R.id.grid_view);
		   grid.setColumns(columns);

		Log.i(this.getTag(), "onCreateView step5") ;
		return view ;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Only loadData sets isDataLoad, so nothing is fetched on first display. Coming back from
		// the detail screen reruns the search with the current date text.
		if(this.isDataLoad) this.loadData() ;
	}
	@Override
	public boolean onFragmentBackPress() {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId() ){
			case R.id.btn_search :
				this.loadData() ;
				break;
			case R.id.btn_close :
				this.getActivity().onBackPressed();
				break ;
			case R.id.btn_send :
			
			 // A negative position means no row is selected, and the click then does nothing.
			 if(this.grid.getSelectedPosition() >= 0){
				HashMap<String,String> selItem = this.grid.getSelectedItem() ;
				  Fragment newFragment =  new ReApproveOrderDtl(selItem.get("CUSTSEQ"),selItem.get("거래처"),selItem.get("IFSEQ"), selItem.get("UMORDERKIND"), selItem.get("유형"),
						                                        selItem.get("ISVISIT")); 
				  FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
				  // Replace whatever is in the fragment_container view with this fragment,
				  // and add the transaction to the back stack so the user can navigate back
				                     
				  transaction.replace(R.id.item_detail_container, newFragment,"ReApproveOrderDtl");
				  // The back stack entry lets the back button pop the detail screen and bring this
				  // list back, which then refreshes in onResume.
				  transaction.addToBackStack(VIEW_TAG);
				
				  // Commit the transaction
				  transaction.commit();
			  }
			 
			 break ;
			 case R.id.tbx_date:
				Dialog dlg = MobizCommon.createDatePicker(v, v.getId()) ;
				dlg.show() ;	
				
				break ;
	
		}//end swich 
	}

	
	private void loadData() {
		
		this.isDataLoad = true ;
	
		// Builds date●EmpSeq● with a trailing separator. A missing EmpSeq preference becomes an
		// empty field, so a date D gives D●●.
		String params = String.format("%s●%s●", tbxDate.getText().toString() , this.mPrefs.getString("EmpSeq", "")) ;
		
		Log.i("params :", params) ;
		HttpStruct param = new HttpStruct("/Order/ReApproveOrderMst.jsp", new String[]{ 
															"up_string=" + params ,
														}) ;
		new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 수신중...", "" , false).execute(new HttpStruct[]{param}) ;
	
	}
	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data,
			String tag) {

		Log.i("onFinishMobizHttpRequest" , data.data);
		if(result){
			ArrayList<HashMap<String , String>> listdata  = new ArrayList<HashMap<String , String>>() ;
			
			// 행은 ◈, 열은 ● 로 구분
			String[] rows = data.data.split("◈") ;
			Log.i("CUST row count :", String.valueOf(rows.length));
			if(rows.length > 0){
				for(int i = 0 ; i < rows.length ; i ++){
					// An empty reply splits into a single empty string, which is skipped here, so
					// the grid is given an empty list.
					if(!rows[i].equals("")){
						
						HashMap<String, String> inputrow = new HashMap<String ,String>() ;
						String[] row = rows[i].split("●") ;
						// String.split drops trailing empty fields, so a row whose last columns
						// are blank comes back shorter and fails this check. The method then
						// returns before setData, leaving the grid's previous rows in place.
						// Fields beyond the seventh are ignored.
						if(row.length < this.inputCols.length){
							MobizCommon.showMessage(this.getActivity(), "데이터 로드에 실패 하였습니다.") ;
							return ;
						}
						
						for(int k = 0 ; k < inputCols.length;k++){
							Log.i(this.getTag(),"inputcol " + this.inputCols[k] + ":" + row[k]) ;
								inputrow.put(this.inputCols[k], row[k]);
						}//end for k
						
						listdata.add(inputrow) ;
					}//end if row[i]
				}//end for i
			}
			this.grid.setData(listdata);
		}else 
			MobizCommon.showMessage(this.getActivity(), data.data) ;
			
	}
}
