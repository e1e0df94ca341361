/*
 * Runs a card-collection screen in two steps: a card payment handed to an external payment app,
 * then a send of the approved payment to the server. dataPayment starts that app with
 * startActivityForResult. When onActivityResult gets result code "0", it copies the approval into
 * the result fields, writes a row to the local COLLECTMASTER table and sets mIsPayment. dataSend
 * then formats the customer, approval and collection kind as one delimited record and posts it,
 * and onFinishMobizHttpRequest parses the reply. The customer comes from CustSeachDialog through
 * onFinishCustSearchDialog.
 */
package net.milavio.android.medipharm.collect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

/**
 * The lint suppression goes with the constructor that takes arguments below; see the note there on
 * how the system recreates fragments.
 */
@SuppressLint("ValidFragment")
public class CollectNewCardFragment extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener , CustSeachDialog.CustSeachDialogLitener, MobizHttpRequest.MobizHttpRequestLisener  {
	/**
	 * onCreateView stores this tag in the host activity's WORK_VIEW_TAG field.
	 */
	public final static String VIEW_TAG = "CollectNewCardFragment";

	private SharedPreferences mPrefs;

	
	Context selfContext = null;

    EditText tbxDate    = null;
    EditText tbxCustName= null;
    comboBox cbxKind	= null;
    comboBox cbxColKind	= null;
    
    EditText tbxPaymentResCode			= null;
    EditText tbxPaymentResName			= null;
    EditText tbxPaymentResAmount		= null;
    EditText tbxPaymentResInstallment	= null;
    EditText tbxPaymentResCardNo		= null;
    EditText tbxPaymentResApplDate		= null;
    EditText tbxPaymentResApplNo		= null;
    EditText tbxPaymentResCardCorp		= null;

    Button btnPayment = null; 
    Button btnClose = null;
    Button btnSend = null;
    
    /**
     * Customer key, name and business number. While the kind combo is "0", an empty m_CustCode
     * makes both dataSend and dataPayment stop with a message.
     */
    private String m_CustCode = "";
    private String m_CustName = "";
    private String m_ColDiv = "";
    private String m_ColDivName = "";
    private String m_CustBizNo = "";
    private String m_Date = "";

    MobizDbAdapter dbadapter = null;
    /**
     * Set to true only after an approved payment has been stored locally. While it is true, the
     * close button shows a warning instead of leaving. No method in this class sets it back to
     * false.
     */
    boolean mIsPayment = false;
    
    public CollectNewCardFragment() {        
    }
    /**
     * These values live only in fields, not in an arguments Bundle. A copy that the system
     * recreates through the empty constructor therefore starts with them empty.
     */
    public CollectNewCardFragment(String date, String CustCode, String CustName, String ColDiv, String ColDivName, String CustBizNo, String VisitDiv) {
    	m_CustCode = CustCode;
    	m_CustName = CustName;
    	m_ColDiv = ColDiv;
    	m_ColDivName = ColDivName;
    	m_CustBizNo = CustBizNo;
    	m_Date = date;
    }
    
	/**
	 * Creates the preferences handle and the database adapter that the later callbacks use. Views
	 * do not exist yet at this point.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfContext = this.getActivity();
        // This file supplies EmpSeq, KsnetTID and KsnetPID.
        mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
        dbadapter = new MobizDbAdapter(getActivity());
        IntentFilter filter = new IntentFilter();
      
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View rootView = inflater.inflate(R.layout.fragment_collect_new_card, container, false);
        ((ItemDetailActivity)this.getActivity()).WORK_VIEW_TAG = CollectNewCardFragment.VIEW_TAG;
        getActivity().getActionBar().setTitle("카드 결제(New)");
        
        tbxDate = (EditText) rootView.findViewById(R.id.tbx_date);
        tbxCustName = (EditText) rootView.findViewById(R.id.tbx_cust_name);
        cbxKind = (comboBox) rootView.findViewById(R.id.cbx_kind);
        cbxColKind = (comboBox) rootView.findViewById(R.id.cbx_col_kind);
        
        tbxPaymentResCode = (EditText) rootView.findViewById(R.id.tbx_payment_res_code);
        tbxPaymentResName = (EditText) rootView.findViewById(R.id.tbx_payment_res_name);    
        tbxPaymentResAmount = (EditText) rootView.findViewById(R.id.tbx_payment_res_amount); 
        tbxPaymentResInstallment = (EditText) rootView.findViewById(R.id.tbx_payment_res_installment);  
        tbxPaymentResCardNo = (EditText) rootView.findViewById(R.id.tbx_payment_res_card_no);      
        tbxPaymentResApplDate = (EditText) rootView.findViewById(R.id.tbx_payment_res_appl_date);  
        tbxPaymentResApplNo = (EditText) rootView.findViewById(R.id.tbx_payment_res_appl_no);      
        tbxPaymentResCardCorp = (EditText) rootView.findViewById(R.id.tbx_payment_res_card_corp);      
        
        
        tbxDate.setText(MobizCommon.getToday());
        tbxDate.setOnClickListener(this);
        tbxCustName.setText(m_CustName);
        tbxCustName.setOnClickListener(this);
        btnPayment = (Button) rootView.findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(this);
        
        ((Button) rootView.findViewById(R.id.btn_send)).setOnClickListener(this);
        
        ((Button) rootView.findViewById(R.id.btn_close)).setOnClickListener(this);

        try {

        	 ArrayList<HashMap<String, String>> KindData = new ArrayList<HashMap<String, String>>();
             
            
             HashMap<String, String> newrow = new HashMap<String, String>();
             
             newrow = new HashMap<String, String>();
             newrow.put("MINERSEQ", "0");
             newrow.put("MINERNAME", "정상");
             KindData.add(newrow);
             
             newrow = new HashMap<String, String>();
             newrow.put("MINERSEQ", "1");
             newrow.put("MINERNAME", "기타");
             KindData.add(newrow);
             
            // Value "0" is the case that needs a customer and "1" is the case that does not. The
            // listener below enables the name field only for "0".
            cbxKind.setComboBox("MINERSEQ", "MINERNAME", KindData);
            cbxKind.setOnItemSelectedListener(new comboBox.OnItemSelectedListener() {
 			@Override
                 public void onItemSelected(AdapterView<?> parent,
                         View view, int position, long id) {
                     
                	// Every change of kind drops the chosen customer, so a customer picked under
                	// one kind is never carried over to the other.
                	tbxCustName.setText("");
                 	m_CustCode = "";
                 	m_CustName = "";
                 	m_CustBizNo = "";
                 	
                 	if (cbxKind.getSelectedValue().equals("0")) {
                 		tbxCustName.setEnabled(true);
                 	} else {
                 		tbxCustName.setEnabled(false);
                 	}
                 }
             });
            // Collection kinds with values "1" to "5". The selected value becomes the last field
            // of the record that dataSend posts.
            ArrayList<HashMap<String, String>> KindColData = new ArrayList<HashMap<String, String>>();
            newrow = new HashMap<String, String>();
            newrow.put("MINERSEQ", "1");
            newrow.put("MINERNAME", "PB");
            KindColData.add(newrow);
            
            newrow = new HashMap<String, String>();
            newrow.put("MINERSEQ", "2");
            newrow.put("MINERNAME", "공동구매");
            KindColData.add(newrow);
            
            newrow = new HashMap<String, String>();
            newrow.put("MINERSEQ", "3");
            newrow.put("MINERNAME", "체인가입");
            KindColData.add(newrow);
            
            newrow = new HashMap<String, String>();
            newrow.put("MINERSEQ", "4");
            newrow.put("MINERNAME", "강의관련");
            KindColData.add(newrow);
            
            newrow = new HashMap<String, String>();
            newrow.put("MINERSEQ", "5");
            newrow.put("MINERNAME", "기타");
            KindColData.add(newrow);
             
            cbxColKind.setComboBox("MINERSEQ", "MINERNAME", KindColData);

        } catch (SQLException e) {
	        Log.e("SQL Exception Kind Code :", e.getMessage());
	     }
        
        // initData runs after the name field was filled, so it empties the name and clears the
        // customer fields passed to the constructor. A customer must then be picked in the dialog.
        initData();
        return rootView;
    }
    
    /**
     * Resets the date to today and empties every payment result field and the customer. The two
     * combos and mIsPayment keep their state.
     */
    private void initData() {
        tbxDate.setText(MobizCommon.getToday());
        tbxCustName.setText("");
        tbxPaymentResCode.setText("");
        tbxPaymentResName.setText("");
        tbxPaymentResAmount.setText("");
        tbxPaymentResInstallment.setText("");
        tbxPaymentResCardNo.setText("");
        tbxPaymentResApplDate.setText("");
        tbxPaymentResApplNo.setText("");
        tbxPaymentResCardCorp.setText("");

      	m_CustCode = "";
    	m_CustName = "";
    	m_CustBizNo = "";
	}    
    
    
    
    /**
     * The checks run in order: a customer is required for kind "0", then a non-empty result code,
     * then a numeric code of zero or more. Only that last case builds and posts the record. In
     * this class the code field is filled only by onActivityResult, and only with "0".
     */
    private void dataSend() {
    	
    	Log.e("PAYDEBUG", "================================================");
    	Log.e("PAYDEBUG", tbxPaymentResCode.getText().toString());
    	Log.e("PAYDEBUG", "================================================");
    	if (cbxKind.getSelectedValue().equals("0") && "".equals(m_CustCode)) {
    		MobizCommon.showMessage(getActivity(), "수금 거래처를 선택하여 주십시오.");
    	} else if ("".equals(tbxPaymentResCode.getText().toString())) {
    		MobizCommon.showMessage(getActivity(), "정상적인 결제 후 전송하여 주십시오.");
    	} else if (Integer.parseInt(tbxPaymentResCode.getText().toString()) >= 0) {
	    	try {
	    		String msg_str = "ms_string=";
	    		// The record holds 15 fields in fixed order: getPK() joined with the employee
	    		// number, the employee number, the TID, the customer key, approval date, card
	    		// number, installment, amount, approval number, "Y", "999", card name, "999", the
	    		// card name again, and the collection kind. Nothing escapes a ● or ◈ that appears
	    		// inside a value.
	    		String field_value = "";
	    		
	    		// fields separated by ●, record terminated by ◈
	    		field_value = String.format("%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s◈"
	    			,MobizCommon.getPK() + mPrefs.getString("EmpSeq", "") //임시데이터키
					,mPrefs.getString("EmpSeq", "")
					,mPrefs.getString("KsnetTID", "")
					,m_CustCode
					,tbxPaymentResApplDate.getText().toString()
					,tbxPaymentResCardNo.getText().toString()
					,tbxPaymentResInstallment.getText().toString()
					,tbxPaymentResAmount.getText().toString()
					,tbxPaymentResApplNo.getText().toString()
					,"Y"
					,"999"
					,tbxPaymentResCardCorp.getText().toString()
					,"999"
					,tbxPaymentResCardCorp.getText().toString()
					,cbxColKind.getSelectedValue()
	    		);
	    		
	    		// The body is one parameter, e.g. ms_string=K●E●T●C●…●3◈ when collection kind "3"
	    		// is selected.
	    		msg_str += field_value;

		 		Log.i("", msg_str);
		 		
		 		HttpStruct hs1 = new HttpStruct("/Collect/CollectRegistration.jsp", new String[]{ msg_str});         		
	    		// Runs asynchronously. The reply arrives in onFinishMobizHttpRequest, which
	    		// decides whether the screen closes.
	    		new MobizHttpRequest(getActivity(), getTag(), "전송 중...", "SEND", false).execute(hs1);
	    		
		    } catch (Exception e) {
	    		MobizCommon.showMessage(getActivity(), "전송이 실패 하였습니다");
			    Log.e("delete sql : ", e.getMessage());
		    }
		} else {
			MobizCommon.showMessage(getActivity(), "정상적인 결제 후 전송하여 주십시오." + "\n" + "결제완료코드가 올바르지 않습니다.");
		}
    	
    }
    
    /**
     * Only starts the payment and saves nothing. The outcome returns through onActivityResult
     * under request code 1.
     */
    private void dataPayment() {
    	if (cbxKind.getSelectedValue().equals("0") && "".equals(m_CustCode)) {
    		MobizCommon.showMessage(getActivity(), "수금 거래처를 선택하여 주십시오.");
    	} else {
	    	try {
	    		
	    		//실제 결제하는 부분 
				Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.bluecheck.ksnet");
				// A null launch intent means the payment app's package is not installed. The
				// dialog's button then opens its store page instead of paying.
				if(i == null) {
					String sTitle 	= getResources().getString(R.string.app_name);
					String sMessage = "블루체크 앱이 설치되어있지 않습니다.\n블루체크 앱을 설치하여 주십시오.";			
		        	String sYes 	= "확인";
		    		new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(sMessage)
		            .setPositiveButton(sYes, new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {
		                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bluecheck.ksnet")));
		                }
		            }).show();
		        } else {   
		        	// Both the TID and PID preference values must be non-empty before the app is
		        	// called. Either one being empty stops here with its own message.
		        	if (mPrefs.getString("KsnetTID","").equals("")) {
		        		MobizCommon.showMessage(getActivity(), "KSNET TID가 존재하지 않습니다.");
		        	} else if (mPrefs.getString("KsnetPID","").equals("")) {
			            MobizCommon.showMessage(getActivity(), "KSNET PID가 존재하지 않습니다.");
		        	} else {
			    		
					ComponentName comp = new ComponentName("com.bluecheck.ksnet", "com.bluecheck.ksnet.SharedActivity");			
					Intent intent = new Intent("BLUE_CHECK_APP");
					intent.putExtra("TR_TYPE", "credit" );  //credit
					intent.putExtra("TID",mPrefs.getString("KsnetTID",""));
					// Amount, tax, tip and installment go out as "0", and the approval number and
					// date go out empty. The values shown afterwards come only from the returned
					// result.
					intent.putExtra("TOTAL_AMOUNT", "0");
					intent.putExtra("TAX", "0");
					intent.putExtra("TIP", "0");
					intent.putExtra("INSTALLMENT", "0");
					intent.putExtra("APPROVAL_NUM", "");
					intent.putExtra("APPROVAL_DATE", "");

					intent.putExtra("TR_REQ_PHONE", mPrefs.getString("KsnetPID",""));
					
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(comp);
					// onActivityResult matches this request code 1 to pick up the result.
					startActivityForResult(intent, 1);
		        }
	   } } catch (Exception e) {
	
	   }
    	}
    }
 
   
	@Override
	public void onDestroy() {
       	super.onDestroy();
	}
	@Override
	public boolean onFragmentBackPress() {
		
		return true;
	}
	/**
	 * Dispatches the three buttons and the two clickable text fields. Any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	      case R.id.btn_close:    
	    	  // Leaving is refused once an approved payment has been stored locally, which is what
	    	  // mIsPayment records.
	    	  if (mIsPayment) {
	    		  MobizCommon.showMessage(getActivity(), "결제 정보가 전송되지 않았습니다.\n[전송] 버튼을 눌러 자료를 전송하여 주십시오.");
	    	  } else {
	    		  getActivity().onBackPressed();
	    	  }
	    	  break;
	      case R.id.tbx_cust_name:
	      	// The picked customer comes back through onFinishCustSearchDialog.
	      	CustSeachDialog custdlg = new CustSeachDialog(true,"",this.getTag());
	      	custdlg.show(getActivity().getSupportFragmentManager(), "CustSeachDialog");
	        break;
	      case R.id.btn_send: 
	    	  dataSend();
	    	  break;
	      case R.id.tbx_date:
	          Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
	          dlg.show();
	          break;
	        case R.id.btn_payment: 
	        	dataPayment();
		    	break;
		    default:
		    	break;
	    }
		
	}
	/**
	 * Takes the customer key, name and business number from the picked row's CUSTSEQ, CUSTNAME and
	 * BIZNO entries.
	 */
	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		m_CustCode = row.get("CUSTSEQ");
		m_CustName = row.get("CUSTNAME");
		m_CustBizNo = row.get("BIZNO");
		tbxCustName.setText(row.get("CUSTNAME"));
		
	}
	/**
	 * Handles the send reply. On failure, the returned text is shown as it is. On success, the
	 * reply is split into ◈-terminated records and each record is checked.
	 */
	@Override
	public void onFinishMobizHttpRequest(boolean success, MobizHttpRequest.resultclass data, String tag) {
		if (success) {
			try {
				dbadapter.open();
				// For example, "200●x◈0●y◈" splits into ["200●x", "0●y"], because split drops the
				// trailing empty string.
				String[] strArray = data.data.split("◈");
				ArrayList<HashMap<Integer, String>> failList = new ArrayList<HashMap<Integer, String>>();   

				for ( int i =0 ; i<strArray.length; i++) {
					// A single trailing ● is removed so that it does not add an empty last field.
					if(strArray[i].endsWith("●")) {
						strArray[i] = strArray[i].substring(0, strArray[i].length()-1);
					}
					// The positive limit keeps inner and trailing empty fields that a plain split
					// would drop. For example, "200●●" is trimmed to "200●", and with a limit of 2
					// it splits to ["200", ""].
					String[] strData = strArray[i].split("●", MobizCommon.getStringCount(strArray[i], '●')+1);
					// A first field of "200" marks a refused record. Its fields are kept by index
					// in failList, but only the list's size is used.
					if (strData[0].equals("200")) {
						HashMap<Integer, String> newrow = new HashMap<Integer, String>();
						for (int j=0; j<strData.length; j++){
							newrow.put(j, strData[j]);
						}
						failList.add(newrow);
						
					}
				}
				dbadapter.close();
				// A refused record is reported and the screen stays, so the payment can be sent again.
				if (failList.size() > 0) {
					// For example, two refused records produce a message with the count 2. Nothing
					// is cleared, so the same record can be sent again.
					MobizCommon.showMessage(getActivity(), String.format("수금내역 %d건의 등록이 실패 하였습니다.\n다시 전송하여 주십시오.", failList.size()));
					return;
				}
				
				// Reached only when no record has first field "200". An empty reply also ends
				// here, since "" splits into one empty record that is not "200".
				String sTitle 	= getResources().getString(R.string.app_name);
				String sMessage = "수금내역 등록이 완료되었습니다.";			
		    	String sYes 	= "확인";
				new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(sMessage)
		        .setPositiveButton(sYes, new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {
		            	getActivity().onBackPressed();

		            }
		        }).show();		
				
			} catch (SQLException se) {
				Log.e(getTag(),"SQL Exception " + se.getMessage());
			} catch (Exception e) {
				Log.e(getTag(),"Exception " + e.getMessage());
			}
		} else {
			// On a failed request, data.data is shown directly as the message.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
	 /**
	  * Only request code 1, from dataPayment, is handled. A null data intent returns without any
	  * change.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  
		 Log.e("PAYDEBUG", "onActivityResult ====================================================");
	     if (requestCode == 1) {
	    	 Log.e("PAYDEBUG", ""+resultCode);
	    	 if (data == null) {
	    		 return;
	    	 }
	    	 // Builds a text dump of the returned extras. String concatenation turns a missing
	    	 // extra into "null". The dump is logged and also stored as one value of the local row
	    	 // below.
	    	 String msg = "TR_TYPE = ";
	    	 msg += data.getStringExtra("TR_TYPE");
	    	 msg += "\nCARD_NUM = ";
	    	 msg += data.getStringExtra("CARD_NUM");
	    	 msg += "\nCARD_NAME = ";
	    	 msg += data.getStringExtra("CARD_NAME");
	    	 msg += "\nTOTAL_AMOUNT = ";
	    	 msg += data.getStringExtra("TOTAL_AMOUNT");
	    	 msg += "\nTAX = ";
	    	 msg += data.getStringExtra("TAX");
	    	 msg += "\nTIP = ";
	    	 msg += data.getStringExtra("TIP");
	    	 msg += "\nINSTALLMENT = ";
	    	 msg += data.getStringExtra("INSTALLMENT");
	    	 msg += "\nRESULT_CODE = ";
	    	 msg += data.getStringExtra("RESULT_CODE");
	    	 msg += "\nRESULT_MSG = ";
	    	 msg += data.getStringExtra("RESULT_MSG");
	    	 msg += "\nAPPROVAL_NUM = ";
	    	 msg += data.getStringExtra("APPROVAL_NUM");
	    	 msg += "\nAPPROVAL_DATE =";
	    	 msg += data.getStringExtra("APPROVAL_DATE");
	    	 msg += "\nSIGN_BM =";
	    	 Log.e("PAYDEBUG", msg);        
	         // Only result code "0" counts as approved. Any other code leaves the fields, the
	         // payment button and mIsPayment as they were, so payment can be tried again.
	         if (data != null && "0".equals(data.getStringExtra("RESULT_CODE"))) {
	             tbxPaymentResCode.setText(data.getStringExtra("RESULT_CODE")); 
	             tbxPaymentResName.setText(data.getStringExtra("RESULT_MSG")); 
	             tbxPaymentResAmount.setText(data.getStringExtra("TOTAL_AMOUNT")); 
	             tbxPaymentResInstallment.setText(data.getStringExtra("INSTALLMENT")); 
	             tbxPaymentResCardNo.setText(data.getStringExtra("CARD_NUM")); 
	             // The approval number and date are trimmed here. Both the stored row and
	             // dataSend's record read them back from these fields.
	             tbxPaymentResApplNo.setText(data.getStringExtra("APPROVAL_NUM").trim()); 
	             tbxPaymentResApplDate.setText(data.getStringExtra("APPROVAL_DATE").trim()); 
	             tbxPaymentResCardCorp.setText(data.getStringExtra("CARD_NAME")); 
	             
	             dbadapter.open();
	             
			 	// Values are passed by position, 31 in all, so their order and count must stay as
			 	// insertData and COLLECTMASTER expect. The installment label turns "0" into the
			 	// lump-sum text and passes any other value through, e.g. "3" stays "3". The result
			 	// dump goes in the 25th position.
			 	String[] bindValues = new String[]{
			 			 MobizCommon.getPK() + mPrefs.getString("EmpSeq", ""),
			 			 "A",
			 			 mPrefs.getString("EmpSeq", ""), 
			 			 tbxDate.getText().toString(), 
			 			 m_CustCode,
			 			 m_CustBizNo,
			 			 tbxPaymentResAmount.getText().toString(), 
			 			 tbxPaymentResCardNo.getText().toString(), 
			 			 "", 
			 			 "", 
			 			 "", 
			 			 "", 
			 			 "", 
			 			 tbxPaymentResApplNo.getText().toString(), 	//승인번호 
			 			 "", 
			 			 "", 
			 			 tbxPaymentResInstallment.getText().toString(), 	//할부개월 
			 			 "", 
			 			 "", 
			 			 "0", 
			 			 "N", 
			 			 tbxPaymentResCardCorp.getText().toString(), 
			 			 tbxPaymentResInstallment.getText().toString().equals("0")? "일시불" : tbxPaymentResInstallment.getText().toString(), 	//할부개월(명칭)
			 			 "Y", 
			 			 msg,										//리턴되는값 저장 
			 			 "", 
			 			 tbxPaymentResApplDate.getText().toString(),
			 			 "", 
			 			 m_ColDivName, 
			 			 m_CustName,
			 			 ""
				 };
				
				 dbadapter.insertData("COLLECTMASTER", bindValues);
	
				 
				 dbadapter.close();
				 
				 // After a stored approval, this screen can no longer start another charge. The
				 // send button stays enabled, and close is now blocked.
				 btnPayment.setEnabled(false);
				 mIsPayment = true;
	        }
	      }
	   }	
	 
	
	
}
