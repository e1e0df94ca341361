/*
 * Shows one stored card payment, cancels it through MobizKicc, prints three cancellation slips on
 * a Bixolon printer and then records the cancellation. The flow runs from btn_cancel to
 * cardCancel, which checks the expiry and asks for confirmation, then to sendCanceldata, which
 * calls KICC and starts printBill with the reply. When printing ends, onPostExecute either updates
 * COLLECTMASTER locally (PDA mode) or calls dataSend, whose server reply comes back in
 * onFinishMobizHttpRequest. Shared state is target (the payment row), cancelResult (the last KICC
 * reply) and sendData, and reprint and resend reuse cancelResult.
 */
package net.milavio.android.medipharm.collect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bixolon.android.library.BxlService;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.MobizKicc;

public class CollectCardCancel extends Fragment implements ItemDetailActivity.ItemDetailListner, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener {
	/**
	 * Written into the activity's WORK_VIEW_TAG in onCreateView.
	 */
	public 	static final String VIEW_TAG = "CollectCardCancel";
	private SharedPreferences mPrefs;
	private String strDate = "";
	private String strBankAccNo = "";
	private String strInName = "";
	private String strInAmt = "";
	private String strCustCode = "";
	/**
	 * Payment row keyed by Korean column names; onCreateView, the KICC call, dataSend and
	 * printbill all read their card and amount values from it.
	 */
	private HashMap<String, String> target = null;
	/**
	 * Reply of the last successful KICC cancel; it stays null until then, and reprint and resend
	 * do nothing while it is null.
	 */
	private HashMap<String, String> cancelResult = null;
	/**
	 * Set true only when a server reply holds a record not starting with "200"; while it stays
	 * false, every finished print run records the cancellation again.
	 */
	private boolean sendData = false;
	/**
	 * Picks read-only fields filled from target versus editable fields, and picks a local database
	 * update versus a server send after printing.
	 */
	private boolean isPDA = true;
	EditText tbxDate = null;
	EditText tbxExpDate = null;
	EditText tbxApplNo = null;
	
	MobizDbAdapter dbadapter = null;
	
	/**
	 * Used when the framework recreates the fragment; onCreate then restores isPDA and target from
	 * the arguments.
	 */
	public CollectCardCancel() {
	}
	public CollectCardCancel(boolean isPDA, HashMap<String, String> target) {
		this.isPDA = isPDA;
		this.target = target;
		// Kept in the arguments too, so a fragment the framework makes again (rotation, restore)
		// cancels the same payment.
		Bundle args = new Bundle();
		args.putBoolean("isPDA", isPDA);
		args.putSerializable("target", target);
		setArguments(args);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only true after recreation through the no-arg constructor, because the other constructor
		// already set target.
		if (target == null && getArguments() != null) {
			isPDA = getArguments().getBoolean("isPDA");
			target = (HashMap<String, String>) getArguments().getSerializable("target");
		}
		// The "CurrentUser" preferences supply TID, EmpHP, EmpSeq, DeptName and EmpName for the
		// KICC call, the upload and the slip header.
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		dbadapter = new MobizDbAdapter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_collect_card_cancel, container, false);
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		//수금전표번호
		((EditText)rootView.findViewById(R.id.tbx_col_no)).setText(target.get("수금전표번호"));
		//거래처명
		((EditText)rootView.findViewById(R.id.tbx_cust_name)).setText(target.get("거래처"));
		//사업자번호
		String bizno = target.get("사업자번호");
		// A 10-digit number gets dashes after the third and fifth digit, e.g. "1234567890" becomes
		// "123-45-67890"; other lengths are shown as stored.
		if(bizno.length() == 10) {
			bizno = bizno.substring(0, 3)+"-"+bizno.substring(3, 5)+"-"+bizno.substring(5); 
		}
		//사업자번호
		((EditText)rootView.findViewById(R.id.tbx_biz_no)).setText(bizno);
		//카드종류
		((EditText)rootView.findViewById(R.id.tbx_card_kind)).setText(target.get("종류"));
		//카드번호
		((EditText)rootView.findViewById(R.id.tbx_card_no)).setText(target.get("카드번호"));
		//유효기간
		((EditText)rootView.findViewById(R.id.tbx_exp_date)).setText(target.get("유효기간"));
		//할부개월
		((EditText)rootView.findViewById(R.id.tbx_halbu)).setText(target.get("할부"));
		//수금액
		((EditText)rootView.findViewById(R.id.tbx_col_amt)).setText(target.get("결제액"));
		//승인번호
		((EditText)rootView.findViewById(R.id.tbx_appl_no)).setText(target.get("승인번호"));
		//승인일자
		tbxDate = (EditText)rootView.findViewById(R.id.tbx_date);
		// These three fields are what sendCanceldata reads, so the cancel uses the values on
		// screen, not the ones in target.
		tbxExpDate = (EditText)rootView.findViewById(R.id.tbx_exp_date);
		tbxApplNo = (EditText)rootView.findViewById(R.id.tbx_appl_no);
		
		if(isPDA) {
			tbxDate.setEnabled(false);
			tbxExpDate.setEnabled(false);
			tbxApplNo.setEnabled(false);
			// The stored approval date is YYMMDD, so "YYMMDD" is shown as "20YY-MM-DD".
			tbxDate.setText("20"+target.get("승인일자").substring(0, 2)+"-"+target.get("승인일자").substring(2, 4)+"-"+target.get("승인일자").substring(4, 6));
		}else {
			tbxDate.setEnabled(true);
			tbxDate.setOnClickListener(this);
			// Outside PDA mode the date starts at today and a tap on the field opens a date
			// picker.
			tbxDate.setText(MobizCommon.getToday());
			tbxExpDate.setEnabled(true);
			tbxApplNo.setEnabled(true);
		}
		/*************************
		 * 버튼 객체에 클릭이벤트를 설정하자.
		 *************************/
		//cancel 버튼
		((Button)rootView.findViewById(R.id.btn_cancel)).setOnClickListener(this);
		//close 버튼 
		((Button)rootView.findViewById(R.id.btn_close)).setOnClickListener(this);
		//출력 버튼
		((Button)rootView.findViewById(R.id.btn_reprint)).setOnClickListener(this);
		//재전송 버튼
		((Button)rootView.findViewById(R.id.btn_resend)).setOnClickListener(this);
		
		return rootView;
	}
	/************************************************
	 * 유효기간을 확인한 후 사용자 확인을 받아 카드 결제 취소를 진행
	 ***********************************************/
	private void cardCancel() {
		//유효기간이 없으면
		if(tbxExpDate.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "유효기간을 입력 하세요.");
		//유효기간의 길이가 4자리가 아니면
		}else if(tbxExpDate.getText().toString().length() != 4) {
			MobizCommon.showMessage(getActivity(), "유효기간은 YYMM 형식의 4자리 입니다.");
		
		//유효기간의 길이가 4자리가 아니면
		}else if(tbxExpDate.getText().toString().length() != 4) {
			MobizCommon.showMessage(getActivity(), "유효기간은 YYMM 형식의 4자리 입니다.");
		
		//유효기간의 길이가 4자리가 아니면
		}else if(tbxExpDate.getText().toString().length() != 4) {
			MobizCommon.showMessage(getActivity(), "유효기간은 YYMM 형식의 4자리 입니다.");
		//유효기간의 월수가 12가 넘으면
		}else if(Integer.parseInt(tbxExpDate.getText().toString().substring(2, 4)) > 12) {
				MobizCommon.showMessage(getActivity(), "카드 유효기간을 확인하세요.\n유효기간은 YYMM 형식입니다.");
		//정상 적이면
		}else {
			
			String alertTitle = getResources().getString(R.string.app_name);
			
			// The confirmation shows the card number and amount exactly as stored in target.
			String buttonMessage = String.format("[카드번호]\n%s\n[수금액]\n%s원 결제취소를 진행 하시겠습니까?",target.get("카드번호"),target.get("결제액"));
			String buttonYes = "예";
			String buttonNo = "아니오";
			new AlertDialog.Builder(getActivity())    //App_Name
				.setTitle(alertTitle)
				.setMessage(buttonMessage)
				.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The cancel request is sent only on "예"; "아니오" just closes the dialog.
						sendCanceldata();
					}          // closing the onClick method
				})               // setPositiveButton
				.setNegativeButton(buttonNo, null)
				.show();
			
		}
	}
	/*****************************************************************************
	 * Description : 카드정보를 KICC로 전송하여 결제취소 후 취소전표 출력
	 ****************************************************************************/
	private void sendCanceldata() {
		// Dashes are stripped from the card and phone numbers and commas from the amount; the
		// screen date "20YY-MM-DD" becomes "20YYMMDD" and substring(2, 8) gives "YYMMDD".
		HashMap<String, String> result = MobizKicc.KICC_Main_Kicc(getActivity(), 3, false
				,target.get("카드번호").replace("-", "")
				,tbxExpDate.getText().toString()//유효기간
				,mPrefs.getString("TID", "")//TID-단말기번호
				,mPrefs.getString("EmpHP", "").replace("-", "")//핸드폰 번호
				,target.get("할부")//할부개월
				,target.get("결제액").replace(",", "")//결제금액
				,tbxApplNo.getText().toString() //승인번호
				,tbxDate.getText().toString().replace("-", "").substring(2, 8));//승인일자
		// A null reply prints nothing and leaves any earlier cancelResult in place.
		if (result != null) {
			cancelResult = result;
			new printBill().execute(new HashMap[] { result });
		}
	}
	/**
	 * Builds one record whose fields are joined by ● and ended by ◈, and posts it as ms_string to
	 * /Collect/CollectRegistration.jsp; the reply arrives in onFinishMobizHttpRequest.
	 */
	private void dataSend(HashMap<String, String> result) {
		try {
			String msString = "ms_string=";
			// The amount is sent with a leading "-" and the approval flag as "N", so the server
			// gets a negative entry; the date is "20" plus the first six characters of R10.
			msString += MobizCommon.getPK()+"●"//모빌리스트 구분코드  
				+mPrefs.getString("EmpSeq", "")+"●"//사원코드
				+mPrefs.getString("TID", "")+"●"//단말기번호
				+target.get("거래처코드")+"●"//거래처코드
				+"20"+result.get("R10").substring(0, 6)+"●"//승인일자 
				+target.get("카드번호")+"●"//카드번호
				+target.get("할부")+"●"//할부개월
				+"-"+target.get("결제액").replace(",", "")+"●"//결제금액
				+result.get("R12")+"●"//승인번호
				+"N●"//승인여부
				+result.get("R15")+"●"//터미널번호 
				+result.get("R16")+"●"//카드사명
				+result.get("R08")+"●"//카드종류 
				+result.get("R18")+"◈";//카드회원번호

			HttpStruct request = new HttpStruct("/Collect/CollectRegistration.jsp" , new String[] {msString});
			new MobizHttpRequest(getActivity(),getTag(),"전송 중...","SEND",false).execute(new HttpStruct[] { request }); 
			
		} catch (Exception e) {
			MobizCommon.showMessage(getActivity(), "전송이 실패 하였습니다");
			Log.e("delete sql : ", e.getMessage());
		}
	}
	@Override
	public boolean onFragmentBackPress() {
		// Returns true in every state, including while a cancel or print is running.
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.tbx_cust_name: {
				CustSeachDialog custSearch = new CustSeachDialog(true,
						mPrefs.getString("EmpSeq", ""), getTag());
				custSearch.show(getActivity().getSupportFragmentManager(),
						"CustSeachDialog");
				break;
			}
		// 닫기 버튼 클릭
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.tbx_date:
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		// Cancel 버튼 클릭
		case R.id.btn_cancel:
			//카드결제취소 
				cardCancel();
			break;
		//재출력버튼
		case R.id.btn_reprint:
			// Reprinting goes through onPostExecute again, so it also records the cancellation
			// while sendData is false.
			if(cancelResult != null)
				new printBill().execute(new HashMap[] { cancelResult });
			break;
		case R.id.btn_resend:
			// Resend is limited to non-PDA mode because PDA mode records the cancellation in the
			// local database instead.
			if(cancelResult != null && isPDA == false) 
				dataSend(cancelResult);
			
			break;
		}
	}
	
	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
		if (result) {
			try{
				dbadapter.open();
				// Trailing ● is trimmed so there is no empty last field, and the limit
				// getStringCount+1 keeps empty inner fields in their positions.
				String[] strArray = data.data.split("◈"); //모빌에서 Record Separate 문자는 ◈
				ArrayList<HashMap<Integer, String>> failList = new ArrayList<HashMap<Integer,String>>();
				HashMap<Integer, String> newrow;
				for (int i = 0; i < strArray.length; i++) {
					if (strArray[i].endsWith("●")) {
						strArray[i] = strArray[i].substring(0,strArray[i].length() - 1);
					}
					String[] strData = strArray[i].split("●", MobizCommon.getStringCount(strArray[i],'●') + 1);
					// Records whose first field is "200" go into failList; any other record sets
					// sendData, which picks the completion message below.
					if (strData[0].equals("200")) {
						newrow = new HashMap<Integer, String>();
						for (int j = 0; j < strData.length; j++) {
							newrow.put(j, strData[j]);
						}
						failList.add(newrow);
					}else {
						sendData = true;
					}
				}
				dbadapter.close();
				String alertTitle = getResources().getString(R.string.app_name);
				String buttonMessage = "카드취소내역 등록이 완료되었습니다.";
				if(!sendData) {
					buttonMessage = "카드취소내역 등록이 실패 하였습니다.\n 재전송 버튼을 눌러 주십시오.";
				}
				String buttonYes = "확인";
				new AlertDialog.Builder(getActivity())    //App_Name
					.setTitle(alertTitle)
					.setMessage(buttonMessage)
					.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}          // closing the onClick method
					})
					.show();
				
			}catch(SQLException se) {
				Log.e(getTag(),"SQL Exception "+se.getMessage());
			}catch(Exception e){
				Log.e(getTag(),"Exception "+e.getMessage());
			}
		}else {
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
	/**********************************
	 * 카드취소전표 출력
	 *******************************/
	private class printBill extends AsyncTask<HashMap<String, String>, String, Boolean> {
		BxlService mBxlService = new BxlService();
		String resultMsg = "";
		private ProgressDialog dlg = null;

		@Override
		protected void onPreExecute() {
			dlg = ProgressDialog.show(getActivity(), "", "프린터 연결중...", true,
					false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The recording below runs whether printing succeeded or failed.
			if(!result)
				MobizCommon.showMessage(getActivity(), resultMsg);
			
			dlg.dismiss();
			if(!sendData) {
				if(isPDA) {
					// 수금전표번호
					try {
						dbadapter.open();
						// Marks the COLLECTMASTER row whose PK is the slip number as ISPAYMENT "N"
						// and stores the cancel's R12 and R10 in APPLNO and RESAPPLDATE.
						dbadapter.updateData("COLLECTMASTER", new String[] { "ISPAYMENT","APPLNO","RESAPPLDATE" },
								new String[] { "N",cancelResult.get("R12"),cancelResult.get("R10") }, "PK = '"+target.get("수금전표번호")+"'");
						dbadapter.close();
					} catch (SQLException se) {
						Log.e(getTag(), se.getMessage());
					}
				}else {
					dataSend(cancelResult);
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			dlg.setMessage(values[0]);
		}

		@Override
		protected Boolean doInBackground(HashMap<String, String>... params) {
			Boolean result = false;
			mBxlService = new BxlService();
			// Connect returning anything but 0 counts as failure and nothing is printed.
			if (mBxlService.Connect() != 0) { // 블루투스 장비 와 연결을 시도 한다.
				resultMsg = "프린터 연결 실패";
				result = false;
			} else {
				publishProgress("프린트 중...");
				int returnValue = printbill(params[0].get("R10"),params[0].get("R16"),params[0].get("R26")
						,target.get("유효기간")
						,target.get("할부")
						,target.get("결제액")
						,params[0].get("R12")
						,target.get("거래처")
						,target.get("사업자번호"),false);
				if (returnValue != 0) {
					resultMsg = "[프린트 에러]프린터 상태를 확인하세요.";
					result = false;
					// After a print error the connection is closed, and that call's own result
					// does not change the message.
					mBxlService.Disconnect(); // 블루투스 연결 해지
				} else {
					publishProgress("프린터 연결 해지...");
					if (mBxlService.Disconnect() != 0) {
						resultMsg = "[프린트 에러]연결을 끊는중 에러가 발생했습니다. 출력물을 확인하세요.";
						result = false;
					} else {
						result = true;
						mBxlService = null;
					}
				}
			}
			return result;
		}
		/*******************
		 * 프린트 출력 (고객용, 은행/카드사용, 본사용 3장)
		 * 
		 * @return 0 이면 정상, 그외는 프린터 에러 코드
		 *******************/
		private int printbill(String dGetDateTime, String sCardIssuer, String sCardCode3,
				String sValidDate, String iQuota, String lAmount,
				String sApprovalNumber, String strCustName, String strCustNo, boolean isSign) {
		
			String strValidDate = sValidDate+ " (YYMM)";
			String strQuota = "일시불";
			// "0" prints as 일시불 and any other count such as "3" as "3 개월"; the value must parse as
			// an integer.
			if (Integer.parseInt(iQuota) != 0){
				strQuota = iQuota + " 개월";
			}
			String strMoney = lAmount + " 원";
			
				String strSecetCardNum = sCardCode3;
				// Keeps the first eight and last characters, e.g. "1234567812345678" becomes
				// "12345678xxxx5678"; numbers of 13 characters or fewer print as "xxxxxxxx".
				if (strSecetCardNum.length() > 13){
					strSecetCardNum = String.format("%sxxxx%s", strSecetCardNum.substring(0,8), strSecetCardNum.substring(12));
				}else{
					strSecetCardNum = "xxxxxxxx";
				}
			// For a 13-character value the first ten are YYMMDDhhmm, and the century comes from
			// the first two characters of MobizCommon.getToday(), giving "20YY/MM/DD hh:mm".
			if (dGetDateTime.length() == 13){
				dGetDateTime = String.format("%s%s/%s/%s %s:%s", MobizCommon.getToday().substring(0, 2),dGetDateTime.substring(0, 2), dGetDateTime.substring(2, 4), dGetDateTime.substring(4, 6), dGetDateTime.substring(6, 8), dGetDateTime.substring(8, 10));
			}
			String strLine = "--------------------------------";
			String strDoubleLine = "================================";
			String strCutLine = "----------- 절 취 선 -----------";
			String strTitle = "";
			String strSubTitle = "";
			
			//작업 구분 
			String strPaymentDiv = "취소";
			if (strPaymentDiv.equals("승인")){
				strTitle = "카드승인전표\n";
			}else{
				strTitle = "카드취소전표\n";
				// A cancellation slip prints the amount as negative, e.g. "50,000 원" becomes
				// "-50,000 원".
				strMoney = "-" + strMoney;
			}
			
			int nPrintCnt = 3;
			// The header joins company fields from MobizGlobal with the terminal, department,
			// employee and phone from the preferences.
			String strHead = String.format("[상    호] %s\n[대표자명] %s\n[주    소] %s\n[대표전화] %s\n[단말기번호] %s\n[담 당 자] %s\n[연 락 처] %s\n"
									,MobizGlobal.g_strSangho					
									,MobizGlobal.g_strRepNM
									,MobizGlobal.g_strJuso
									,MobizGlobal.g_strTel1
									,mPrefs.getString("TID", "")
									,mPrefs.getString("DeptName", "")+" ( "+mPrefs.getString("EmpName", "")+" )"
									,mPrefs.getString("EmpHP", ""));
			
			String strCust = String.format("[거래처명] %s\n[사업자NO.] %s\n"
									,strCustName.split("-")[0]
									,strCustNo
									);
			String strMid = new String();
			// The masked body replaces the card number with the masked form and the validity with
			// a fixed placeholder; strMid holds the full values.
			String strSecretMid = String.format("[거래종류] %s\n[거래일시] %s\n[카드종류] %s\n[카드번호] %s\n[유효기간] %s\n[결제방법] %s\n[결제금액] %s\n[승인번호] %s\n"
							,"신용구매 매출전표"
							,dGetDateTime
							,sCardIssuer						
							,strSecetCardNum
							,"xx(M) / xx(Y)"
							,strQuota									
							,strMoney
							,sApprovalNumber
							);
			strMid = String.format("[거래종류] %s\n[거래일시] %s\n[카드종류] %s\n[카드번호] %s\n[유효기간] %s\n[결제방법] %s\n[결제금액] %s\n[승인번호] %s\n"
							,"신용구매 매출전표"
							,dGetDateTime
							,sCardIssuer						
							,sCardCode3
							,strValidDate
							,strQuota									
							,strMoney
							,sApprovalNumber
							);
			// Copy 0 is for the customer, copy 1 for the bank or card company and copy 2 for the
			// head office.
			for(int i = 0; i < nPrintCnt; i ++){
				int result = -1;
				
				if (i == 0){
					strSubTitle = "<고객용>\n";
				}else if(i == 1){
					strSubTitle = "<은행/카드사용>\n";
				}else if(i == 2){
					strSubTitle = "<본사용>\n";
				}
				result = mBxlService.PrintText(strTitle, 1, 2, 17);
				if(result != 0) return result;
				result = mBxlService.PrintText(strSubTitle, 1, 0, 0);
				if(result != 0) return result;
				result = mBxlService.PrintText(strLine, 0, 0, 0);
				if(result != 0) return result;
				result = mBxlService.PrintText(strHead, 0, 0, 0);
				if(result != 0) return result;
				result = mBxlService.PrintText(strLine, 0, 0, 0);
				if(result != 0) return result;
			
				if (!strCustName.equals("") && strCustName != null){
					result = mBxlService.PrintText(strCust, 0, 0, 0);
					if(result != 0) return result;
					result = mBxlService.PrintText(strLine, 0, 0, 0);
					if(result != 0) return result;
				}
				// 고객용, 본사용은 카드번호와 유효기간을 가려서 출력
				if (i == 0 || i == 2){
					result = mBxlService.PrintText(strSecretMid, 0, 0, 0);
					if(result != 0) return result;
				}else{
					result = mBxlService.PrintText(strMid, 0, 0, 0);
					if(result != 0) return result;
				}
				result = mBxlService.PrintText(strDoubleLine, 0, 0, 0);
				if(result != 0) return result;
				// The bank/card and head-office copies get a signature label and the MobizGlobal
				// account message.
				if ( i == 1 || i == 2){
					mBxlService.PrintText("[서명]\n", 0, 0, 0);
					mBxlService.PrintText(MobizGlobal.g_strAccMsg+"\n", 0, 0, 0);	
					Environment.getExternalStorageDirectory().getAbsolutePath();
					mBxlService.PrintText("\n", 0, 0, 0);
				}
				mBxlService.PrintText("\n", 0, 0, 0);
				mBxlService.PrintText("\n", 0, 0, 0);
				// A cut line is printed between copies, but not after the last one.
				if(i < 2)
					result = mBxlService.PrintText(strCutLine, 0, 0, 0);
				
				result = mBxlService.LineFeed(2);
				if(result != 0) return result;
				
				try {
					// Each copy is followed by a three-second pause on the background thread
					// before the next one starts.
					Thread.sleep(3000);
				} catch (Exception e) {
					Log.e(getTag(), e.getMessage());
				} 
			}
			return 0;
		}
		
	}

}
