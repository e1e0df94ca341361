/*
 * Lists a salesperson's unsent collection entries from the local COLLECTMASTER table, sends each
 * new entry to a cash, card or bill entry screen, and uploads all listed rows to the server.
 * onCreate reads the customer arguments and picks visit mode. onCreateView wires the widgets,
 * fills the kind combo from CODE and calls loadData; the delete, send and kind-selection handlers
 * then reload the list or leave the screen. dataSend builds one delimited string for
 * MobizHttpRequest, and onFinishMobizHttpRequest handles the reply by marking accepted rows as
 * uploaded. The backPress flag, shared by the back handler and the success dialog, decides whether
 * the host may leave.
 */
package net.milavio.android.medipharm.collect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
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
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

/**
 * Implements the callbacks of the customer search dialog, the host activity's back handling and
 * the HTTP request; its own tag is passed to the dialog and to the request when they are created.
 */
public class CollectRecepitFragment extends Fragment implements CustSeachDialog.CustSeachDialogLitener, ItemDetailActivity.ItemDetailListner, MobizHttpRequest.MobizHttpRequestLisener {
    public static final String ARG_CUST_CODE = "cust_code";
    public static final String ARG_CUST_NAME = "cust_name";
    public static final String VIEW_TAG = "CollectRecepitFragment";
    Dialog dialog;
    Context mContext;
    private 	SharedPreferences mPrefs; 
    private 	String PK = "";
    private 	String strCustSeq = "";
    private 	String strCustName = "";
    private 	String strCustBizNo = "";
    /**
     * "1" when opened with a customer from the customer list and "0" otherwise; it decides whether
     * the customer field is editable and is passed to every entry screen.
     */
    private 	String strIsVisit = "";
    EditText tbxDate = null;
    EditText tbxCustName = null;
    Button btnSend = null;
    Button btnDelete = null;
    comboBox cbxKind = null;
    
    private 	MobizDbAdapter dbadapter = null;
    
    private 	GridView grid = null;
    private 	ArrayList<GridView.column> columns = null;
    private 	String[] ColViewName =  {"CUSTNAME","COLTYPE","COLAMT"};
    /**
     * Becomes true once leaving is allowed, either because no unsent rows remain or because an
     * upload finished; nothing sets it back to false.
     */
    private 	boolean backPress = false;
    /**
     *  CollectRecepitFragment 는 수금리스트를 담당하는 클래스
     *  Layout 항목은 거래처명, 수금구분, 수금액을 가진다.
     *  수금대상 거래처는 거래처 리스트에서 넘어오거나 다이얼로그로 선택할수 있게 한다.
     *  수금구분 콤보박스를 선택시 각수금구분마다 다른 화면으로 된다.
     *    - 등록시 거래처와 수금구분이 설정되어있지 않는경우 선택할수 없도록 한다.
     *    
     */
    
    public CollectRecepitFragment() {
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments 에 있는 값을 로컬변수로 저장한다.
        if (getArguments().containsKey(ARG_CUST_CODE)) {
            strCustSeq = getArguments().getString(ARG_CUST_CODE);
        }
        
        if (getArguments().containsKey(ARG_CUST_NAME)) {
        	strCustName = getArguments().getString(ARG_CUST_NAME);
        }
        // Both values empty means the screen was opened without a customer, so the customer is
        // picked later through the search dialog and the non-visit title is shown.
        if(strCustSeq.equals("") && strCustName.equals("")){
        	strIsVisit = "0";
        	getActivity().getActionBar().setTitle(R.string.title_non_collect_receipt);
        } else {
        	strIsVisit = "1";
        	getActivity().getActionBar().setTitle(R.string.title_collect_receipt);
        }
        // 리스트 그리드를 세팅한다
        mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
        dbadapter = new MobizDbAdapter(getActivity());
        
        // Column keys must match the keys of the row maps loadData builds from cursor column
        // names, or the grid cells stay empty.
        columns = new ArrayList<GridView.column>();
        columns.add(new GridView.column("CUSTNAME", "거래처명" ,120,Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("COLTYPE", "수금구분" ,100,Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("COLAMT", "수금액" ,100,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        
    }
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_collect_receipt, container, false);
        ((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;
        // Tag 값을 이용해서 어떤 Activity를 수행해야할지 구분한다.
        // Activity 가 겹쳐있기 때문에 어떤 View가 있는지 알기위해서.
        tbxDate = (EditText) rootView.findViewById(R.id.tbx_date);
        tbxCustName = (EditText) rootView.findViewById(R.id.tbx_cust_name);
        btnSend = (Button) rootView.findViewById(R.id.btn_send);
        btnDelete = (Button) rootView.findViewById(R.id.btn_delete);
        
        cbxKind = (comboBox) rootView.findViewById(R.id.cbx_kind);
        
        // 오늘 날짜를 세팅한다.
        tbxDate.setText(MobizCommon.getToday());
        
        // 수금구분을 선택했을때 해당 EditPopup 을 화면에 보여준다.
        // 거래처와 수금구분이 선택되어있지 않는 경우 선택할수 없도록 하기
        cbxKind.setOnItemSelectedListener(new comboBox.OnItemSelectedListener()
        {
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        	  // The blank first combo entry has the value "", so the blank entry and a reset in
        	  // dataInsert open no entry screen.
        	  if(!cbxKind.getSelectedValue().equals("")){
              	dataInsert();
        	  }
          }
        });
        
        // Registered after the date is set to today, so that first setText does not trigger a
        // reload; loadData is instead called once at the end of this method.
        tbxDate.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                
            }
            
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                
            }
            
            public void afterTextChanged(Editable s) {
            	loadData();
            }
        });

        // 수금내역 삭제
        btnDelete.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	dataDelete();
            }
        });

        // 수금내역 전송
        btnSend.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	dataSend();
            }
        });
        
        grid = (GridView) rootView.findViewById(R.id.grid_view);
        grid.setColumns(columns);
        
        Log.i("onCreateView","11");
        // 수금대상거래처셋팅 거래처리스트에서 진입했을때와 나머지진입했을경우
        if(strIsVisit.equals("0")){
        	// Non-visit mode: tapping the customer field opens the search dialog, and the chosen
        	// customer comes back through onFinishCustSearchDialog.
        	tbxCustName.setEnabled(true);
        	
            tbxCustName.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {

                	FragmentManager fm = getActivity().getSupportFragmentManager();
            		CustSeachDialog dialog = new CustSeachDialog(true,mPrefs.getString("EmpSeq", ""),getTag());
            		dialog.show(fm, "CustSeachDialog");
                }
            });
            
        	PK = MobizCommon.getPK() + mPrefs.getString("EmpSeq","");
        } else {
        	tbxCustName.setEnabled(false);
        	tbxCustName.setText(strCustName);
        	// 수금대상 거래처의 사업자번호를 가져온다.
        	try{
        		// Visit mode: the business number is read once here and handed to whichever entry
        		// screen dataInsert opens; a query failure closes the screen through the
        		// activity's back handling.
        		dbadapter.open();
        		strCustBizNo = dbadapter.selectOneStrColumn("BIZNO", "CUST", "CUSTSEQ = "+DatabaseUtils.sqlEscapeString(strCustSeq));
        		dbadapter.close();
        	} catch (SQLException e) {
        		Log.e("SQL excrption CustBizNo :", e.getMessage());
                getActivity().onBackPressed();
        	}
        }
        
        // 수금구분 콤보박스에 코드정보를 표시해준다.
        Log.i("onCreateView","12");
        try{
        	
            Log.i("onCreateView","13");
            dbadapter.open();
            
            String[] strCols = {"MINERSEQ","MINERNAME"};
            // Collection kinds are the CODE rows of major code 8017 with sub kind M, C or B;
            // dataInsert opens the cash screen for 8017001, the card screen for 8017002 and the
            // bill screen for any other value.
            String strWhere = "MAJORSEQ ='8017' AND SUBKIND IN ('M','C','B') ";
            Cursor cursor = dbadapter.selectData("CODE", strCols, strWhere,"");
            // A blank row goes first, so the combo starts with nothing chosen and the selection
            // listener stays idle until the user picks a kind.
            HashMap<String,String> listRow = new HashMap<String,String>();
            listRow.put("MINERSEQ", "");
			listRow.put("MINERNAME", "");
			 
            ArrayList<HashMap<String,String>> kindData = new ArrayList<HashMap<String,String>>();
            kindData.add(listRow);
            
    		// The do-while reads the current row before testing moveToNext, so it relies on the
    		// query returning at least one code row.
    		cursor.moveToFirst();
    		do{
    			listRow = new HashMap<String,String>();
        		for(int j = 0;j < cursor.getColumnCount() ;j++){
        			listRow.put(cursor.getColumnName(j), cursor.getString(j));
        		}
        		kindData.add(listRow);
    		}while(cursor.moveToNext());
    		
    		cbxKind.setComboBox("MINERSEQ", "MINERNAME", kindData);
        
            dbadapter.close();
            
            
            Log.i("onCreateView","14");
        } catch (SQLException e) {
            Log.e("SQL Exception Kind Code :", e.getMessage());
        }
        Log.i("onCreateView","15");
        
        loadData();
        return rootView;

	}

	// 데이터를 로드한다. 데이터를 로컬db에서 가져온다. 
    private void loadData() {
        
        
        ArrayList<HashMap<String,String>> listdata = new ArrayList<HashMap<String,String>>();
        try{
        	dbadapter.open();
        
	        String[] strCols = {"*"};
	        
	        String strTable = "COLLECTMASTER";
	        // A prefix match on the customer: with no customer chosen, strCustSeq is empty and the
	        // pattern is '%', which lists every customer's unsent (ISUP='N') rows for the
	        // logged-in employee. With customer 1001 the pattern is '1001%', which also matches
	        // 10015.
	        String strWhere =  "CUSTSEQ LIKE "+DatabaseUtils.sqlEscapeString(strCustSeq+"%")+" AND EMPSEQ ="+DatabaseUtils.sqlEscapeString(mPrefs.getString("EmpSeq", "")) + " AND ISUP='N'";
	        Log.i("Where :", strWhere);
	        Cursor cursor = dbadapter.selectData(strTable, strCols, strWhere,"");
	        
			cursor.moveToFirst();
			do{
				// Each row becomes a map from column name to string value, the same keys that the
				// grid columns, dataDelete and dataSend read.
				HashMap<String,String> listRow = new HashMap<String,String>();
	    		for(int j = 0;j < cursor.getColumnCount() ;j++){
	    			listRow.put(cursor.getColumnName(j), cursor.getString(j));
	    			Log.i("입력데이터 :",cursor.getColumnName(j) + " / " + cursor.getString(j));
	    		}
	    		listdata.add(listRow);
			}while(cursor.moveToNext());
			dbadapter.close();
    	} catch (SQLException e) {
            Log.e("SQL Exception : ", e.getMessage());
        } catch (Exception e) {
        	Log.e("Exceptin : ", e.getMessage());
        } 
        
        grid.setData(listdata);
        
        // Send is enabled only while at least one unsent row is listed.
        if(grid.getCount() > 0 ){
    		btnSend.setEnabled(true);
    	} else {
    		btnSend.setEnabled(false);
    	}
    }
    
    // 수금구분에 맞는 데이터를 입력할수있는 화면으로 이동시켜준다. 
    private void dataInsert(){
    	// Entering a row needs a customer, so a blank name blocks every kind.
    	if(tbxCustName.getText().toString().equals("")){
    		MobizCommon.showMessage(getActivity(), "수금대상 거래처를 선택 하세요.");
    	} else {
    		// Each entry screen receives the date, customer, kind value and name, business number
    		// and visit flag. It replaces this fragment in item_detail_container and goes on the
    		// back stack, so coming back rebuilds this view and reloads the list.
    		if(cbxKind.getSelectedValue().equals("8017001")){
    			// 현금
    	        CollectCashFragment newfragmentCash = new CollectCashFragment(tbxDate.getText().toString(),strCustSeq,tbxCustName.getText().toString(),
    	        		cbxKind.getSelectedValue(), cbxKind.getSelectedName(),strCustBizNo,strIsVisit);
    	        getActivity().getSupportFragmentManager()
    	        		.beginTransaction()
    	        		.replace(R.id.item_detail_container, newfragmentCash, "CollectCashFragment")
    	        		.addToBackStack(null)
    	        		.commit();
    			
    		} else if( cbxKind.getSelectedValue().equals("8017002")){
    			// 신용카드
    			CollectCardFragment newfragmentCard = new CollectCardFragment(tbxDate.getText().toString(),strCustSeq,tbxCustName.getText().toString(),
    					cbxKind.getSelectedValue(), cbxKind.getSelectedName(),strCustBizNo,strIsVisit);
    	        getActivity().getSupportFragmentManager()
    	        		.beginTransaction()
    	        		.replace(R.id.item_detail_container, newfragmentCard, "CollectCardFragment")
    	        		.addToBackStack(null)
    	        		.commit();
    		} else {
    			// 어음
    			CollectBillFragment newfragmentBill = new CollectBillFragment(tbxDate.getText().toString(),strCustSeq,tbxCustName.getText().toString(),
    					cbxKind.getSelectedValue(), cbxKind.getSelectedName(),strCustBizNo,strIsVisit);
    	        getActivity().getSupportFragmentManager()
    	        		.beginTransaction()
    	        		.replace(R.id.item_detail_container, newfragmentBill, "CollectCashFragment")
    	        		.addToBackStack(null)
    	        		.commit();
    		}
    		// Clears the kind so the same kind can be chosen again for the next entry.
    		cbxKind.setSelectedValue("");
    	}
    	
    }

    // 수금내역 삭제하기.... 
    private void dataDelete(){
    	// Nothing happens when no row is selected.
    	if(grid.getSelectedPosition() >= 0){
    		HashMap<String,String> target = grid.getSelectedItem();
    		// A non-empty approval number marks an approved card payment, and such rows are
    		// refused here.
    		if(!target.get("APPLNO").equals("")){
    			MobizCommon.showMessage(getActivity(), "결제완료 된 데이터는 삭제하실 수 없습니다.");
    		} else {
    			try{
        			dbadapter.open();
    	            // Deletes by the row's PK, then reloads so the grid and the send button
    	            // reflect the change.
    	            String strWhere = "PK="+DatabaseUtils.sqlEscapeString(String.valueOf(target.get("PK")))+" ";
                    dbadapter.deleteData("COLLECTMASTER", strWhere);
        			dbadapter.close();
        			loadData();
    	        } catch (SQLException e) {
                    Log.e("delete sql : ", e.getMessage());
                }
    		}
    	}
    }

    // 수금내역 전송
    private void dataSend(){
    	if(grid.getCount() > 0  ){
    		// 미승인 신용카드 내역이 있으면 전송하지 않는다.
    		int count = 0;
    		// Counts rows shown as credit card (COLTYPE 신용카드) that still have an empty approval
    		// number; a single such row blocks the whole upload.
    		for(int i =0 ;i< grid.getCount() ; i++){
    			if((grid.getItem(i).get("COLTYPE")).equals("신용카드")){
    				if( (grid.getItem(i).get("APPLNO")).equals("")){
    					count++;
    				}
    			}
    		}
    		if(count >0){
    			MobizCommon.showMessage(getActivity(), 
    					"[결제확인]\n신용카드 미승인 내역 존재\n해당 내역 결제/삭제 후 전송해주세요.");
    		} else {
        		try{
        			// 각 행은 ● 로 구분된 항목으로 만들고 ◈ 로 끝낸다.
        			String msString = "ms_string=";
        			// Example: two rows give "ms_string=" followed by two groups of 20 ●-separated
        			// fields, each closed by ◈. An amount of 1,000 is sent as 1000. The field
        			// order here is the order in which the server receives the values.
        			for(int i = 0 ; i < grid.getCount() ; i++){
        				msString += String.format("%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s◈", 
        						grid.getItem(i).get("PK")			//	01. PK 
        						, "A"		//	02. MODE	수금등록에서 들어오는 모든 내역은 Add로 동작한다.
        						, grid.getItem(i).get("EMPSEQ")		//	03. EMP	
        						, grid.getItem(i).get("COLDATE")	//	04. DATE
        						, grid.getItem(i).get("CUSTSEQ")	//	05. 거래처코드
        						, grid.getItem(i).get("COLDIV")		//	06. 수금구분
        						, (grid.getItem(i).get("COLAMT")).replace(",", "")		//	07. 금액 -->  1,000 이럼식으로 넘어오기 때문에 (,) 제거 해줌
        						, grid.getItem(i).get("ADMINNO")	//	08. 어음번호
        						, grid.getItem(i).get("ISSUEDATE")	//	09. 발행일 
        						, grid.getItem(i).get("DUEDATE")	//	10. 만기일
        						, grid.getItem(i).get("ISSUEMAN")	//	11. 발행인 
        						, ""	//	12. 미결제코드 전표번호 수금단계에서 없는 항목임
        						, grid.getItem(i).get("CARDDIV")	//	13. 카드 _ 카드구분 (신용카드, 현금영수증) 
        						, grid.getItem(i).get("APPLNO")		// 	14. 카드 _ 승인번호
        						, grid.getItem(i).get("NOTICESEQ")	// 	15. 수금 _ 번호
        						, grid.getItem(i).get("NOTICESERL")	//	16. 수금 _ 연번
        						, grid.getItem(i).get("HALBU")		// 	17. 할부기간
        						, grid.getItem(i).get("BANKNO")		// 	18. 어음 _ 은행번호
        						, grid.getItem(i).get("BANKACCNO")	// 	19. 어음 _ 어음은행계좌번호
        						, grid.getItem(i).get("ISVISIT")	// 20. 방문여부
        				); 
        			}
        			Log.i("", msString);
    				HttpStruct param = new HttpStruct("/Collect/CollectRegistration.jsp", new String[]{msString});
    				// The result arrives later through onFinishMobizHttpRequest; no row is marked
    				// uploaded before then.
    				MobizHttpRequest req = new MobizHttpRequest(getActivity(), getTag(), "전송 중...",  "SEND",false);
    				req.execute(param);
        			
                } catch (Exception e) {
                	MobizCommon.showMessage(getActivity(), "전송이 실패 하였습니다");
                    Log.e("delete sql : ", e.getMessage());
                }
    		}
    	} else {
    		MobizCommon.showMessage(getActivity(), "전송할 데이터가 없습니다.");
    	}
    }
    
    /**
     * Locks the kind combo while any row is listed and unlocks it when the grid is empty.
     */
    private void comboState(){
    	if(grid.getCount() > 0){
    		cbxKind.setEnabled(false);
    	} else {
    		cbxKind.setEnabled(true);
    	}
    }
    
    
    @Override
    public void onFinishCustSearchDialog(HashMap<String, String> row) {
    	// Only the fields change; the list keeps its current rows until the next loadData.
    	strCustSeq = row.get("CUSTSEQ");
    	tbxCustName.setText(row.get("CUSTNAME"));
    	strCustBizNo = row.get("BIZNO");
    }
    
    // 백프레스 들어왔을때 리스트에 미전송 내용이 있으면 전송 여부를 묻는다
    @Override
	public boolean onFragmentBackPress() {
    	
		// With unsent rows, a back press asks whether to send them and returns false, so the host
		// stays. Yes starts dataSend; no only shows a reminder. With no rows, backPress becomes
		// true and leaving is allowed from then on.
		if(!backPress){
			if(grid.getCount() > 0){
				String alertTitle		= getResources().getString(R.string.app_name);
				String buttonMessage 	= "미전송 내역이 존재합니다. \n전송 처리 후 종료하시겠습니까?";
				String buttonYes 		= "예";       /*예*/
				String buttonNo 		= "아니오";       /*아니오*/
                
                new AlertDialog.Builder(getActivity())
                .setTitle(alertTitle)
                .setMessage(buttonMessage)
                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    	dataSend();
                    }
                })
                		.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    	MobizCommon.showMessage(getActivity(),
                				"미전송 내역에 대한 작업을 정상적으로 완료해주시기 바랍니다.");
                    }
                }).show();
			} else {
				backPress = true;
			}
		}
		return backPress;
	}


	@Override
	public void onFinishMobizHttpRequest(boolean success, MobizHttpRequest.resultclass data,
			String tag) {
		if(success){
			try{
				dbadapter.open();
				// The reply is ◈-separated records of ●-separated fields. A trailing ● is cut, and
				// the split limit of separator count plus one keeps empty inner fields. Example:
				// "100●P1◈200●P2●x◈" marks P1 as uploaded and puts P2 into failList, because
				// status 200 is treated here as a refused row.
				String[] strArray = data.data.split("◈");

                ArrayList<HashMap<Integer,String>> failList = new ArrayList<HashMap<Integer,String>>();
				
				for(int i = 0 ; i < strArray.length; i++){
					if(strArray[i].endsWith("●")){
						strArray[i] = strArray[i].substring(0,strArray[i].length()-1);
					}
					
					String[] strData = strArray[i].split("●",MobizCommon.getStringCount(strArray[i], '●')+1);
					if(strData[0].equals("200") ){
						HashMap<Integer,String> newrow = new HashMap<Integer,String>();
						for(int j = 0; j < strData.length; j++){
							newrow.put(j, strData[j]);
						}
						failList.add(newrow);
					}else{
						// strData[1] holds the row's PK; the ISUP='N' condition leaves rows that
						// are already uploaded untouched.
						dbadapter.updateData("COLLECTMASTER", new String[]{"ISUP"}, new String[]{"Y"}, "PK = "+DatabaseUtils.sqlEscapeString(strData[1])+" AND ISUP ='N'");
					}
				}
				dbadapter.close();

				// Rows the server refused stay unsent: the list shows them again and the screen stays.
				if (failList.size() > 0) {
					MobizCommon.showMessage(getActivity(), String.format("수금내역 %d건의 등록이 실패 하였습니다.\n다시 전송하여 주십시오.", failList.size()));
					loadData();
					return;
				}

				String alertTitle		= getResources().getString(R.string.app_name);
				String buttonMessage 	= "수금내역 등록이 완료되었습니다.";
				String buttonYes 		= "확인";       /*확인*/
                // The activity is taken now and used later by the click handler.
                Activity act = getActivity();
                
                new AlertDialog.Builder(getActivity())
                .setTitle(alertTitle)
                .setMessage(buttonMessage)
                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    	// Set before onBackPressed, so onFragmentBackPress lets the host leave
                    	// instead of asking again.
                    	backPress = true;
                    	act.onBackPressed();
                    }
                }).show();

				
			}catch (SQLException se){
				Log.e(getTag(),"SQL Exception " + se.getMessage());
			} catch(Exception e)
			{
				Log.e(getTag(),"Exception " + e.getMessage());
			}
		} else {
			
			// On failure, data.data carries the message to show; the local table is unchanged, so
			// the rows stay unsent.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

	/**
	 * Callback shape for a host that is told whether a receipt upload finished, together with the
	 * sender's tag.
	 */
	public interface CollectRecepitListener {
		void onCollectReceiptFinish(boolean success, String tag);
	}
}
