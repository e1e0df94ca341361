/*
 * Shows one customer's row from the local CUST table in a full-screen dialog, and lets the user
 * edit the medical number, mobile number and e-mail. The row is picked by the CUSTSEQ passed in as
 * pk, and onCreateView fills every field from one query. Saving runs in a fixed order: dataSavePre
 * checks the address and asks for confirmation, dataSave sends the change to the server, and only
 * a successful reply in onFinishMobizHttpRequest leads dataUpdateLocal to write the same values
 * into the local row. The fields tbxMedicalNo, tbxHP, tbxMail1 and tbxMail2 are bound in
 * onCreateView and read later by the save methods, so those methods need the view to exist.
 */
package net.milavio.android.medipharm.cust;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

public class CustDetail extends DialogFragment
		implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener {
	public static String VIEW_TAG = "CustDetail";
	/**
	 * Key of the shown customer, used in both the select and the update where clauses; it stays
	 * empty when neither constructor nor arguments set it.
	 */
	String PK = "";
	EditText tbxTEL = null;
	EditText tbxMedicalNo = null;
	EditText tbxHP = null;
	EditText tbxMail1 = null;
	EditText tbxMail2 = null;
	private MobizDbAdapter dbadapter = null;

	View rootView = null;
	comboBox cbxMail = null;

	public CustDetail() {
	}

	public CustDetail(String pk) {
		PK = pk;
		// Kept in the arguments too, so a dialog the framework makes again (rotation, restore)
		// shows the same customer.
		Bundle args = new Bundle();
		args.putString("pk", pk);
		setArguments(args);
	}

    private SharedPreferences mPrefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style is set before the dialog is built, so the dialog has no frame and uses the app
		// theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
		super.onCreate(savedInstanceState);
		// The argument overrides the field, so a dialog rebuilt with the no-argument constructor
		// still gets its key.
		if (getArguments() != null) PK = getArguments().getString("pk");
		// The "EmpSeq" kept in these preferences is sent as the last value of the save request.
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE); 
		dbadapter = new MobizDbAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cust_detail, container, false);
        getDialog().getWindow().setGravity(Gravity.CENTER);		
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
    	p.width =  WindowManager.LayoutParams.MATCH_PARENT;
    	p.height = WindowManager.LayoutParams.MATCH_PARENT;     
    	// The keyboard is kept open because the dialog is mainly for editing text fields.
    	p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        getDialog().getWindow().setAttributes(p);
        getDialog().setCanceledOnTouchOutside(true);
		try
		{
			dbadapter.open();
			String strWhere = "CUSTSEQ = '" + PK + "'";
			
			Log.i("Where :", strWhere);
			String[] cols = {"ADDR1", "ADDR2", "BIZNO", "CHANNELNAME", "CUSTNAME", "CREDITLMTAMT", 
					"NOTRECEIPTBOOK", "OWNER", "REMAMT", "ROUNDDAY", "PHONENO", "TRANSCLOSEDATE", 
					"TRANSOPENDATE", "MEDICALNO", "EMAIL", "ZIPCODE", "LASTRECEIPTDATE", 
					"LASTSALESDATE", "MOBILEPHONENO"};
			// Each getString index below follows the position in cols, so a column added to cols
			// must be read at its new index. If no row matches, the first getString throws, the
			// generic catch logs it, and the remaining fields stay blank.
			Cursor cursor = dbadapter.selectData("CUST", cols, strWhere,
					"");
			cursor.moveToFirst();
			
			// elements query
			EditText tbxAddr1 = (EditText) view.findViewById(R.id.info_addr1);
			tbxAddr1.setText(cursor.getString(0));
			
			EditText tbxAddr2 = (EditText) view.findViewById(R.id.info_addr2);
			tbxAddr2.setText(cursor.getString(1));
			
			EditText tbxBizNo = (EditText) view.findViewById(R.id.info_biz_no);
			tbxBizNo.setText(cursor.getString(2));
			
			EditText tbxChannelName = (EditText) view.findViewById(R.id.info_channel_name);
			tbxChannelName.setText(cursor.getString(3));
			
			EditText tbxCustName = (EditText) view.findViewById(R.id.info_cust_name);
			tbxCustName.setText(cursor.getString(4));
			
			EditText tbxLimitAmt = (EditText) view.findViewById(R.id.info_limit_amt);
			tbxLimitAmt.setText(cursor.getString(5));
			
			EditText tbxNotReceiptBook = (EditText) view.findViewById(R.id.info_not_receipt_book);
			tbxNotReceiptBook.setText(cursor.getString(6));
			
			EditText tbxOwner = (EditText) view.findViewById(R.id.info_owner);
			tbxOwner.setText(cursor.getString(7));
			
			EditText tbxRemAmt = (EditText) view.findViewById(R.id.info_rem_amt);
			tbxRemAmt.setText(cursor.getString(8));
			
			EditText tbxRoundDay = (EditText) view.findViewById(R.id.info_round_day);
			tbxRoundDay.setText(cursor.getString(9));
			
			EditText tbxTel = (EditText) view.findViewById(R.id.info_tel);
			tbxTel.setText(cursor.getString(10));
			
			EditText tbxTransCloseDate = (EditText) view.findViewById(R.id.info_trans_close_date);
			tbxTransCloseDate.setText(cursor.getString(11));
		
			EditText tbxTransOpenDate = (EditText) view.findViewById(R.id.info_trans_open_date);
			tbxTransOpenDate.setText(cursor.getString(12));
			
			EditText tbxMedicalNo = (EditText) view.findViewById(R.id.info_medical_no);
			tbxMedicalNo.setText(cursor.getString(13));
			
			// The added "@" gives an address without one, or no address, an empty domain.
			String[] email = ((cursor.isNull(14) ? "" : cursor.getString(14)) + "@").split("@", -1);
			EditText tbxEmail = (EditText) view.findViewById(R.id.info_email);
			tbxEmail.setText(email[0]);
			
			EditText tbxEmail2 = (EditText) view.findViewById(R.id.info_email2);
			tbxEmail2.setText(email[1]);
			
			EditText tbxZipCode = (EditText) view.findViewById(R.id.info_zip_code);
			tbxZipCode.setText(cursor.getString(15));
			
			EditText tbxLastRecepitDate = (EditText) view.findViewById(R.id.info_last_recepit_date);
			tbxLastRecepitDate.setText(cursor.getString(16));
			
			EditText tbxLastSaleDate = (EditText) view.findViewById(R.id.info_last_sale_date);
			tbxLastSaleDate.setText(cursor.getString(17));
			
			EditText tbxMPhone = (EditText) view.findViewById(R.id.info_mphone);
			tbxMPhone.setText(cursor.getString(18));
			
			dbadapter.close();
		} catch (SQLException se) {
			Log.e("SQL Exception : ", se.getMessage());
		} catch (Exception e) {
			Log.e("Exceptin : ", e.getMessage());
		}
		
		// The first entry is the manual-entry choice that the listener below tests for, and the
		// rest are selectable domains.
		String[] domains = new String[]{"직접입력","naver.com", "empas.com","lycos.com","netsgo.com","nate.com","chol.com","dreamwiz.com","freechal.com",
			"gmail.com","hanafos.com","hanmail.net","hanmir.com","hitel.net","hotmail.com","korea.com","netian.com","paran.com",
			"yahoo.co.kr","yahoo.com"};
	    
		ArrayList<HashMap<String,String>> domainData = new ArrayList<HashMap<String,String>>();
		for (int i = 0 ; i < domains.length ; i++)
		{
			// Each domain sits in a map under "NAME", which the combo box uses as both its value
			// and its label.
			HashMap<String, String> node = new HashMap<String, String>();
			node.put("NAME", domains[i]);
			domainData.add(node);
		}
		
		// These are the same views filled above, kept in fields so the save methods can read what
		// the user edited.
		tbxMail1 = (EditText)view.findViewById(R.id.info_email);
		tbxMail2 = (EditText)view.findViewById(R.id.info_email2);
		tbxMedicalNo = (EditText)view.findViewById(R.id.info_medical_no);
		tbxTEL = (EditText)view.findViewById(R.id.info_mphone);
		// The save request and the local update both take the mobile number from tbxHP.
		tbxHP = (EditText)view.findViewById(R.id.info_mphone);
		cbxMail = (comboBox) view.findViewById(R.id.cbx_mail);
        cbxMail.setComboBox("NAME","NAME", domainData);	        
        // The combo box starts on the entry whose name matches the loaded domain.
        cbxMail.setSelectedName(tbxMail2.getText().toString());
        cbxMail.setOnItemSelectedListener(new comboBox.OnItemSelectedListener()
        {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A listed domain is copied into the domain field and locked. The manual-entry
				// choice unlocks the field for typing, and clears it only when it held a listed
				// (locked) domain, so a loaded domain stays.
				if(!cbxMail.getSelectedValue().equals("직접입력"))
				{
					tbxMail2.setText(cbxMail.getSelectedValue());
					tbxMail2.setEnabled(false);
				}
				else
				{
	         		if (!tbxMail2.isEnabled()) tbxMail2.setText("");
	        		tbxMail2.setEnabled(true);
	         	}
				
			}
			
        });
		
		((Button)view.findViewById(R.id.btn_save)).setOnClickListener(this);
		((Button)view.findViewById(R.id.btn_close)).setOnClickListener(this);
		
		return view;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_save:
				dataSavePre();
				break;
				
			case R.id.btn_close:
				dismiss();
				break;
		}
	}
	
	public void dataSave(String mail)
	{
		
		// CUSTSEQ ● MEDICALNO ● EMAIL ● MOBILEPHONENO ● EMPSEQ
		String ms_string = String.format("ms_string=%s●%s●%s●%s●%s",PK,tbxMedicalNo.getText().toString(),mail.toLowerCase(),tbxHP.getText().toString(),mPrefs.getString("EmpSeq", ""));
		
		HttpStruct params = new HttpStruct("/Cust/CustInfoModify.jsp", new String[] { ms_string });
		new MobizHttpRequest(getActivity(), 
			getTag(),
			"거래처 정보 갱신중...",
			mail,
			false).execute(params);
	}
	
	/**
	 * Writes only MEDICALNO, EMAIL and MOBILEPHONENO into the customer's local row. The success
	 * message appears only when no SQLException occurs.
	 */
	public void dataUpdateLocal(String mail)
	{
		try {
			dbadapter.open();
			String[] cols = new String[]{"MEDICALNO", "EMAIL", "MOBILEPHONENO"};
			String[] datas = new String[]{tbxMedicalNo.getText().toString(), mail, tbxHP.getText().toString()};
			String where = String.format("CUSTSEQ = '%s'", PK);
			dbadapter.updateData("CUST", cols, datas, where);
			dbadapter.close();
			MobizCommon.showMessage(getActivity(), "정보 갱신이 완료되었습니다.");
		} catch (SQLException se) {
			Log.e(getTag(), "로컬 저장 에러" + se.getMessage());
		}
		
	}
	
	public void dataSavePre()
	{
		// Either part alone is not enough: "kim" with an empty domain shows the prompt and sends
		// nothing.
		if (tbxMail1.getText().toString().equals("") || tbxMail2.getText().toString().equals(""))
		{ 
			MobizCommon.showMessage(getActivity(), "이메일 주소를 입력하세요.");
		}
		else
		{
			// Declared final so the confirmation listener below can capture the joined address.
			final String email = tbxMail1.getText().toString() + "@" + tbxMail2.getText().toString();
			String alertTitle = getResources().getString(R.string.app_name);
			String buttonMessage = "정보를 수정 하시겠습니까?";
			String buttonYes = "예";
	
			String buttonNo = "아니오";
	
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(alertTitle)
					.setMessage(buttonMessage)
					.setPositiveButton(buttonYes,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dataSave(email);
								}
	
							}).setNegativeButton(buttonNo, null).show();
		}
	}
	
	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
		// The local row changes only after the server accepts the change. On failure the server
		// text is shown and the local data stays as it was.
		if (result)
		{
			dataUpdateLocal(data.param);
			Log.i(getTag(), "저장 완료 메세지" + data.data);
		}
		else
		{
			MobizCommon.showMessage(getActivity(), "거래처 정보 갱신 실패 \n+" + data.data);
		}
	}
	
	@Override
	public boolean onFragmentBackPress() {
		return true;
	}
}
