/*
 * Shows one bank deposit notice, lets the user pick the customer the deposit belongs to, and sends
 * the pair to the server as a collection record. The deposit arrives as a map, either through the
 * constructor or, when the framework rebuilds the fragment, from the arguments in onCreate. Both
 * paths fill the same string fields, and onCreateView then copies them into the form. Tapping the
 * customer box opens CustSeachDialog, and its choice comes back through onFinishCustSearchDialog,
 * which sets strCustCode. Send builds one delimited record in dataSave and posts it with
 * MobizHttpRequest. onFinishMobizHttpRequest then shows either an error message or a confirmation
 * that closes the screen.
 */
package net.milavio.android.medipharm.collect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;

public class CollectBankReceipt extends Fragment implements
		ItemDetailActivity.ItemDetailListner, CustSeachDialog.CustSeachDialogLitener,
		View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener {

	public static final String VIEW_TAG = "CollectBankReceipt";

	private SharedPreferences mPrefs;

	private String strDate = "";
	private String strBankAccNo = "";
	private String strInName = "";
	private String strInAmt = "";
	private String strCustCode = "";

	/**
	 * Holds the whole deposit row. dataSave reads NotifySeq, NotifySerl, BankSeq and BankAccSeq
	 * from it, so it must be set before Send is pressed.
	 */
	private HashMap<String, String> target = null;

	EditText tbxCustName = null;

	MobizDbAdapter dbadapter = null;

	public CollectBankReceipt() {
	}

	public CollectBankReceipt(HashMap<String, String> target) {
		strDate = target.get("NotifyDate");
		strBankAccNo = target.get("BankAccNo");
		strInName = target.get("Remark");
		strInAmt = target.get("Amt");
		this.target = target;
		// Kept in the arguments too, so a fragment the framework makes again (rotation, restore)
		// shows the same deposit.
		Bundle args = new Bundle();
		args.putSerializable("target", target);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Runs only when the no-argument constructor built this instance, so a fragment built with
		// a row keeps the values it was given.
		if (target == null && getArguments() != null) {
			HashMap<String, String> row = (HashMap<String, String>) getArguments().getSerializable("target");
			strDate = row.get("NotifyDate");
			strBankAccNo = row.get("BankAccNo");
			strInName = row.get("Remark");
			strInAmt = row.get("Amt");
			target = row;
		}

		mPrefs = getActivity().getSharedPreferences("CurrentUser",
				getActivity().MODE_PRIVATE);

		dbadapter = new MobizDbAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_collect_bank_receipt, container, false);

		ItemDetailActivity mDetailListner = (ItemDetailActivity) getActivity();

		// Registers this screen's tag on the host activity; the cast means the fragment works only
		// inside ItemDetailActivity.
		mDetailListner.WORK_VIEW_TAG = VIEW_TAG;

		((EditText) rootView.findViewById(R.id.tbx_date)).setText(strDate);
		((EditText) rootView.findViewById(R.id.tbx_bank_acc_no))
				.setText(strBankAccNo);
		((EditText) rootView.findViewById(R.id.tbx_in_name)).setText(strInName);
		((EditText) rootView.findViewById(R.id.tbx_in_amt)).setText(strInAmt);

		tbxCustName = (EditText) rootView.findViewById(R.id.tbx_cust_name);
		tbxCustName.setOnClickListener(this);

		((Button) rootView.findViewById(R.id.btn_send)).setOnClickListener(this);
		((Button) rootView.findViewById(R.id.btn_close)).setOnClickListener(this);

		return rootView;
	}

	/**
	 * The check reads the name box, not strCustCode. That is enough because
	 * onFinishCustSearchDialog fills the box and strCustCode together.
	 */
	private void dataSave() {
		if (tbxCustName.getText().toString().equals("") == true) {
			MobizCommon
					.showMessage(getActivity(), "수금대상 거래처를 선택하세요.");
		} else {
			// Twenty fields joined by ● and closed by ◈ make one record, and the argument order is
			// the record layout. Commas are dropped from the amount, so "1,250,000" is sent as
			// "1250000".
			String msstring = String.format(
					"%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s◈",
					"", // 은행입출금요청구분코드_Key
					"A", // A:추가 D:삭제 C:변경_구분
					mPrefs.getString("EmpSeq", ""), // 등록자
					strDate, // 입금일자
					strCustCode, // 입금 수금교환처한처코드
					"8017003", // 수금가입처
					strInAmt.replace(",", ""), // 수금금액
					"", // 수금후잔액
					"", // 은행거래처코드
					"", // 계좌번호
					"", // 수금구분
					"", // 예금구분
					"", // 통장번호
					"", // 수금담당
					target.get("NotifySeq"), // 입금객체코드
					target.get("NotifySerl"), // 입금시리얼번호
					"", // 지로저장파일명
					target.get("BankSeq"), // 금융기관코드
					target.get("BankAccSeq"), // 계좌번호코드
					"0"); // 카드고객번호

			HttpStruct param = new HttpStruct("/Collect/CollectRegistration.jsp",
					new String[] { "ms_string=" + msstring });

			// The fragment's tag goes with the request, and the outcome arrives in
			// onFinishMobizHttpRequest.
			new MobizHttpRequest(getActivity(), getTag(), "은행입금내역 전송중...", "", false)
					.execute(param);
		}
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tbx_cust_name:
			// The tag is handed to the dialog too, and its pick comes back in
			// onFinishCustSearchDialog.
			CustSeachDialog custSearchDlg = new CustSeachDialog(true,
					mPrefs.getString("EmpSeq", ""), getTag());
			custSearchDlg.show(
					getActivity().getSupportFragmentManager(),
					"CustSeachDialog");
			break;
		case R.id.btn_close:
			getActivity().onBackPressed();
			break;
		case R.id.btn_send:
			dataSave();
			break;
		}
	}

	@Override
	public void onFinishMobizHttpRequest(boolean results,
			MobizHttpRequest.resultclass data, String tag) {

		// A record the server refused answers "200" in its first field: the screen stays.
		if (results == true && data.data.split("●")[0].equals("200")) {
			MobizCommon.showMessage(getActivity(), "은행입금내역 등록이 실패 하였습니다.\n다시 전송하여 주십시오.");
		} else if (results == true) {
			String alertTitle = getResources().getString(R.string.app_name);
			String buttonMessage = "정상 등록 되었습니다.";
			String buttonYes = "확인";
			// Captured now so the dialog's button can still close the screen after this callback
			// has returned.
			final Activity act = getActivity();

			new AlertDialog.Builder(getActivity())
					.setTitle(alertTitle)
					.setMessage(buttonMessage)
					.setPositiveButton(buttonYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									act.onBackPressed();
								}
							}).show();

		} else {
			// When the request fails, the text in data.data is shown as the message itself.
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}

	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		// Both values are set together, which is what lets dataSave rely on a non-empty name box.
		strCustCode = row.get("CUSTSEQ");
		tbxCustName.setText(row.get("CUSTNAME"));
	}
}
