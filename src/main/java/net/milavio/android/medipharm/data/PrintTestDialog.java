/*
 * Test screen for a Bluetooth printer with a magnetic-stripe reader, driven through a static
 * BxlService from the Bixolon library. Choosing reader-on runs AsyncTask_MsrReader, which connects
 * and arms the reader off the UI thread. Its onPostExecute hands the result to printOpendWork,
 * which sets ReaderConn and starts the polling thread (run). That thread reads track 2 about once
 * a second and posts the card number to etCardNo through handler. The print button works only
 * while ReaderConn is true and runs AsyncTask_TestPrint to print a sample slip. Reader-off and
 * onDestroy cancel, disconnect and clear the service, and clearing ReaderConn ends the polling
 * loop.
 */
package net.milavio.android.medipharm.data;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bixolon.android.library.BxlService;

import net.milavio.android.medipharm.R;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizGlobal;

/**
 * 블루투스 프린트 테스트
 *
 */
public class PrintTestDialog extends DialogFragment  implements View.OnClickListener, Runnable {

	/**
	 * Static, so it is shared by every instance. Null means not connected: it is set in
	 * doInBackground and cleared on connect failure, on reader-off and in onDestroy.
	 */
	private static BxlService mBxlService = null;
	private	SharedPreferences mPrefs;
	
	/**
	 * Gates the print button, the polling loop and the reconnect shortcut. It is written on the UI
	 * thread and read by the polling thread.
	 */
	private boolean ReaderConn=false;
	RadioGroup rgReaderONOFF = null;
	protected RadioButton rbReaderY = null;
	protected RadioButton rbReaderN = null;
	Button btnPrint = null;
	Button btnClose = null;
	EditText etCardNo = null;
	
    private Thread cardinputthread = null;
    /**
     * Created along with the fragment on the UI thread, so runnables posted from the polling
     * thread update views there.
     */
    final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created but not started here; printOpendWork starts a new thread when a connection opens
        // and no earlier one still runs.
        cardinputthread = new Thread(this);
		//사원정보 가져오기
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);

	}

	/**
	 * The system calls this to get the DialogFragment's layout, regardless of
	 * whether it's being displayed as a dialog or an embedded fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout to display from XML
		View rootView = inflater.inflate(R.layout.fragment_print_test,
                container);

		getDialog().setTitle("블루투스 프린트 테스트");

		getDialog().getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.WRAP_CONTENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		getDialog().getWindow().setAttributes(p);
		getDialog().setCanceledOnTouchOutside(true);

        etCardNo = (EditText) rootView.findViewById(R.id.etCardNo);
		rbReaderY = (RadioButton) rootView.findViewById(R.id.rb_reader_y);
		rbReaderN = (RadioButton) rootView.findViewById(R.id.rb_reader_n);
		btnPrint = (Button) rootView.findViewById(R.id.btn_print);
		btnClose = (Button) rootView.findViewById(R.id.btn_close);

		rbReaderY.setOnClickListener(this);
		rbReaderN.setOnClickListener(this);
		btnPrint.setOnClickListener(this);
		btnClose.setOnClickListener(this);
        
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_close:
				dismiss();
				break;
			case R.id.rb_reader_y:
				Log.i(getTag(), "OPEN READER");
				new AsyncTask_MsrReader().execute();
				break;
			case R.id.rb_reader_n:
		        // Stops polling first, then cancels the reader and disconnects. The flag is
		        // cleared even when no service exists.
		        if (mBxlService != null) {
					ReaderConn = false;
			        mBxlService.MsrCancel();
			        mBxlService.Disconnect();
			        mBxlService = null;
                }
                ReaderConn = false;
				break;
			case R.id.btn_print:
                // Without a connection, pressing print does nothing.
                if (ReaderConn) {
                    new AsyncTask_TestPrint().execute();
                }
				break;
		}
	}
	
	protected void printOpendWork(boolean isopen) {
		// A false result only clears the flag, and any running poller exits at its next loop
		// check.
		ReaderConn = isopen;
        // Card polling starts only after a successful connect, and only when no polling thread runs.
        if (ReaderConn && !cardinputthread.isAlive()) {
            cardinputthread = new Thread(this);
            cardinputthread.start();

        }
	}

	@Override
	public void run() {
		// Runs while ReaderConn is true (reader off and onDestroy end it); each pass sleeps 1000 ms.
		while (ReaderConn) {
				// The UI thread may set mBxlService to null at any time, so this pass keeps its own reference.
				BxlService service = mBxlService;
				if (ReaderConn==true && service != null) {
					// A result of 0 is treated as card data being available; any other result
					// posts a switch of the radio to reader-off.
					int nResult = service.MsrGetData();
					if (nResult == 0) {
						byte []msrdata2 = service.MsrTrack2();
						if(msrdata2!=null) {
                            // NUL characters are stripped and the track is split on '='. For
                            // example, "1234567890123456=2512..." shows "1234567890123456".
                            final String[] cardinfo=new String(msrdata2).replaceAll("\0", "").split("=");
                            handler.post(new Runnable() {
                                    public void run() {
                                        //여기에 에딧 텍스트에 넣어주는 구문
                                        etCardNo.setText(cardinfo[0]);
                                    }

                            });
                        }
            } else {
                        handler.post(new Runnable() {
                            public void run() {
                                rbReaderN.setChecked(true);

                            }
                        });
					}
				}
					try {
						// 1000이 1초동안 작
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
			}
	}

	@Override
	public void onDestroy() {
	    // Releases the reader when the fragment goes away, clearing ReaderConn first so the poller
	    // stops.
	    if (mBxlService != null){
	    	ReaderConn = false;
	        mBxlService.MsrCancel();                                        // MSR stop
	        mBxlService.Disconnect();                                       // Disconnect bluetooth
	        mBxlService = null;
	     }
		super.onDestroy();
	}

	private class AsyncTask_MsrReader extends AsyncTask<Void, String, Boolean> {
		private ProgressDialog dlg = null;

		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog covers the connect attempt.
			dlg = ProgressDialog.show(getActivity(), "", "프린터 연결중...", true, false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dlg.dismiss();
            if (result){
            	rbReaderY.setChecked(true);
            }
            else {
                // The reference is dropped so the next attempt builds a new service.
                mBxlService = null;
                MobizCommon.showMessage(getActivity(), "프린터 연결 실패");
            	rbReaderN.setChecked(true);
            }
            // Called for both outcomes, so a failure also resets ReaderConn to false.
            printOpendWork(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
            // Already connected: the connect is skipped and true is returned, so printOpendWork
            // starts a poller only if none is alive.
            if (ReaderConn) {
                return true;
            }

            mBxlService = new BxlService();                                 // SDK Service Init
            // The SDK's disconnect wait is set to 300, passed through unchanged.
            mBxlService.setnWaitTimeforDisconnect(300);                     // 시스템 Disconnect timeout 시간을 변경
            int nResult = mBxlService.Connect();                        	// Connect bluetooth
            if (nResult != 0 ){
                return false;
            }
            
            Log.i("블루투스", "커넥션 성공");
    		// Success needs both Connect and MsrReady to return 0.
    		if (mBxlService.MsrReady() != 0) {
    			Log.i("블루투스", "카드리딩대기 실패");
    			return false;
    		} else {
    			Log.i("블루투스", "카드리딩 대기 성공");
    			return true;
    		}

		}
	}

	private class AsyncTask_TestPrint extends AsyncTask<Void, String, Void> {
		private ProgressDialog dialog;
		/**
		 * Only strData4, strData5 and strData6 are assigned in doInBackground. The others stay
		 * empty, so those slip fields print blank.
		 */
		private	String strData1 = "";	// 매출일시
		private	String strData2 = "";	// 카드종류
		private	String strData3 = "";	// 카드번호
		private	String strData4 = "";	// 유효기간
		private	String strData5 = "";	// 결제방법   일시불
		private	String strData6 = "";	// 결제금액
		private	String strData7 = "";	// 승인번호
		private String strData8 = "";    // 거래처명
		private String strData9 = "";    // 사업자번호

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "", "출력 중, 잠시만 기다려주세요...", true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

		    strData4 = "9999 (YYMM)";
		    strData5 = "일시불";
		    // With the empty default, the amount prints as " 원".
		    strData6 = strData6 + " 원";

			String strFontFile = Environment.getExternalStorageDirectory().getAbsolutePath();
			String strLine = "--------------------------------";
			String strDoubleLine = "================================";
			String strSubTitle = "";
			String strTitle = "";
			String strHead = "";
			String strCust = "";
			String strSecretMid = ""; // 거래정보
			String strBtm = "";
			String strMoney = strData6;
			String strPaymentDiv = "승인";
			String strSecret3 = strData3;
			// Numbers longer than 13 characters keep the first 8, replace the next 4 with "xxxx"
			// and keep the rest; for example, "1234567812345678" becomes "12345678xxxx5678".
			// Shorter or empty numbers print as "xxxxxxxx".
			if(strSecret3.length() > 13) {
				strSecret3 = String.format("%sxxxx%s", strSecret3.substring(0,8),  strSecret3.substring(12));
			} else {
				strSecret3 = "xxxxxxxx";
			}

			// A 13-character stamp is reformatted with the first two characters of getToday() as a
			// prefix. For example, "1203041530000" becomes prefix + "12/03/04 15:30".
			if(strData1.length() == 13) {
				strData1 = String.format("%s%s/%s/%s %s:%s",MobizCommon.getToday().substring(0,2),strData1.substring(0,2),strData1.substring(2,4), strData1.substring(4,6),strData1.substring(6,8),strData1.substring(8,10));
			}

			// strPaymentDiv is fixed to "승인" above, so the approval title is chosen. The other
			// branch would print a negated amount.
			if(strPaymentDiv.equals("승인") == true) {
                strTitle = "카드승인전표\n";
            } else{
                strTitle = "카드취소전표\n";
                strMoney = "-"+strMoney;
            }
			strSubTitle = "<테스트>\n";

			// Header fields come from MobizGlobal and from the CurrentUser preferences TID,
			// DeptName, EmpName and EmpHP; any missing preference prints as empty.
			strHead = String.format("[상    호] %s\n[대표자명] %s\n[주    소] %s\n[대표전화] %s\n[단말기번호] %s\n[담 당 자] %s\n[연 락 처] %s\n",
					MobizGlobal.g_strSangho,
					MobizGlobal.g_strRepNM,
					MobizGlobal.g_strJuso,
					MobizGlobal.g_strTel1,
                    mPrefs.getString("TID", ""),
                    mPrefs.getString("DeptName", "") + " ( " + mPrefs.getString("EmpName", "") + " )",
					mPrefs.getString("EmpHP", ""));

			strCust = String.format("[거래처명] %s\n[사업자NO.] %s\n", strData8, strData9);

			// The mid section uses the masked card number and a fixed expiry mask rather than
			// strData4.
			strSecretMid = String.format("[거래종류] %s\n[거래일시] %s\n[카드종류] %s\n[카드번호] %s\n[유효기간] %s\n[결제방법] %s\n[결제금액] %s\n[승인번호] %s\n",
					"신용구매 매출전표",
					strData1,
					strData2,
					strSecret3,
					"xx(M) / xx(Y)",
					strData5,
                    strMoney,
					strData7);

			strBtm = String.format("[거래종류] %s\n[거래일시] %s\n[카드종류] %s\n[카드번호] %s\n[유효기간] %s\n[결제방법] %s\n[결제금액] %s\n[승인번호] %s\n",
					"신용구매 매출전표",
					strData1,
					strData2,
					strData3,
					strData4,
					strData5,
					strMoney,
					strData7);

			// 프린트 출력 메인
			// PrintText(text, alignment, attribute, size)
			mBxlService.PrintText(strTitle, 1, 2, 17);

			// The sections print in order, each followed by a single or double separator line.
			mBxlService.PrintText(strSubTitle, 1, 0, 0);
			// 절취선 출력
			mBxlService.PrintText(strLine, 0, 0, 0);

			mBxlService.PrintText(strHead, 0, 0, 0);
			mBxlService.PrintText(strLine, 0, 0, 0);

			mBxlService.PrintText(strCust, 0, 0, 0);
			mBxlService.PrintText(strLine, 0, 0, 0);

			// 거래정보 출력
			mBxlService.PrintText(strSecretMid, 0, 0, 0);
			mBxlService.PrintText(strDoubleLine, 0, 0, 0);

			mBxlService.PrintText("[서명]\n", 0, 0, 0);
			mBxlService.PrintText(MobizGlobal.g_strAccMsg + "\n\n\n", 0, 0, 0);
			mBxlService.PrintText("\n", 0, 0, 0);

			// Advances the paper after the slip.
			mBxlService.LineFeed(4);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the progress dialog once printing returns.
			dialog.dismiss();
		}
	}

}
