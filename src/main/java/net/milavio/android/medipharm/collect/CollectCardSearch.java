/*
 * Lists card payment records for a date range, either from the ERP server or from the local
 * COLLECTMASTER table, and lets the user reprint a slip or cancel a selected payment. ERP results
 * arrive as ●-separated fields in ◈-separated rows in onFinishMobizHttpRequest, while local
 * results come straight from the database in loadData; both end up in listData and the grid.
 * Reprinting runs connectReader, which opens the static printer service, and then cardBillPrint,
 * which prints three copies and releases the printer. Cancelling either opens CollectCardCancel
 * or, for masked card numbers, hands off to the external KSNET app. That app's result returns
 * through onActivityResult to dataSend, and the server's SEND reply deletes the local row whose
 * key was kept in mPK.
 */
package net.milavio.android.medipharm.collect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.bixolon.android.library.BxlService;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;

public class CollectCardSearch extends Fragment implements ItemDetailActivity.ItemDetailListner
                                                         , View.OnClickListener
                                                         , MobizHttpRequest.MobizHttpRequestLisener {
    /**
     * Tag that onCreateView writes into the host activity's WORK_VIEW_TAG field.
     */
    public static String VIEW_TAG = "CollectCardSearch";
    EditText tbxDateFrom = null;
    EditText tbxDateTo = null;
    RadioButton rbERP = null;
    RadioButton rbPDA = null;
    GridView gridView = null;

    /**
     * Rows of the last search, keyed by the Korean column names. The fragment instance keeps them
     * when its view is rebuilt, so onCreateView can repaint the grid without searching again.
     */
    ArrayList<HashMap<String, String>> listData = null;
    ArrayList<GridView.column> columns = null;
    private MobizDbAdapter dbadapter = null;
    /**
     * Field order of each ERP reply row: field k is stored under columnsName[k]. The server's
     * column order must therefore match this array, and any row with fewer than these twelve
     * fields aborts the load.
     */
    private String[] columnsName = {"결제일", "거래처", "결제액", "할부", "종류", "카드번호", "유효기간", "승인번호", "수금전표번호", "사업자번호", "승인일자", "거래처코드" };
    /**
     * Printer service shared by the two tasks: connectReader creates and connects it, and
     * cardBillPrint prints with it, then disconnects it and sets it to null.
     */
    private static BxlService mBxlService = null;
    private static final int[] PRODUCT_IDS = {10, 18, 22, 31, 29, 35, 36, 40, 33, 41};

    private static final int Samsung_GalaxyA = 0;
    private static final int Samsung_GalaxyS = 1;
    private static final int HTC_Desire = 2;
    private SharedPreferences mPrefs;
    private PowerManager pm;
    private PowerManager.WakeLock wl;

    /**
     * Collection slip number of the row being cancelled. dataSend sets it, and the SEND reply
     * handler uses it to delete that row from COLLECTMASTER.
     */
    String mPK = "";
    /**
     * Reset at the start of each SEND reply; it decides between the completion dialog, which also
     * deletes the local row, and the resend message.
     */
    private boolean sendData = false;
    private boolean ReaderConn = false;
    private Thread cardinputthread = null;
    private int DeviceMoldel = Samsung_GalaxyS;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(getTag(), "onCreate step1");
        // The adapter is only constructed here; loadData and the SEND handler open and close it
        // around each use.
        dbadapter = new MobizDbAdapter(getActivity());
        // These preferences supply EmpSeq, the KSNET TID and PID, and the header fields printed on
        // slips.
        mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);

        Log.i(getTag(), "onCreate step2");
        /* 데이터 그리드 컬럼 설정 */
        columns = new ArrayList<GridView.column>();
        // Only ten columns are shown. 사업자번호 and 거래처코드 stay in the row maps for printing and for
        // the cancel upload but get no grid column, and each column name matches a columnsName key
        // and a PDA query alias.
        columns.add(new GridView.column("결제일", "결제일", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("거래처", "거래처", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("결제액", "결제액", 100, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        columns.add(new GridView.column("할부", "할부", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("종류", "종류", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("카드번호", "카드번호", 160, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("유효기간", "유효기간", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("승인번호", "승인번호", 80, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("수금전표번호", "수금전표번호", 110, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        columns.add(new GridView.column("승인일자", "승인일자", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        Log.i(getTag(), "onCreate step3");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect_card_search,container, false);
        getActivity().getActionBar().setTitle("카드 입금 내역 조회");
        ((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
        /* View Determination */
        Log.i(getTag(), "onCreateView step1");
        tbxDateFrom = (EditText) view.findViewById(R.id.tbx_date_from);
        tbxDateTo   = (EditText) view.findViewById(R.id.tbx_date_to);
        // Both dates default to today, so a search without picking dates covers only the current
        // day.
        tbxDateFrom.setText(MobizCommon.getToday());
        tbxDateTo.setText(MobizCommon.getToday());
        // Tapping a date box opens a picker through onClick.
        tbxDateFrom.setOnClickListener(this);
        tbxDateTo.setOnClickListener(this);

        rbERP = (RadioButton) view.findViewById(R.id.rb_erp);
        rbPDA = (RadioButton) view.findViewById(R.id.rb_pda);
        Log.i(getTag(), "onCreateView step2");

        Button btn = (Button) view.findViewById(R.id.btn_search);
        btn.setOnClickListener(this);
        btn = (Button) view.findViewById(R.id.btn_reprint);
        btn.setOnClickListener(this);
        btn = (Button) view.findViewById(R.id.btn_card_cancel);
        btn.setOnClickListener(this);
        btn = (Button) view.findViewById(R.id.btn_close);
        btn.setOnClickListener(this);

        /* 리스트 설정 부분 */
        Log.i(getTag(), "onCreateView step4.2");
        gridView = (GridView)view.findViewById(R.id.grid_view);
        // Columns are set before any data, because setData fills rows against these columns.
        gridView.setColumns(columns);

        // listData survives while this fragment is replaced by CollectCardCancel and later popped
        // back, so the earlier results reappear without a new search.
        if (listData != null)
            gridView.setData(listData);
                  
        Log.i(getTag(), "onCreateView step5");
        return view;
    }
    @Override
    public boolean onFragmentBackPress() {
        return true;
    }

    /*
     * OnClickListener Override
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_search:       /* 조회작업 버튼 클릭 이벤트 */
            loadData();
            break;
        case R.id.btn_close:
            getActivity().onBackPressed();
            break;
        case R.id.tbx_date_from:
        case R.id.tbx_date_to:
            Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
            dlg.show();
            break;
        case R.id.btn_reprint:
            // Reprint needs a selected row. The printer is connected first, and printing starts
            // from connectReader.onPostExecute only after Connect() returns 0.
            if (gridView.getSelectedPosition() >= 0)
                new connectReader().execute();
            break;
        case R.id.btn_card_cancel:
            // Cancel needs a selected row. A '*' anywhere after the first character of the card
            // number sends the cancel to the KSNET app; otherwise, including a number with no '*',
            // CollectCardCancel handles it in the app.
            if (gridView.getSelectedPosition() >= 0) {
                /* 카드번호 중간에 * 값이 있으면 블루체크 앱으로 넘어가서 처리 */
                if (gridView.getSelectedItem().get("카드번호").toString().indexOf("*") > 0 ) {
                    PackageManager pm = getActivity().getPackageManager();
                    // A null launch intent means the package is not installed, so the user gets a
                    // dialog whose button opens the app's store listing instead.
                    Intent ksnetApp = pm.getLaunchIntentForPackage("com.bluecheck.ksnet");
                    if ( ksnetApp == null ) {
                        String alertTitle = getResources().getString(R.string.app_name);
                        String buttonMessage = "블루체크 앱이 설치되어있지 않습니다.\n블루체크 앱을 설치하여 주십시오.";
                        String buttonYes = "확인";

                        new AlertDialog.Builder(getActivity())
                        .setTitle(alertTitle)
                        .setMessage(buttonMessage)
                        .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bluecheck.ksnet")));
                        }
                        }).show();
                        // Leaves the switch so that no cancel request is built.
                        break;
                    } else {
	                    /* KsnetTID KsnetPID 체크 */
	                    if (mPrefs.getString("KsnetTID", "").equals("")) {
	                        // Both KSNET ids are required because they fill the TID and
	                        // TR_REQ_PHONE extras below; a missing one stops the cancel with a
	                        // message.
	                        MobizCommon.showMessage(getActivity(), "KSNET TID가 존재하지 않습니다.");
	                        break;
	                    } else if (mPrefs.getString("KsnetPID", "").equals("")) {
	                        MobizCommon.showMessage(getActivity(), "KSNET PID가 존재하지 않습니다.");
	                        break;
	                    }
	                    /* Intent Parameter 정의 */
	                    ComponentName mComp = new ComponentName("com.bluecheck.ksnet", "com.bluecheck.ksnet.SharedActivity"); // ksnet 패키지
	                    // The cancel request reuses the selected row's card number, amount,
	                    // approval number and approval date so the external app can match the
	                    // original approval; tax and tip are sent as "0".
	                    Intent intent = new Intent("BLUE_CHECK_APP");
	                    intent.putExtra("TR_TYPE", "credit_cancel");	/* 거래구분*/
	                    intent.putExtra("TID", mPrefs.getString("KsnetTID", ""));	/* 단말기아이디*/
	                    intent.putExtra("CARD_NUM", gridView.getSelectedItem().get("카드번호").toString());	/* 카드번호 */
	                    intent.putExtra("CARD_NAME", "");
	                    intent.putExtra("TOTAL_AMOUNT", gridView.getSelectedItem().get("결제액").toString());	/* 거래금액(취소금액) */
	                    intent.putExtra("TAX", "0");	/* 부가세 없음 */
	                    intent.putExtra("TIP", "0");	/* TIP 없음 */
	                    intent.putExtra("APPROVAL_NUM", gridView.getSelectedItem().get("승인번호").toString().trim());	/* 원거래 승인번호 */
	                    intent.putExtra("APPROVAL_DATE", gridView.getSelectedItem().get("승인일자").toString().trim());	/* 원거래 승인일시 */
	                    intent.putExtra("TR_REQ_PHONE", mPrefs.getString("KsnetPID", ""));
	                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	                    intent.setComponent(mComp);
	                    // Request code 2 is the only case onActivityResult handles, so a change
	                    // here must be matched there.
	                    startActivityForResult(intent, 2);
                    }
                } else {
                    // The PDA radio state tells CollectCardCancel which source the selected row
                    // came from.
                    CollectCardCancel fragment = new CollectCardCancel(rbPDA.isChecked(), gridView.getSelectedItem());
                    getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment, "CollectCardCancel")
                    .addToBackStack(null).commit();
                }
            }
            break;
        default:
            break;
        }
    }

    /*
     * Activity Result Override
     * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("GSSHIN", "onActivityResult ====================================================" + requestCode);
        switch (requestCode) {
        case	2:
            Log.e("GSSHIN", resultCode+"");
            /* 블루체크 앱에서 결과 없이 돌아온 경우 */
            if (data == null)
                break;
            // The assembled text is only written to the log and never shown to the user.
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
            Log.e("GSSHIN", msg);
            // Only RESULT_CODE "0" triggers the upload, and "0".equals also copes with a missing
            // extra. The CARD_NAME returned by the app becomes the card company fields of the
            // cancel record.
            if ((data != null) && ("0".equals(data.getStringExtra("RESULT_CODE")))) {
                dataSend(data.getStringExtra("CARD_NAME").toString());
            }

            break;
        }
    }


    /*
     * dataSend()
     * 서버 전송 데이터 설정
     */
    private void dataSend(String cardCorp) {
        try {
            // Stored before sending because the SEND reply handler deletes the local row with this
            // slip number.
            mPK = gridView.getSelectedItem().get("수금전표번호").toString();
            String msString = "ms_string=";
            // Fourteen ●-joined fields closed by ◈: a key from MobizCommon.getPK() plus EmpSeq,
            // then EmpSeq, the KSNET TID, the customer code, today with dashes removed, the card
            // number, the installment, the amount with a leading "-" (5000 becomes -5000), the
            // approval number, "N", and then "999" with the card company, twice.
            msString += String.format("%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s●%s◈",
                    (MobizCommon.getPK()+mPrefs.getString("EmpSeq", ""))
                    , mPrefs.getString("EmpSeq", "")
                    , mPrefs.getString("KsnetTID", "")
                    , gridView.getSelectedItem().get("거래처코드").toString()
                    , MobizCommon.getToday().replace("-", "")
                    , gridView.getSelectedItem().get("카드번호").toString()
                    , gridView.getSelectedItem().get("할부").toString()
                    , "-" + gridView.getSelectedItem().get("결제액").toString()
                    , gridView.getSelectedItem().get("승인번호").toString()
                    , "N"
                    , "999"
                    , cardCorp
                    , "999"
                    , cardCorp
                    );
            Log.i("", msString);

            HttpStruct params = new HttpStruct("/Collect/CollectRegistration.jsp", new String[]{ msString });

            // The "SEND" tag returns as data.param, which routes the reply to the deletion branch
            // of onFinishMobizHttpRequest.
            new MobizHttpRequest(getActivity(), getTag(),"전송 중...", "SEND", false).execute(params);
        } catch ( Exception se ) {
            // Any exception while building the record, such as a missing key giving null before
            // toString, shows the failure message and sends nothing.
            MobizCommon.showMessage(getActivity(), "전송이 실패 하였습니다");
            Log.e("delete sql : ", se.getMessage());
        }
    }

    /*
     * 수금등록 작업 처리
     */
    private void receiptBank() {
        // Needs a selected row and refuses rows whose ReceiptNo is non-empty; otherwise it opens
        // CollectBankReceipt for the row and adds that step to the back stack.
        if (gridView.getSelectedPosition() < 0) {
            MobizCommon.showMessage(getActivity(), "수금등록 대상 내역을 선택하여주십시오.");
        } else if (gridView.getSelectedItem().get("ReceiptNo").toString().length() > 0) {
            MobizCommon.showMessage(getActivity(), "이미 수금 된 내역입니다.\nERP에서 수금전표취소 후 재수금 가능합니다.");
        } else {
            CollectBankReceipt fragment = new CollectBankReceipt(gridView.getSelectedItem());
            getActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.item_detail_container, fragment, "CollectBankReceipt")
            .addToBackStack(null).commit();
        }
    }

    /**
     * 카드 입금 내역 조회
     */
    private void loadData() {
        // The grid is cleared first, so a failed or empty search leaves it empty rather than
        // showing older rows.
        gridView.setData(new ArrayList<HashMap<String,String>>());
        if (rbERP.isChecked()) {
                // The ERP request sends from-date, to-date and EmpSeq joined by ●. The empty tag
                // sends the reply into the list-parsing branch of onFinishMobizHttpRequest.
                String params = String.format("%s●%s●%s",
                          tbxDateFrom.getText().toString()
                        , tbxDateTo.getText().toString()
                        , mPrefs.getString("EmpSeq", ""));
            Log.i("params :", params);
            HttpStruct param = new HttpStruct("/Collect/CollectCardSearch.jsp", new String[]{ "up_string=" + params });
            new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false).execute(param);
        } else if (rbPDA.isChecked()) { /* PDA 부분 데이터 조회*/
            try {
                // The aliases equal the columnsName keys, so local rows and ERP rows share one map
                // layout. 사업자번호 comes from a CUST lookup that yields '' when the customer has no
                // number or no CUST row.
                String[] cols = new String[] {
                          "A.COLDATE AS 결제일", "A.CUSTNAME AS 거래처", "A.COLAMT AS 결제액", "A.HALBU AS 할부", "A.CARDCROPNAME AS 종류"
                        , "A.ADMINNO AS 카드번호", "A.EXPDATE AS 유효기간", "A.APPLNO AS 승인번호", "A.PK AS 수금전표번호"
                        , "IFNULL((SELECT IFNULL(BIZNO,'') FROM CUST WHERE A.CUSTSEQ = CUSTSEQ ),'') AS 사업자번호"
                        , "A.RESAPPLDATE AS 승인일자", "A.CUSTSEQ 거래처코드 "
                };
                dbadapter.open();
                // sqlEscapeString quotes both dates, so BETWEEN compares COLDATE as text. Only
                // rows with a non-empty approval number, ISUP='N' and ISPAYMENT='Y' are listed.
                String where = String.format("(A.COLDATE BETWEEN %s AND %s)" +
                        " AND A.APPLNO IS NOT NULL AND A.APPLNO <>'' AND ISUP='N' AND ISPAYMENT='Y'"
                        , DatabaseUtils.sqlEscapeString(tbxDateFrom.getText().toString().toUpperCase())
                        , DatabaseUtils.sqlEscapeString(tbxDateTo.getText().toString().toUpperCase()));
                // Unlike the ERP path, the rows are stored and shown synchronously here.
                listData = dbadapter.selectDataTable("COLLECTMASTER A ", cols, where, "");
                gridView.setData(listData);
                dbadapter.close();
            } catch (SQLException se) {
                Log.e(getTag(), "loadData sql error :" + se.getMessage());
            } catch (Exception e) {
                Log.e(getTag(), "loadData error :" + e.getMessage());
            }
        }
    }
    @Override
    public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
        Log.i("onFinishMobizHttpRequest", data.data);
        if (result) {
            ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
            ArrayList<HashMap<Integer,String>> failList = new ArrayList<HashMap<Integer,String>>();
            // Both reply kinds are split into rows on ◈, and data.param then tells a SEND reply
            // apart from a search reply.
            String rows[] = data.data.split("◈");
            if (data.param.equals("SEND")) {
                Log.e("GSSHIN", "여기 로직 탄다.");
                sendData = false;
                for( int i = 0; i < rows.length; i++ ) {
                    // A trailing ● is stripped, and the split limit is the separator count plus
                    // one so that inner empty fields survive. For example, "200●A●" becomes
                    // "200●A" with one separator and splits into ["200", "A"].
                    if ( rows[i].endsWith("●") )
                        rows[i] = rows[i].substring(0, rows[i].length() -1);
                    // 구분자 개수만큼 분할
                    String[] strData = rows[i].split("●", MobizCommon.getStringCount(rows[i], '●') + 1);
                    /* 수신이 실패 하면 failList에 추가*/
                    if (strData[0].equals("200")) {
                        // A row whose first field is "200" goes into failList, indexed by field
                        // position.
                        HashMap<Integer, String> newrow = new HashMap<Integer, String>();
                        for (int j = 0; j < strData.length; j++) {
                            newrow.put(j, strData[j]);
                        }
                        failList.add(newrow);
                    } else {
                        // Any row of this reply whose first field is not "200" sets sendData, and
                        // only then is the local row deleted.
                        sendData = true;
                    }
                }
                try {
                    String alertTitle = getResources().getString(R.string.app_name);
                    String buttonMessage =  "카드취소내역 등록이 완료되었습니다.";

                    // If no row set sendData, the user is asked to resend and the local row is
                    // kept.
                    if (!sendData) {
                        buttonMessage = "카드취소내역 등록이 실패 하였습니다.\n 재전송 버튼을 눌러 주십시오.";
                    }
                    else {
                        /* 작업 종료 메세지를 표시하고 등록 내역을 삭제한다.*/
                        dbadapter.open();
                        Log.e("GSSHIN", mPK);

                        //카드취소 전표 자료를 삭제
                        String strTable = "COLLECTMASTER";
                        // The delete targets COLLECTMASTER by mPK, whichever source the list came
                        // from; sqlEscapeString quotes the key.
                        String strWhere = "PK =" + DatabaseUtils.sqlEscapeString(mPK);

                        dbadapter.deleteData(strTable, strWhere);
                        dbadapter.close();
                    }

                    String buttonYes = "확인";

                    // The dialog only informs the user; its button does nothing.
                    new AlertDialog.Builder(getActivity())
                    .setTitle(alertTitle)
                    .setMessage(buttonMessage)
                    .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                    }
                    }).show();
                } catch (SQLException se) {
                    Log.e(getTag(), "SQL Exception " + se.getMessage());
                } catch (Exception e) {
                    Log.e(getTag(), "Exception " + e.getMessage());
                }
                // Returning here stops a SEND reply from being parsed as list data.
                return;
            } else {
                if (rows.length > 0) {
                    for(int i = 0; i < rows.length; i++){
                        // Empty pieces, such as one after a trailing ◈, are skipped.
                        if (!rows[i].equals("")) {
                            HashMap<String,String> inputrow = new HashMap<String, String>();
                            // split("●") without a limit drops trailing empty fields, so those
                            // fields count against the twelve-field check below.
                            String[] row = rows[i].split("●");
                            // One short row stops the load: the grid stays cleared and listData
                            // keeps its previous value.
                            if (row.length < columnsName.length ) {
                                MobizCommon.showMessage(getActivity(), "데이터 로드에 실패 하였습니다.");
                                return;
                            }
                            // Fields past the twelfth are ignored.
                            for(int k = 0; k < columnsName.length; k++){
                                Log.i(getTag(), "inputcol " + columnsName[k] + ":" + row[k]);
                                inputrow.put(columnsName[k], row[k]);
                            }
                            listdata.add(inputrow);
                        }
                    }
                    // listData is replaced only after every row has parsed.
                    listData = listdata;
                    gridView.setData(listdata);
                }
            }
        } else {
            // On failure, the text in data.data is shown as the message.
            MobizCommon.showMessage(getActivity(), data.data);
        }
    }
    /**
     * 신용구매매출전표 출력
     */
    protected void printOpendWork() {
        // The argument order fixes strData1 to strData9 in cardBillPrint: approval date, card
        // kind, card number, expiry, installment, amount, approval number, customer and business
        // number.
        new cardBillPrint(
                  gridView.getSelectedItem().get("승인일자")
                , gridView.getSelectedItem().get("종류")
                , gridView.getSelectedItem().get("카드번호")
                , gridView.getSelectedItem().get("유효기간")
                , gridView.getSelectedItem().get("할부")
                , gridView.getSelectedItem().get("결제액")
                , gridView.getSelectedItem().get("승인번호")
                , gridView.getSelectedItem().get("거래처")
                , gridView.getSelectedItem().get("사업자번호")
                , false).execute();
    }


    /**
     * Prints three copies of a credit sale slip for the selected row on the printer connected by
     * connectReader, then disconnects the printer.
     */
    private class cardBillPrint extends AsyncTask<Void, String, Void> {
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

        public cardBillPrint(String strData1,String strData2,String strData3,String strData4,String strData5
                ,String strData6,String strData7,String strData8,String strData9, boolean IsSign) {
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
        /**
         * The non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            // Create ProgressDialog
            dialog = ProgressDialog.show(getActivity(), "",
                    "출력 중, 잠시만 기다려주세요...", true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String gCustTitle = "<고객용>\n";
            String gMidTitle  = "<은행/카드사용>\n";
            String gTailTitle = "<본사용>\n";
            String slipName = "";   // 전표명

            // Labels are appended in place, so from here on these fields hold display text.
            strData4 += " (YYMM)";
            // The installment must be an integer string: "0" prints 일시불 and "3" prints "3 개월". A
            // non-numeric value throws NumberFormatException inside the background task.
            if( Integer.parseInt(strData5) == 0 )
            {
                strData5 = "일시불";
            }
            else
            {
                strData5 += " 개월";
            }
            strData6 += " 원";
            // 카드번호는 중간 4자리 가리기
            String strSecretCardNum = strData3;
            // Numbers longer than 13 characters keep the first eight characters and the text from
            // index 12, hiding indices 8 to 11, so 1234567890123456 prints as 12345678xxxx3456.
            // Shorter numbers print only xxxxxxxx.
            if ( strSecretCardNum.length() > 13)
                strSecretCardNum = String.format("%sxxxx%s", strSecretCardNum.substring(0,8), strSecretCardNum.substring(12));
            else
                strSecretCardNum = "xxxxxxxx";
            // A 13-character approval date is read as two-character groups for year, month, day,
            // hour and minute and printed as CCYY/MM/DD hh:mm, where CC is the first two
            // characters of getToday(). Any other length prints unchanged.
            if ( strData1.length() == 13 )
                strData1 = String.format("%s%s/%s/%s %s:%s", MobizCommon.getToday().substring(0,2),strData1.substring(0,2), strData1.substring(2,4), strData1.substring(4,6), strData1.substring(6,8), strData1.substring(8,10) );
            String lineDash = "--------------------------------";
            String lineDoubleDash = "================================";
            String strCutLine = "----------- 절 취 선 -----------";
            String strMoney = strData6;
            String strCust = "";
            String strSecretMid = "";
            String strMid = "";
            String strHead = "";
            // strPaymentDiv is fixed to the approval value, so the slip title is the approval slip
            // and the amount keeps its sign.
            String strPaymentDiv = "승인";
            if (strPaymentDiv.equals("승인"))
            {
                slipName = "카드승인전표\n";
            }
            else
            {
                slipName = "카드취소전표\n";
                strMoney = "-"+strMoney;
            }
            // The three copies are customer, bank/card company and head office, chosen through
            // midTitle in the loop.
            int nPrintCnt = 3;

            /* 상호 HEAD 부분 처리*/
            strHead = String.format ("[상    호] %s\n" +
                    "[대표자명] %s\n" +
                    "[주    소] %s\n" +
                    "[대표전화] %s\n" +
                    "[단말기번호] %s\n" +
                    "[담 당 자] %s\n" +
                    "[연 락 처] %s\n",
                    MobizGlobal.g_strSangho,
                    MobizGlobal.g_strRepNM,
                    MobizGlobal.g_strJuso,
                    MobizGlobal.g_strTel1,
                    mPrefs.getString("TID", ""),
                    mPrefs.getString("DeptName", "")+" ( "+mPrefs.getString("EmpName", "")+" )",
                    mPrefs.getString("EmpHP", "")
                    );
            // Only the part of the customer name before the first '-' is printed.
            strCust =  String.format("[거래처명] %s\n" +
                    "[사업자NO.] %s\n",
                    strData8.split("-")[0],
                    strData9
                    );
            // Masked body: the card number is masked and the expiry is replaced by a placeholder.
            strSecretMid =  String.format("[거래종류] %s\n" +
                    "[거래일시] %s\n" +
                    "[카드종류] %s\n" +
                    "[카드번호] %s\n" +
                    "[유효기간] %s\n" +
                    "[결제방법] %s\n" +
                    "[결제금액] %s\n" +
                    "[승인번호] %s\n",
                    "신용구매 매출전표",
                    strData1,
                    strData2,
                    strSecretCardNum,
                    "xx(M) / xx(Y)",
                    strData5,
                    strMoney,
                    strData7
                    );
            // Full body with the unmasked card number and expiry, printed only on the bank/card
            // copy.
            strMid =  String.format("[거래종류] %s\n" +
                    "[거래일시] %s\n" +
                    "[카드종류] %s\n" +
                    "[카드번호] %s\n" +
                    "[유효기간] %s\n" +
                    "[결제방법] %s\n" +
                    "[결제금액] %s\n" +
                    "[승인번호] %s\n",
                    "신용구매 매출전표",
                    strData1,
                    strData2,
                    strData3,
                    strData4,
                    strData5,
                    strMoney,
                    strData7
                    );
            for(int i = 0; i < nPrintCnt; i++)
            {
                String midTitle = "";
                if (i == 0 ) { midTitle = gCustTitle; }
                else if (i == 1 ) { midTitle = gMidTitle;}
                else if (i == 2 ) { midTitle = gTailTitle; }

                mBxlService.PrintText(slipName, 1, 2, 17);
                mBxlService.PrintText(midTitle, 1, 0, 0);
                mBxlService.PrintText(lineDash, 0, 0, 0);
                mBxlService.PrintText(strHead, 0, 0, 0);
                mBxlService.PrintText(lineDash, 0, 0, 0);
                // The customer block is printed only when a customer name is present.
                if (!(strData8.equals("")) && (strData8 != null) )
                {
                    mBxlService.PrintText(strCust, 0, 0, 0);
                    mBxlService.PrintText(lineDash, 0, 0, 0);
                }
                // Copies 0 and 2 get the masked body.
                if ((i == 0) || (i == 2))
                    mBxlService.PrintText(strSecretMid, 0, 0, 0);
                else
                    mBxlService.PrintText(strMid, 0, 0, 0);
                mBxlService.PrintText(lineDoubleDash, 0, 0, 0);
                // Signature space and g_strAccMsg appear only on the bank/card and head office
                // copies.
                if (i == 1 || i == 2)
                {
                    mBxlService.PrintText("[서명]\n", 0, 0, 0);
                    mBxlService.LineFeed(4);
                    mBxlService.PrintText(MobizGlobal.g_strAccMsg + "\n", 0, 0, 0);
                }
                mBxlService.PrintText("\n", 0, 0, 0);
                mBxlService.PrintText("\n", 0, 0, 0);
                mBxlService.PrintText("\n", 0, 0, 0);
                // The cut line separates copies, so it is left off after the last one.
                if (i < 2)
                    mBxlService.PrintText(strCutLine, 0, 0, 0);
                mBxlService.LineFeed(2);
                try {
                    // Pauses three seconds after each copy before the next one starts.
                    Thread.sleep(3000);
                }catch (Exception e) {
                    Log.e(getTag(), e.getMessage());
                }
            }
            // Because the static service is disconnected and cleared here, the next reprint must
            // connect again through connectReader.
            mBxlService.Disconnect();
            mBxlService = null;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            Log.d("GSSHIN", "CHECK End / onPostExecute");
        }
    }

    /* 프린터 연결하기 */
    private class connectReader extends AsyncTask<Void, String, Boolean> {
        /**
         * Progress dialog shown while Connect() runs in the background.
         */
        private ProgressDialog dlg = null;
        @Override
        protected void onPreExecute() {
            dlg = ProgressDialog.show(getActivity(), "", "프린터 연결중...", true, false);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // A Connect() result of 0 starts printing from the UI thread; any other value clears
            // the service and shows the failure message.
            dlg.dismiss();
            if (result)
                printOpendWork();
            else {
                mBxlService = null;
                MobizCommon.showMessage(getActivity(), "프린터 연결 실패");
            }
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Each attempt builds a new service and applies setnWaitTimeforDisconnect(300) before
            // connecting.
            mBxlService = new BxlService();
            mBxlService.setnWaitTimeforDisconnect(300);

            if (mBxlService.Connect() == 0)
                return true;
            else
                return false;
        }
    }
}
