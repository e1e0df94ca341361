/*
 * Runs the card-collection screen: the user enters or swipes a card, saves each collection as a
 * row in the local COLLECTMASTER table, signs and prints a receipt for it, then uploads the unsent
 * rows to the server. A single static BxlService connection serves both the card reader and the
 * receipt printer. connectReader opens that connection and printOpendWork then starts the polling
 * thread (run), which fills the form from each swipe. The same connection prints the receipt for
 * the row returned by the signature dialog. loadData refreshes the grid after every insert,
 * delete, signature and upload response. ReaderConn, mBxlService, m_CardFullData and printTarget
 * are shared between the UI thread, the AsyncTasks and the polling thread.
 */
package net.milavio.android.medipharm.collect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bixolon.android.library.BxlService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.OnSingleClickListener;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.collect.SignPopDialog.SignPopDialogListener;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.CustSeachDialog.CustSeachDialogLitener;
import net.milavio.common.GridView;
import net.milavio.common.GridView.RowColor;
import net.milavio.common.GridView.column;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.MobizHttpRequest.MobizHttpRequestLisener;
import net.milavio.common.MobizHttpRequest.resultclass;
import net.milavio.common.comboBox;

/**
 * 카드 수금 프래그먼트
 *
 */
@SuppressLint("ValidFragment")
public class CollectCardFragment extends Fragment implements  ItemDetailActivity.ItemDetailListner, OnClickListener, Runnable, SignPopDialogListener, CustSeachDialogLitener ,MobizHttpRequestLisener{

	/**
	 * Besides the connection state, this flag is the loop condition of run(), so setting it false
	 * is what stops the polling thread; connectReader also skips reconnecting while it is true.
	 */
	private boolean ReaderConn = false;       //리더기 연결 여부
	public static final String VIEW_TAG = "CollectCardFragment";        //태그값
	private Thread cardinputthread = null;  //카드정보 읽기 스레드
	private static final int Samsung_GalaxyA = 0;
	private static final int Samsung_GalaxyS = 1;
	private static final int HTC_Desire = 2;
	private int DeviceMoldel = Samsung_GalaxyS;     //단말기 모델
	Context selfContext = null;         //Context
	/**
	 * Holds the last text the amount watcher wrote, so that watcher can tell its own setText call
	 * apart from user typing.
	 */
	private String strColAmt = "";      //수금액
	/**
	 * Holds the last formatted card number, used the same way as strColAmt to stop the card-number
	 * watcher reacting to its own setText.
	 */
	private String strCardNo = "";      //카드번호
 	
	//컨트롤 및 변수 
	EditText tbxDate = null;
	EditText tbxCustName = null;
	EditText tbxCardNo = null;
	EditText tbxExpDate = null;
	EditText tbxColAmt = null;
	comboBox cbxHalbu = null;
	comboBox cbxKind = null;
	EditText tbxApplNo = null;
	RadioGroup rgReaderONOFF = null;
	protected RadioButton rbReaderY = null;
	protected RadioButton rbReaderN = null;
	Button btnInsert = null;
	Button btnPayment = null;
	Button btnDelete = null;
	Button btnClose = null;
	Button btnSend = null;
	private String m_CustCode = "";			//거래처 코드
	private String m_CustName = "";			//거래처명
	private String m_ColDiv = "";			//수금구분
	private String m_ColDivName = "";		//수금 구분명
	private String m_CustBizNo = "";		//사업자 번호
	private String m_VisitDiv = "";			//방문유무
	private String m_Date = "";				//조회일자
	/**
	 * Written by the polling thread on each swipe and read by dataInsert, which accepts it only
	 * when it is exactly 37 characters long.
	 */
	private String m_CardFullData = "";		//카드정보(Track2 Data)
	
	private SharedPreferences mPrefs;   	//설정값
	
	MobizDbAdapter dbadapter = null;		//로컬DB 
	private GridView grid = null;				//리스트 컨트롤
	private ArrayList<HashMap<String,String>> listData = null;			//리스트 데이터 원본
	private ArrayList<column> columns = null;                   //컬럼값 보관
	private String[] DBcolumns = new String[] {"ADMINNO","CARDCROPNAME","HALBUNAME","COLAMT","APPLNO"};   //DB 컬럼
    private static final int[] PRODUCT_IDS = new int[] {0x000a, 0x0012, 0x0016, 0x001f, 0x001D, 0x0023, 0x0024, 0x0028, 0x0021, 0x0029};
    //블루투스 프린터 및 카드리더기 서비스
	private static BxlService mBxlService = null;

    /**
     * Created with the fragment on the main thread, so runnables posted from the polling thread
     * touch the views on the UI thread.
     */
    final Handler handler = new Handler();
	private PowerManager pm;
	/**
	 * Full wake lock taken in onCreate and released in onDestroy, so the screen stays on while
	 * this fragment exists.
	 */
	private WakeLock wl;
	
	/**
	 * 생성자
	 */
	public CollectCardFragment(){
	}

	/**
	 * 클래스 초기화 
	 * @param date 조회일자
	 * @param custCode 거래처 코드 (custInfo에서 체크인해서 넘어올때)
	 * @param custName 거래처 명 (custInfo에서 체크인해서 넘어올때)
	 * @param colDiv 수금 구분코드 (custInfo에서 체크인해서 넘어올때)
	 * @param colName 수금 구분 명 (custInfo에서 체크인해서 넘어올때)
	 * @param custBizNo 사업자 번호 (custInfo에서 체크인해서 넘어올때)
	 * @param visitDiv 방문유무 (custInfo에서 체크인해서 넘어올때)
	 */
	public CollectCardFragment(String date,String custCode,String custName,String colDiv , String colName , String custBizNo, String visitDiv){
		// These fields are overwritten again by onCreate only when m_Date is still empty, which is
		// the case for an instance built through the no-argument constructor.
		m_CustCode = custCode;				//거래처 코드 설정
		m_CustName = custName;				//거래처명 설정
		this.m_ColDiv = colDiv;				//수금구분 코드 설정 
		this.m_ColDivName = colName;		//수금구분명 설정
		this.m_CustBizNo = custBizNo;		//사업자번호 설정
		this.m_VisitDiv = visitDiv;			//방문유무 설정
		this.m_Date = date;					//조회일자 설정
		// Kept in the arguments too, so a fragment the framework makes again shows the same entry.
		Bundle args = new Bundle();
		// The business number is not part of this array, so an instance restored from arguments
		// starts with m_CustBizNo empty.
		args.putStringArray("entry", new String[] { date, custCode, custName, colDiv, colName, visitDiv });
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-empty m_Date means the parameterised constructor already filled the fields, so the
		// arguments are read only for an instance the framework made again.
		if (m_Date.equals("") && getArguments() != null) {
			String[] entry = getArguments().getStringArray("entry");
			m_Date = entry[0]; m_CustCode = entry[1]; m_CustName = entry[2];
			m_ColDiv = entry[3]; m_ColDivName = entry[4]; m_VisitDiv = entry[5];
		}
		selfContext = getActivity();
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		dbadapter = new MobizDbAdapter(getActivity());
        
        pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
        wl.acquire();  // --- screen never turns off ---        
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

    	// The thread is created here but not started; printOpendWork sees that it is not alive and
    	// replaces it with a fresh Thread, because a Java Thread cannot be started twice.
    	cardinputthread = new Thread(this);
    	
		// Column keys must match COLLECTMASTER column names, since each grid row is the map
		// loadData builds from the cursor's column names.
		columns = new ArrayList<column>();
		columns.add(new column( "CUSTNAME","거래처",150,Gravity.CENTER_VERTICAL | Gravity.LEFT ));
        columns.add(new column( "ADMINNO","카드번호",150, Gravity.CENTER_VERTICAL | Gravity.LEFT ));
        columns.add(new column( "HALBUNAME","할부",100,Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new column( "COLAMT","수금액",100,Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new column( "APPLNO","승인번호",100,Gravity.CENTER_VERTICAL | Gravity.LEFT));
 		listData = new ArrayList<HashMap<String,String>>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_collect_card, container, false);
		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		getActivity().getActionBar().setTitle("카드 결제");
		
		tbxDate = (EditText)rootView.findViewById(R.id.tbx_date);
		tbxCustName = (EditText)rootView.findViewById(R.id.tbx_cust_name);
		tbxCardNo = (EditText)rootView.findViewById(R.id.tbx_card_no);
		tbxExpDate = (EditText)rootView.findViewById(R.id.tbx_exp_date);
		tbxColAmt = (EditText)rootView.findViewById(R.id.tbx_col_amt);
		cbxHalbu = (comboBox)rootView.findViewById(R.id.cbx_halbu);
		tbxApplNo = (EditText)rootView.findViewById(R.id.tbx_appl_no);
		rgReaderONOFF = (RadioGroup)rootView.findViewById(R.id.rg_reader_on_off);
		rbReaderY = (RadioButton)rootView.findViewById(R.id.rb_reader_y);
		rbReaderN = (RadioButton)rootView.findViewById(R.id.rb_reader_n);
		cbxKind = (comboBox)rootView.findViewById(R.id.cbx_kind);
		
		// One variable is reused for these four buttons because onClick dispatches on the view id
		// and the fields are not needed afterwards.
		Button btn = (Button)rootView.findViewById(R.id.btn_insert);
		btn.setOnClickListener(this);
		btn =  (Button)rootView.findViewById(R.id.btn_payment);
		btn.setOnClickListener(this);
		btn =  (Button)rootView.findViewById(R.id.btn_delete);
		btn.setOnClickListener(this);
		btn =  (Button)rootView.findViewById(R.id.btn_close);
		btn.setOnClickListener(this);
		btnSend = (Button)rootView.findViewById(R.id.btn_send);
		// The send button uses OnSingleClickListener rather than onClick, so fast repeated taps
		// are kept from starting more than one upload.
		btnSend.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				dataSend();
			}
		});
		
		tbxDate.setText(MobizCommon.getToday());
		tbxDate.setOnClickListener(this);
		tbxCustName.setText(m_CustName);
		tbxCustName.setOnClickListener(this);
		
		rbReaderY.setOnClickListener(this);
		rbReaderN.setOnClickListener(this);

		tbxColAmt.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}

			/**
			 * 수금액 천단위 별 콤마표시
			 */
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// setText below calls this method again; the new text then equals strColAmt, so
				// that second call does nothing and the recursion stops. Example: typing 12000
				// gives the comma-grouped form, which is stored in strColAmt before it is written
				// back.
				if( !s.toString().equals(strColAmt) ){
					strColAmt = MobizCommon.makeStringWithComma(s.toString().replace(",", ""),true);
					tbxColAmt.setText(strColAmt);
					
					Editable e = tbxColAmt.getText(); 
					Selection.setSelection(e, tbxColAmt.length()); //커서 위치 표시
				}
			}
		});
		
		tbxCardNo.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Hyphens are stripped and put back by digit count. Example traces: 6 digits give
				// 1234-56, 15 digits give 1234-567890-12345 (17 characters), and 16 digits give
				// 1234-5678-9012-3456 (19 characters); digits past the sixteenth are dropped.
				if( !s.toString().equals(strCardNo) ){
					strCardNo = "";
					String temp = s.toString().replace("-", "");
					
					if( temp.length() < 4 ){ 
						strCardNo = temp;
					}else if( temp.length() <10 ){
						strCardNo = temp.substring(0,4) + "-" + temp.substring(4);
					}else if( temp.length() < 16 ){
						strCardNo = temp.substring(0,4) + "-" + temp.substring(4,10) + "-" + temp.substring(10);
					}else{
						strCardNo = temp.substring(0,4) + "-" + temp.substring(4,8) + "-" + temp.substring(8,12) + "-" + temp.substring(12,16);
					}
					
					tbxCardNo.setText(strCardNo);
					tbxCardNo.setSelection(strCardNo.length());
				}
			}});
		
		//종류 콤보박스 
		try {
	        // ArrayList에 담기 
	        ArrayList<HashMap<String, String>> KindData = new ArrayList<HashMap<String,String>>();
	        HashMap<String,String> newrow = new HashMap<String,String>();	         
	        newrow.put("MINERSEQ","0");
	        newrow.put("MINERNAME","정상");
	        KindData.add(newrow);	        
	        HashMap<String,String> newrow1 = new HashMap<String,String>();	         
	        newrow1.put("MINERSEQ","1");
	        newrow1.put("MINERNAME","기타");
	        KindData.add(newrow1);
	        
	        // 콤보박스에 데이터 세팅 
	        cbxKind.setComboBox("MINERSEQ", "MINERNAME", KindData);
	        // Changing the kind always drops the chosen customer. Kind 0 (normal) keeps the
	        // customer field editable and dataInsert then requires a customer; kind 1 disables the
	        // field and skips that check.
	        cbxKind.setOnItemSelectedListener(new comboBox.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,	int position, long id) {
					tbxCustName.setText("");
					m_CustCode = "";
					m_CustName = "";
					m_CustBizNo = "";
					
					if( cbxKind.getSelectedValue().equals("0") ){
						tbxCustName.setEnabled(true);
					}else{
						tbxCustName.setEnabled(false);
					}
				}
	        });

	        //할부 콤보박스 
	        ArrayList<HashMap<String, String>> halbuData = new ArrayList<HashMap<String,String>>();
	        // 일시불 추가
	        newrow = new HashMap<String,String>();	         
	        // The lump-sum code is "00", which Integer.parseInt reads as 0, so the installment
	        // checks in dataInsert and cardBillPrint treat it as no installment.
	        newrow.put("MINERSEQ","00");
	        newrow.put("MINERNAME","일시불");
	        halbuData.add(newrow);	        
	        // 1-24개월 할부
	        for(int i=1;i<=24;i++){
		        // Adds codes 1 to 24, each shown as its own number of months, after the lump-sum
		        // row.
		        newrow = new HashMap<String,String>();	         
		        newrow.put("MINERSEQ",String.valueOf(i));
		        newrow.put("MINERNAME",String.valueOf(i));
		        halbuData.add(newrow);	        
	        }
	        
	        // 콤보박스에 데이터 세팅 
	        cbxHalbu.setComboBox("MINERSEQ", "MINERNAME", halbuData);

	        Log.i("onCreateView","14");
		} catch (SQLException se) {
			Log.e("SQL Exception Kind Code :", se.getMessage());
		}

		Log.i("onCreateView","15");
        grid = (GridView)rootView.findViewById(R.id.grid_view);
        grid.setColumns(columns);
		// Rows are tinted by their ISPAYMENT value through GridView's RowColor styles.
		grid.addStyle(new RowColor("#110000ff","ISPAYMENT", "Y", true));   
		grid.addStyle(new RowColor("#11ff0000","ISPAYMENT", "N", true));    
        
        // initData runs after the customer name was placed in the form, so the form and the
        // customer fields start empty here.
        initData();
		loadData();
		
		return rootView;
	}
	
	/**
	 * 데이터 초기화( 입력폼 clear)
	 */
	private void initData(){
		// Clearing m_CardFullData forces a new swipe before the next reader-mode insert passes the
		// 37-character check.
		tbxCardNo.setText("");
		tbxCardNo.setEnabled(true);
		tbxExpDate.setText("");
		tbxExpDate.setEnabled(true);
		tbxCustName.setText("");	
		tbxColAmt.setText("");
		cbxHalbu.setSelection(0);
		m_CardFullData = "";                //카드정보 초기화
		m_CustCode = "";                    //거래처코드 초기화
		m_CustName = "";                    //거래처명 초기화
		m_CustBizNo = "";                   //거래처 사업자번호 초기화
	}
	
    /**
     * Lists this employee's rows not yet uploaded (ISUP='N') whose ISPAYMENT is not 'N', copying
     * every column into a map keyed by column name; dataSend, dataPayment and dataDelete read PK,
     * APPLNO and the other fields from these maps.
     */
    private void loadData(){
		listData.clear();
		
        String[] strCols = {"*"};
        String strTable = "COLLECTMASTER";
        // The employee sequence comes from the CurrentUser preferences saved at login; with no
        // stored value the filter compares EMPSEQ to an empty string.
        String strWhere = "EMPSEQ ='" + mPrefs.getString("EmpSeq", "") + "' AND ISUP='N' AND ISPAYMENT<>'N'";
        
		try{
			dbadapter.open();
			Log.i("Where :",strWhere);
	        Cursor cursor = dbadapter.selectData(strTable , strCols, strWhere  , "");
	        // Any exception from reading the cursor is only logged, and the grid is still set to
	        // whatever listData holds at that point.
	        cursor.moveToFirst();	        
			do{
				HashMap<String,String> listRow = new HashMap<String,String>();
                for(int j = 0; j < cursor.getColumnCount(); j++){
                	listRow.put(cursor.getColumnName(j), cursor.getString(j));
                }
                
                listData.add(listRow);
				
			}while(cursor.moveToNext());			
			dbadapter.close();
		}catch(SQLException se){
			Log.e("SQL Exception : ",se.getMessage());
		}catch(Exception e){
			Log.e("Exceptin : ",e.getMessage());
		}

		grid.setData(listData);
    }
    
	/**
	 * 입력버튼 이벤트 . 로컬DB에 데이터 저장
	 */
    private void dataInsert() {

    	// Checks run in order and only the first failing one shows a message, so the user fixes
    	// one problem per tap.
    	if( m_CustCode.equals("") && cbxKind.getSelectedValue().equals("0") ){
    		MobizCommon.showMessage(getActivity(), "거래처를 선택해 주세요.");
		} else if ( tbxCardNo.getText().toString().length() < 17 ) { 
			MobizCommon.showMessage(getActivity(), "카드번호의 길이를 확인해 주십시오.\n카드번호의 길이는 14~16 자리입니다.");
		} else if ( tbxExpDate.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "유효기간을 입력 하세요.");
		} else if ( tbxExpDate.getText().toString().length() != 4) {
			MobizCommon.showMessage(getActivity(), "유효기간은 4자리의 YYMM 형식입니다.");
        } else if( Integer.parseInt(tbxExpDate.getText().toString().substring(2)) > 12 ){
        	MobizCommon.showMessage(getActivity(), "카드의 유효기간을 확인하여 주십시오.\n카드의 유효기간은 YYMM형식입니다.");
		} else if ( tbxColAmt.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "수금액을 입력하여 주십시오.");
        } else if( Integer.parseInt(tbxColAmt.getText().toString().replace(",","")) < 1000){
        	MobizCommon.showMessage(getActivity(), "수금액을 확인 하여 주십시오.\n카드 수금 금액은 1000원 이상의 금액이어야 합니다.");
			tbxColAmt.requestFocus();
        }
		//할부 확인
        else if( Integer.parseInt(cbxHalbu.getSelectedValue()) != 0 && Integer.parseInt(tbxColAmt.getText().toString().replace(",","")) < 50000){
        	// A non-zero installment with an amount under 50000 is refused and the combo is reset
        	// to lump sum.
        	MobizCommon.showMessage(getActivity(), "할부는 5만원 이상부터 가능합니다.");
        	cbxHalbu.setSelection(0);
        }else{
        	
        	// Reader mode needs the full swiped track data, while manual mode needs the
        	// 8-character approval number typed in tbxApplNo.
        	if(rbReaderY.isChecked()){
        		if( m_CardFullData.length() != 37 ) {
        			MobizCommon.showMessage(getActivity(), "카드정보의 길이가 올바르지 않습니다.\n다시 한번 카드를 읽어주시기 바랍니다.");
        			return;
        		}
        	} else if ( tbxApplNo.getText().toString().length() != 8 ) {
        		MobizCommon.showMessage(getActivity(), "승인번호는 8자리로 입력하셔야 합니다.");
        		return;
        	}        		
        	
			try{
				dbadapter.open();
				// Values are given in table column order, with no column names; the key is
				// MobizCommon.getPK() followed by the employee sequence, and the swiped track data
				// and YYMM expiry are stored with the card fields.
				dbadapter.insertData("COLLECTMASTER",	//테이블명
						new String[]{MobizCommon.getPK()+mPrefs.getString("EmpSeq", ""), "A",mPrefs.getString("EmpSeq", ""),tbxDate.getText().toString(), m_CustCode, m_CustBizNo ,tbxColAmt.getText().toString()
							, tbxCardNo.getText().toString(),""  ,""  ,""  ,""  ,""  ,tbxApplNo.getText().toString(),"" ,"",cbxHalbu.getSelectedValue(),"",""
							,m_VisitDiv , "N","",cbxHalbu.getSelectedName(),"", m_CardFullData , tbxExpDate.getText().toString(),"","",m_ColDivName,tbxCustName.getText().toString(),""}); //INSERT 컬럼(*)
				dbadapter.close();
				
			}catch(SQLException se){
				Log.e("SQL Exception : ",se.getMessage());
				MobizCommon.showMessage(getActivity(), "저장에 실패하였습니다.");
				return;
			}catch(Exception e){
				Log.e("Exceptin : ",e.getMessage());
				MobizCommon.showMessage(getActivity(), "저장에 실패하였습니다.");
				return;
			}
			
        	MobizCommon.showMessage(getActivity(), "저장되었습니다.");
        	
			initData();
			loadData();
		}
    }
    
    /**
     * 전송버튼 이벤트 . 결제된 내역 서버로 전송
     */
	private void dataSend()
	{
		// Upload is all or nothing: if any listed row still has an empty APPLNO, nothing is sent.
		if( grid.getCount() > 0 )
		{
			int count = 0;
			for(int i=0; i<grid.getCount();i++){
				if( grid.getItem(i).get("APPLNO").equals("") ){
					count++;
				}
			}
			
			if( count > 0 ) {
				MobizCommon.showMessage(getActivity(), "[결제확인]\n신용카드 미승인 내역 존재\n해당 내역 결제/삭제 후 전송해주세요.");
			} else {
				try{
					// Each record is 14 fields joined by ● and ended by ◈; the date field turns
					// the first six characters of RESAPPLDATE (YYMMDD) into YYYYMMDD by prefixing
					// "20", and hyphens and commas are stripped from the card number and amount.
					String msString = "ms_string=";
					
					//조회된 내역 Loop돌면서 전송할 데이터 생성
					for(int i =0;i<grid.getCount();i++){
						msString += String.format("%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s◈", 
								grid.getItem(i).get("PK"), grid.getItem(i).get("EMPSEQ"), mPrefs.getString("TID", "")
								,grid.getItem(i).get("CUSTSEQ"),"20"+grid.getItem(i).get("RESAPPLDATE").substring(0,6), grid.getItem(i).get("ADMINNO").replace("-",""),grid.getItem(i).get("HALBU")
								,grid.getItem(i).get("COLAMT").replace(",",""),grid.getItem(i).get("APPLNO"),"Y",grid.getItem(i).get("CARDDIV"),grid.getItem(i).get("CARDCROPNAME"),grid.getItem(i).get("RESCARDCROPCODE"),grid.getItem(i).get("RESCARDCROPNAME"));
					}
					
					HttpStruct params = new HttpStruct("/Collect/CollectRegistration.jsp", new String[]{msString});
					// The server reply comes back through onFinishMobizHttpRequest, which marks
					// the rows it accepted as uploaded.
					new MobizHttpRequest(getActivity(),getTag() , "전송 중...","SEND",false).execute(params);
				}catch(Exception e){
					MobizCommon.showMessage(getActivity(), "전송이 실패 하였습니다");
					Log.e("delete sql : ", e.getMessage());					
				}
			}
		}
		else
		{
			MobizCommon.showMessage(getActivity(), "전송할 데이터가 없습니다.");
		}
	}
	
	/**
	 * 결제버튼 이벤트 . 팝업에 서명후 프린터로 출력(서명,출력 버튼 동일 )
	 */
	private void dataPayment() {

		// A terminal ID of exactly "test" blocks payment, and an empty one passes this check.
		String TID = mPrefs.getString("TID", "");
		
		//테스트 단말기 ID 
		if( TID.equals("test") ){
			MobizCommon.showMessage(getActivity(), "테스트아이디로 결제할 수 없습니다.");
		}else{
			if( grid.getSelectedPosition() < 0 ) {
				MobizCommon.showMessage(getActivity(), "결제대상 행을 선택하여 주세요.");
			} else if (!grid.getSelectedItem().get("APPLNO").equals("")) { //결제완료 여부
				MobizCommon.showMessage(getActivity(), "이미 결제 처리 된 데이터입니다.");
			} else {
				
				@SuppressWarnings("unused")
				HashMap<String, String> target = grid.getSelectedItem();	//선택한 Row의 특정 column 값을 받아온다.
				
	
				// 서명창 Set
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The dialog gets this fragment's tag so it can call onFinishSignPopDialog with
				// the signed row's PK when it closes.
				SignPopDialog signPopDlg = new SignPopDialog(grid.getSelectedItem(),getTag());
				signPopDlg.show(fm, "signPopDlg");
			}
		}
	}	
	
	/**
	 * 행삭제
	 */
	private void dataDelete(){
		// Nothing happens when no row is selected; paid rows are refused, and unpaid ones are
		// deleted by PK before the grid is reloaded.
		if( grid.getSelectedPosition() >= 0 ){
			if( !grid.getSelectedItem().get("APPLNO").equals("")){
				MobizCommon.showMessage(getActivity(), "결제완료 된 데이터는 삭제하실 수 없습니다.");
			}else{
				HashMap<String,String> target = grid.getSelectedItem();

				try{
					dbadapter.open();
					String strWhere = "PK='" + target.get("PK") + "' ";
					dbadapter.deleteData("COLLECTMASTER",strWhere);
					dbadapter.close();

					loadData();
				}catch(SQLException se){
					Log.e("delete sql : ", se.getMessage());
				}				
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Clearing ReaderConn first ends the polling loop after its current pass; the static
		// service is cancelled, disconnected and dropped so the next connectReader builds a new
		// one.
		if (mBxlService != null) {
			Log.i(VIEW_TAG,"화면 종료 1");
			ReaderConn = false;
			mBxlService.MsrCancel();
			mBxlService.Disconnect();
			mBxlService = null;
			Log.i(VIEW_TAG,"화면종료 2");
		}		
		wl.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onFragmentBackPress() {
		Log.i(VIEW_TAG,"뒤로가기");
		// Releases the reader and printer connection the same way onDestroy does, so leaving with
		// Back also stops the polling thread.
		if (mBxlService != null) {
			Log.i(VIEW_TAG,"뒤로가기1");
			ReaderConn = false;
			mBxlService.MsrCancel();
			mBxlService.Disconnect();
			mBxlService = null;
			Log.i(VIEW_TAG,"뒤로가기2");
		}
		Log.i(VIEW_TAG,"뒤로가기3");
		return true;
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
	
		switch(v.getId()){
		
		case R.id.tbx_cust_name:                                            //거래처명 클릭
            CustSeachDialog custdlg = new CustSeachDialog(true,"",getTag());
            custdlg.show(getActivity().getSupportFragmentManager(), "CustSeachDialog");
            break;

		case R.id.btn_close:													//닫기 버튼 클릭
			getActivity().onBackPressed();
			break;

		case R.id.tbx_date:														//일자 클릭시 달력띄움
			Dialog dlg = MobizCommon.createDatePicker(v,v.getId());
			dlg.show();
		   break;
		   
		case R.id.btn_insert:													//입력버튼 클릭
			dataInsert();
		   break;
		   
		case R.id.btn_delete:													//삭제 버튼 클릭			
			dataDelete();
		   break;
		   
		case R.id.rb_reader_y:	//리더기 열기 (버튼 이벤트)
            Log.i(getTag() , "OPEN READER"); 
           // The task shows a progress dialog, connects on a background thread and then calls
           // printOpendWork, which starts polling for swipes.
           new connectReader().execute();
           break;
		case R.id.rb_reader_n:	//리더기 닫기 (버튼 이벤트)
            // Cancels card reading and disconnects before dropping the static reference;
            // ReaderConn is cleared in both branches so the polling loop ends either way.
            if (mBxlService != null) {
                ReaderConn = false;
                mBxlService.MsrCancel();
                mBxlService.Disconnect();
                mBxlService = null;

            }       	
            ReaderConn = false;
		    break;
		   
		case R.id.btn_payment:													//결제버튼 클릭			

			dataPayment();
		   break;
		}
	}

	@Override
	public void run() {
		byte TempBuf[];

        // Polls about once a second; each pass reads at most one swipe.
        while (ReaderConn) {	//리더기 닫기, 뒤로가기, 화면 종료시 끝남
	        BxlService service = mBxlService;	//UI 스레드가 mBxlService 를 null 로 만들 수 있어 이번 회차의 참조를 보관
	        if(ReaderConn && service != null){
	
	        	// A return of 0 from MsrGetData means card data is waiting; any other value sends
	        	// the radio buttons back to reader-off on the UI thread.
	        	if (service.MsrGetData() == 0 ) {
	                // Track2 데이터 읽기
	                TempBuf = service.MsrTrack2();
	                if (TempBuf != null) {
	                	// NUL bytes from the track buffer are removed before the string is stored,
	                	// and dataInsert checks the result for a length of 37.
	                	m_CardFullData = new String(TempBuf).replaceAll("\0", "");
	                	
	                	try {
							dbadapter.open();
							
							Date date = new Date();
						    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						    String strDate = dateFormat.format(date);

						    Calendar cal = Calendar.getInstance(); 
						    cal.add(Calendar.DATE, -7);			// 7일 전
						    String strDate2 = dateFormat.format(cal.getTime());
		
							Log.i("DEVA",strDate2);
							// 카드번호만 가려서 기록 (앞 8자리, xxxx, 뒤 4자리)
							String strLogCardNo = m_CardFullData.split("=")[0];
							// Only a masked card number and the time are logged: for a 16-digit
							// number 1234567890123456 the entry is 12345678xxxx3456, and numbers
							// of 13 digits or fewer become xxxxxxxx.
							dbadapter.insertData("CARD",	//테이블명
									new String[]{strDate, strLogCardNo.length() > 13 ? String.format("%sxxxx%s", strLogCardNo.substring(0, 8), strLogCardNo.substring(12)) : "xxxxxxxx"});

							dbadapter.close();
						} catch (Exception e) {
						}

	                	// 만료일자 자동 입력
	                	try{
	                		// Track 2 data holds the card number before the = separator, with the
	                		// expiry in YYMM form as the first four characters after it; data
	                		// without = leaves the form unchanged.
	                		if ( m_CardFullData.contains("=") ) {
	                			String[] cardinfo = m_CardFullData.split("=");
		                		
	                			// Views may only be changed on the UI thread, so the fill is
	                			// posted through handler; setting the card number also runs the
	                			// card-number watcher, which adds the hyphens.
	                			handler.post(new Runnable(){
	                				public void run()
	            					{
	            						EditText cardno = tbxCardNo;
	            						EditText expdate = tbxExpDate;
	            						// 카드번호
	            						if ( cardinfo.length > 1 ) {
		            						cardno.setText(cardinfo[0]);
		            						if ( cardinfo[1].length() >= 4 ) {
		            							expdate.setText(cardinfo[1].substring(0, 4));
		            						}
		            					}
	            					}
	                			});        			
	                		}	                		
	                	} catch ( Exception e ) {
							// When filling the form fails, the exception message is written to the
							// CARD table instead of the masked card number.
							dbadapter.open();
							
							Date date = new Date();
						    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						    String strDate = dateFormat.format(date);

							dbadapter.insertData("CARD",	//테이블명
									new String[]{strDate, e.getMessage()});

							dbadapter.close();
						}	            
	                }
	            } else {
	            	Log.i("CollectCardFragment", 
	                        "블루투스 데이터리시브 실패");
	            	// This only changes which radio button is checked; the connection and
	            	// ReaderConn are left as they are.
	            	handler.post(new Runnable(){
	            		public void run() {
	            			rbReaderN.setChecked(true);
	            		}
	            	});
	            }
	        }        	
	    // The one-second sleep runs on every pass, including those that read a card or had no
	    // service.
	    try {
	    	Thread.sleep(1000);
	    	} catch (InterruptedException e) {
	            e.printStackTrace();
	        }

        }
    }

	public void onFinishSignPopDialog(String PK) {
		// Reloads the grid first so the signed row's new state shows, then reads that one row
		// again by PK to get the values the receipt needs.
		loadData();
		
		try{
			dbadapter.open();
			String strWhere = "PK='" + PK + "' ";
			Cursor cursor = dbadapter.selectData("COLLECTMASTER" , new String[]{"*"},strWhere , "");
	        cursor.moveToFirst(); 

	        HashMap<String,String> target = null;
	        if(cursor.getCount() > 0) {
	        	target = new HashMap<String,String>();
                for(int i = 0; i < cursor.getColumnCount(); i++){
                	target.put(cursor.getColumnName(i), cursor.getString(i));
                }
			}
			dbadapter.close();
            
			// Printing waits for the connection: the row is kept in printTarget and printOpendWork
			// prints it once connectReader reports success.
			if(target != null){
				//선택데이터 갱신
				printTarget = target;
				new connectReader().execute();
			}
			
		}catch(SQLException se){
			Log.e("delete sql : ", se.getMessage());
		}		
	}	
	
	/**
	 * Set by onFinishSignPopDialog and cleared by printOpendWork once the receipt task starts, so
	 * each signed row is printed at most once per signing.
	 */
	HashMap<String, String> printTarget = null;
	
	/**
	 * 블루투스 프린터 연결 성공 여부
	 * @param isopen 연결성공(true)/실패 (false)
	 */
	protected void printOpendWork(boolean isopen){
		// The connection result doubles as the polling flag, so a failed connection also stops any
		// running polling loop.
		ReaderConn = isopen;
		// Only one polling thread may run; a live thread is reused and a finished or never-started
		// one is replaced with a new Thread.
		if(isopen && !cardinputthread.isAlive()){	//읽기 스레드는 하나만
			cardinputthread = new Thread(this);
			cardinputthread.start();
		}

		// The argument order fixes cardBillPrint's fields: strData1 is RESAPPLDATE, strData3 the
		// card number, strData4 the expiry, strData5 the installment code, strData6 the amount,
		// strData7 the approval number, strData8 the customer name and strData9 COLDIV.
		if ( isopen && printTarget != null ) {
			new cardBillPrint(printTarget.get("RESAPPLDATE")
				, printTarget.get("RESCARDCROPNAME")
				, printTarget.get("ADMINNO")
				, printTarget.get("EXPDATE")   
				, printTarget.get("HALBU")
                , printTarget.get("COLAMT")
				, printTarget.get("APPLNO")
				, printTarget.get("CUSTNAME")
				, printTarget.get("COLDIV")
				, true ).execute();
			printTarget = null;			
		}
	}
	
	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
	    // The selected customer's code, name and business number feed the next dataInsert; a later
	    // kind change clears them again.
	    m_CustCode = row.get("CUSTSEQ");             //거래처코드 
        m_CustName = row.get("CUSTNAME");            //거래처명
        m_CustBizNo = row.get("BIZNO");              //거래처 사업자번호
        tbxCustName.setText(row.get("CUSTNAME"));    //거래처명
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result,resultclass data, String tag) {
		// On failure the text in data.data is shown as the message; on success every returned
		// record is processed before any message.
		if( result ) {
			try{
				dbadapter.open();
				// Records are split on ◈ and fields on ●, the same separators dataSend uses.
				String strArray[] = data.data.split("◈");		//서버에서 돌려받은 데이터
				
				ArrayList<HashMap<Integer, String>> failList = new ArrayList<HashMap<Integer, String>>();
				for( int i=0; i<strArray.length; i ++) {
					// A trailing ● is dropped first so the count-based split below does not
					// produce an empty last field.
					if( strArray[i].endsWith("●") ) {   //마지막 구분자가 들어올 경우를 대비
						strArray[i] = strArray[i].substring(0, strArray[i].length()-1);
					}
					// The limit is the number of ● separators plus one, so empty fields inside a
					// record are kept and field positions stay fixed.
					String strData[] = strArray[i].split("●",MobizCommon.getStringCount(strArray[i], '●')+1);

					// Records whose first field is "200" are collected in failList and their rows
					// stay unsent; for any other record the row whose PK is in field 1 is set to
					// ISUP='Y', which removes it from the next loadData.
					if(strData[0].equals("200")){
						HashMap<Integer, String> newrow = new HashMap<Integer, String>();

						for( int j=0; j<strData.length; j++ )
						{
							newrow.put(j, strData[j]);
						}
						failList.add(newrow);
					} else {
						dbadapter.updateData("COLLECTMASTER", new String[]{"ISUP"}
							, new String[]{"Y"}, "PK = '" + strData[1] + "' AND ISUP ='N'");
					}
				}
				dbadapter.close();
				
				// 서버가 거부한 내역은 미전송으로 남긴다
				if (failList.size() > 0) {
					// With any rejected record the user is told the count and asked to send again,
					// and the reloaded grid shows only the rows still unsent.
					MobizCommon.showMessage(getActivity(), String.format("수금내역 %d건의 등록이 실패 하였습니다.\n다시 전송하여 주십시오.", failList.size()));
					loadData();
					return;
				}
				
				String alertTitle = getResources().getString(R.string.app_name);
		        String buttonMessage = "수금내역 등록이 완료되었습니다.";
		        String buttonYes = "확인";
		        
		        // The grid is reloaded only after the user confirms this dialog.
		        new AlertDialog.Builder(getActivity())
		        .setTitle(alertTitle)
		        .setMessage(buttonMessage)
		        .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	loadData();
		            }
		        })
		        .show();		        
				
			}catch(SQLException se){
				Log.e(getTag(),"SQL Exception " +se.getMessage());
			}catch(Exception e){
				Log.e(getTag(),"Exception " +e.getMessage());
			}
		} else {
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
	
	/**
	 * 블루투스 프린터(카드리더기) 연결
	 */
   private class connectReader extends AsyncTask<Void, String, Boolean> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, which both run on the UI thread.
		 */
		private ProgressDialog dlg = null;
		
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user waits for the connection attempt to
			// finish.
			dlg = ProgressDialog.show(getActivity(), "", "프린터 연결중...",	true, false);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Success checks the reader-on button; failure drops the static service, shows an
			// error and checks reader-off.
			dlg.dismiss();
			if (result) {
				rbReaderY.setChecked(true);
			} else {
				mBxlService = null;
				MobizCommon.showMessage(getActivity(), "프린터 연결 실패");
				rbReaderN.setChecked(true);
			}
			// Called for both outcomes, so printOpendWork also clears ReaderConn on failure.
			printOpendWork(result);
		}
		
		/**
		 * 프린터와 카드리딩기 연결.(최초 한번만 연결)
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;

			// An existing connection is reused, which lets onFinishSignPopDialog call this task
			// again just to reach printOpendWork and print.
			if (ReaderConn) return true;
				// A new service is created for each attempt; the 300 given to
				// setnWaitTimeforDisconnect is passed through unchanged.
				mBxlService = new BxlService();
				mBxlService.setnWaitTimeforDisconnect(300);
				
				// Both steps must return 0: the connection, then putting the reader into
				// card-waiting mode.
				if (mBxlService.Connect() == 0) {
					Log.i("블루투스","커넥션 성공");
					if(mBxlService.MsrReady() == 0) {
										Log.i("블루투스","카드리딩 대기 성공");
										result = true;
									}
									else
									{
											Log.i("블루투스","카드리딩대기 실패");
											result = false;
									}
								}
									
							
						return result;
			
		}
	}   
	
   /**
    * 카드 결제 전표 출력 (고객용, 은행/카드사용, 본사용)
    *
	 */
	private class cardBillPrint extends AsyncTask<Void, String, Void>{
		/**
		 * Created on the UI thread in onPreExecute and dismissed in onPostExecute after all copies
		 * have been sent to the printer.
		 */
		private ProgressDialog dialog;
		
		private String strData1 = "";
		private String strData2 = "";
		private String strData3 = "";
		private String strData4 = "";
		private String strData5 = "";
		private String strData6 = "";
		private String strData7 = "";
		private String strData8 = "";
		private String strData9 = "";
		private boolean IsSign = false;
		
		public cardBillPrint(String strData1,String strData2,String strData3,String strData4
			,String strData5,String strData6,String strData7,String strData8,String strData9,boolean IsSign){
			// Values arrive in the order printOpendWork passes them; the task changes its own
			// copies before printing.
			this.strData1 = strData1;
			this.strData2 = strData2;
			this.strData3 = strData3;
			this.strData4 = strData4;
			this.strData5 = strData5;
			this.strData6 = strData6;
			this.strData7 = strData7;
			this.strData8 = strData8;
			this.strData9 = strData9;
			this.IsSign = IsSign;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "",
					"출력 중, 잠시만 기다려주세요...", true, false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			/**
			 * Font Attribute :
			 * Left Alignment : BXL_ALIGNMENT_DEFAULT or BXL_ALIGNMENT_LEFT
			 * Center Alignment : BXL_ALIGNMENT_CENTER
			 * Right Alignment : BXL_ALIGNMENT_RIGHT
			 * 
			 * Font Style : BXL_FT_DEFAULT = normal
			 * BXL_FT_BOLD = bold
			 * BXL_FT_UNDERLINE = under line
			 * BXL_FT_REVERSE = inverse printing
			 * 
			 * Font Type : BXL_FONT_DEFAULT or BXL_FONT_A = font A
			 * BXL_FONT_B = font B
			 * 
			 * Font Multiple Attributes :
			 * BXL_MS_DEFAULT or BXL_MS_WIDTH1 or
			 * BXL_MS_HEIGHT1
			 * 
			 * BXL_MS_WIDTH2 = Width 2 times 
			 * BXL_MS_WIDTH3 = Width 3 times 
			 * BXL_MS_WIDTH4 = Width 4 times 
			 * BXL_MS_WIDTH5 = Width 5 times 
			 * BXL_MS_WIDTH6 = Width 6 times 
			 * BXL_MS_WIDTH7 = Width 7 times 
			 * BXL_MS_WIDTH8 = Width 8 times 
			 * 
			 * BXL_MS_HEIGHT2 = Height 2 times 
			 * BXL_MS_HEIGHT3 = Height 3 times 
			 * BXL_MS_HEIGHT4 = Height 4 times 
			 * BXL_MS_HEIGHT5 = Height 5 times 
			 * BXL_MS_HEIGHT6 = Height 6 times 
			 * BXL_MS_HEIGHT7 = Height 7 times 
			 * BXL_MS_HEIGHT8 = Height 8 times
			 * 
			 **/
			int nPrintCnt = 3; // 출력 장수
			
			// Formats fields for display: the expiry gets a (YYMM) label, installment code 0 or 00
			// becomes lump sum and 3 becomes 3 개월, and the amount gets a 원 suffix.
			strData4 += " (YYMM)";
			if (Integer.parseInt(strData5) == 0) {
				strData5 = "일시불";
			} else {
				strData5 += " 개월";
			}			
			strData6 += " 원";		
					
			// The copies that show a masked number use the same rule as the swipe log:
			// 1234567890123456 prints as 12345678xxxx3456, and 13 digits or fewer print as
			// xxxxxxxx.
			String strSecretCardNum = strData3;
			if(strSecretCardNum.length() > 13){
				strSecretCardNum = String.format("%sxxxx%s"
						, strSecretCardNum.substring(0, 8),strSecretCardNum.substring(12));
			}else{
				strSecretCardNum = "xxxxxxxx" ;
			}
			
			// Only a 13-character RESAPPLDATE is reformatted: its first ten characters, read as
			// YYMMDDhhmm, become YY/MM/DD hh:mm prefixed with the first two characters of
			// MobizCommon.getToday(); other lengths print as stored.
			if(strData1.length() == 13){
				strData1 = String.format("%s%s/%s/%s %s:%s", MobizCommon.getToday().substring(0, 2)
						,strData1.substring(0,2),strData1.substring(2,4),strData1.substring(4,6),strData1.substring(6,8),strData1.substring(8,10));
			}
			
			String strLine = "--------------------------------";
			String strDoubleLine = "================================";
			String strCutLine = "----------- 절 취 선 -----------";
			
			String strTitle = "";
			String strSubTitle = "";
			String strMoney = strData6;
			// The value is fixed to approval, so the approval title is always used and the
			// negative-amount branch never runs.
			String strPaymentDiv = "승인";
				
			if (strPaymentDiv.equals("승인")) {
				strTitle = "카드승인전표\n";
			} else {
				strTitle = "카드취소전표\n";
				strMoney = "-" + strMoney;
			}

			// The header reads company details from MobizGlobal and the terminal ID, department,
			// employee name and phone from the CurrentUser preferences.
			String strHead = String.format("[상    호] %s\n"+
										   "[대표자명] %s\n"+
										   "[주    소] %s\n"+
										   "[대표전화] %s\n"+
										   "[단말기번호] %s\n"+
										   "[담 당 자] %s\n"+
										   "[연 락 처] %s\n", MobizGlobal.g_strSangho,MobizGlobal.g_strRepNM,MobizGlobal.g_strJuso
										   					,MobizGlobal.g_strTel1,mPrefs.getString("TID", "")
										   					,mPrefs.getString("DeptName", "") + " ( " + mPrefs.getString("EmpName", "") + " )"
										   					,mPrefs.getString("EmpHP",""));
			
			// Only the part of the customer name before the first hyphen is printed.
			String strCust = String.format("[거래처명] %s\n"+
										   "[사업자NO.] %s\n", strData8.split("-")[0], strData9);
			
			// This block masks the card number and prints a placeholder in place of the expiry;
			// strMid below shows the full number and expiry.
			String strSecretMid = String.format("[거래종류] %s\n" +
									"[거래일시] %s\n" +
									"[카드종류] %s\n" +
									"[카드번호] %s\n" +
									"[유효기간] %s\n" +
									"[결제방법] %s\n" +
									"[결제금액] %s\n" +
									"[승인번호] %s\n",
									 "신용구매 매출전표" ,strData1,strData2,strSecretCardNum,"xx(M) / xx(Y)",strData5,strMoney,strData7);		
									

			String strMid = String.format("[거래종류] %s\n"+
										   "[거래일시] %s\n" +
										   "[카드종류] %s\n" +
										   "[카드번호] %s\n" +
										   "[유효기간] %s\n" +
										   "[결제방법] %s\n" +
										   "[결제금액] %s\n" +
										   "[승인번호] %s\n", 
										   "신용구매 매출전표",strData1,strData2,strData3,strData4,strData5,strMoney,strData7);
					
			// Prints three copies in turn: customer, bank or card company, and head office.
			for (int i = 0; i < nPrintCnt; i++) {
			// The copy index chooses the subtitle here and, further down, whether the card number
			// is masked, whether a signature is printed and whether a cut line follows.
			if (i == 0) {
					strSubTitle = "<고객용>\n";
			} else if (i == 1) {
					strSubTitle = "<은행/카드사용>\n";
			} else if (i == 2) {
					strSubTitle = "<본사용>\n";
			}

				// 정렬, 글꼴 스타일, 배율 (1 = 가운데, 2 = 굵게, 17 = 가로/세로 2배)
				mBxlService.PrintText(strTitle, 1,
						2, 17);
				mBxlService.PrintText(strSubTitle, 1,
						0, 0);
				mBxlService.PrintText(strLine, 0,
						0, 0);
				mBxlService.PrintText(strHead, 0,
						0, 0);
				mBxlService.PrintText(strLine, 0,
						0, 0);
                // The customer block is printed only when a customer name is present.
                if (!(strData8.equals("")||strData8==null))
                {
				    mBxlService.PrintText(strCust, 0,
						0, 0);
				    mBxlService.PrintText(strLine, 0,
						0, 0);
                }
				// The customer and head-office copies get the masked details, and the bank or card
				// company copy gets the full card number and expiry.
				if ((i == 0) || (i == 2)) {
						mBxlService.PrintText(strSecretMid,
								0, 0, 0);
				} else {
						mBxlService.PrintText(strMid, 0,
									0, 0);
				}
				mBxlService.PrintText(strDoubleLine, 0,
						0, 0);

				
				// Only the bank or card company copy and the head-office copy carry a signature
				// section; the saved signature bitmap is printed when the file exists, otherwise
				// the text from MobizGlobal.g_strAccMsg is printed in its place.
				if ((i == 1) || (i == 2)) {
						mBxlService.PrintText("[서명]\n", 0,
								0, 0);

						File file = new File("/sdcard/kicc/sign.bmp");
						if (file.isFile())
							mBxlService.PrintImage("/sdcard/kicc/sign.bmp", -1, 1, 50);
						else
							mBxlService.PrintText(MobizGlobal.g_strAccMsg + "\n\n\n", 0, 0, 0);

					mBxlService.PrintText(MobizGlobal.g_strAccMsg + "\n",
							0, 0, 0);

					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				
					mBxlService.PrintText("\n", 0,
								0, 0);
				}
				mBxlService.PrintText("\n", 0,
							0, 0);
				mBxlService.PrintText("\n", 0,
							0, 0);
				
				// A cut line follows the first two copies only, so the last copy ends without one.
				if (i<2) {
					mBxlService.PrintText(strCutLine, 0,
							0, 0);
				}
				mBxlService.LineFeed(2);
				try {
					// Waits three seconds after each copy before sending the next one to the
					// printer.
					Thread.sleep(3000);				
				} catch (Exception e) {
					Log.e(getTag(),e.getMessage());
				}
			}		
			// File.deleteOnExit marks the signature bitmap for deletion when the VM exits rather
			// than removing it here.
			File file = new File("/sdcard/kicc/sign.bmp");
			if (file.isFile())
				file.deleteOnExit();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			Log.d("DEVB", "CHECK End / onPostExecute");
		}
	}	
}
