/*
 * Shows every visit-purpose code for one customer visit in a checkable grid, marks the purposes
 * planned for the visit, and sends the purposes the user checks to the server as the visit result.
 * Visit values come in through the constructor and are saved in the arguments bundle. onCreate
 * reads them back when the fields are empty, and onCreateView builds the grid and calls loadData.
 * Each button tap copies the grid's checked rows into checkedData, which the order and collection
 * buttons test and the back handler uses. Back with checked rows asks whether to send; sendData
 * posts them, and the request callback sets realBackPress and repeats the back press so the screen
 * can close.
 */
package net.milavio.android.medipharm.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.collect.CollectRecepitFragment;
import net.milavio.android.medipharm.order.OrderReceiptFragment;
import net.milavio.android.medipharm.order.OrderReturnFragment;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;

public class VisitResultInputFragment2 extends Fragment implements ItemDetailActivity.ItemDetailListner, CollectRecepitFragment.CollectRecepitListener, View.OnClickListener, MobizHttpRequest.MobizHttpRequestLisener {
	public static final String VIEW_TAG = "VisitResultInputFragment2";
	/**
	 * Sorts grid rows by the MINERNAME value using the default-locale Collator, so names follow
	 * the locale's collation rules rather than raw character codes.
	 */
	private static final Comparator<HashMap<String,String>> myComparator = new Comparator<HashMap<String,String>>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(HashMap<String, String> object1, HashMap<String, String> object2) {
			return collator.compare(object1.get("MINERNAME"),object2.get("MINERNAME"));
		}
	};

	private SharedPreferences mPrefs;

	/**
	 * These six visit values are set by the argument constructor, or copied from the arguments in
	 * onCreate when the system recreates the fragment with the no-argument constructor.
	 */
	private String CustCode = null;	//업체 코드
	private String CustName = null;	//업체명
	private String VisitDate = null;	//방문일자
	private String SeqNo = null;		//일정 SEQNO
	private String Memo = null;		//메모
	private String PurCode = null;	//방문목적 코드

	//버튼들
	Button btnOrder = null;
	Button btnMoney = null;
	Button btnReturn = null;
	Button btnClose = null;

	//Database Column
	private String[] ColDBName	= {"MINERSEQ"	,"MINERNAME"	,"PRESEL"	};

	//Local Database Adapter
	MobizDbAdapter dbadapter;

	//체크 된 데이터 전체
	ArrayList<HashMap<String,String>> checkedData = null;

	//그리드 뷰 object
	GridView gridview  = null;	//방문목적 리스트 GridView

	//강제 백버튼 플래그
	private boolean realBackPress = false;
	/**
	 * Filled by onCollectReceiptFinish with the outcome and message reported back from the
	 * collection screen.
	 */
	private boolean sendSeuccess = false;
	private String sendMessage = "";

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment. Fields stay
	 * null on that path until onCreate copies them from the arguments.
	 */
	public VisitResultInputFragment2() {
	}

	/**
	 * Constructor
	 * @param purcode	: 방문목적 코드
	 * @param custcode 	: 거래처코드
	 * @param custname	: 거래처명
	 * @param visitdate	: 방문일자
	 * @param seqno	: 일정 SEQNO
	 * @param memo	: 메모
	 */
	public VisitResultInputFragment2(String purcode, String custcode, String custname, String visitdate, String seqno, String memo) {
		super();

		CustCode = custcode;
		CustName = custname;
		VisitDate = visitdate;
		SeqNo = seqno;
		Memo = memo;
		PurCode = purcode;
		// The same values are put in the arguments bundle because instance fields do not survive
		// recreation and the bundle does.
		Bundle args = new Bundle();
		args.putString("purcode", purcode);
		args.putString("custcode", custcode);
		args.putString("custname", custname);
		args.putString("visitdate", visitdate);
		args.putString("seqno", seqno);
		args.putString("memo", memo);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen the system re-creates (rotation) takes the plan's values from its arguments.
		if(CustCode == null && getArguments() != null){
			PurCode = getArguments().getString("purcode");
			CustCode = getArguments().getString("custcode");
			CustName = getArguments().getString("custname");
			VisitDate = getArguments().getString("visitdate");
			SeqNo = getArguments().getString("seqno");
			Memo = getArguments().getString("memo");
		}

		// The "CurrentUser" preferences supply EmpSeq, which goes into the order and return keys
		// and into the result string.
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Activity.MODE_PRIVATE);
		
		dbadapter = new MobizDbAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_visit_result_input2, container, false);

		getActivity().getActionBar().setTitle(R.string.title_visit_result);	//타이틀 설정

        ((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;	//현제 작업중인 작업 코드를 지정한다..

        //버튼 초기화
		btnOrder = (Button) rootView.findViewById(R.id.btn_order);
		btnOrder.setOnClickListener(this);
		btnMoney = (Button) rootView.findViewById(R.id.btn_money);
		btnMoney.setOnClickListener(this);
		btnReturn = (Button) rootView.findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(this);
		btnClose = (Button) rootView.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);

		//Grid View 초기화
		gridview = (GridView) rootView.findViewById(R.id.grid_view);	//상세 정보 리스트뷰 초기화
		// Column keys are the row-map keys that loadData produces, so the grid shows MINERNAME
		// (214 wide, left-aligned) and the PRESEL marker (95 wide, centred).
		ArrayList<GridView.column> columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column(ColDBName[1], "방문목적", 214, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		columns.add(new GridView.column(ColDBName[2], "방문예정",95,Gravity.CENTER));

		gridview.setColumns(columns);

		// The data is loaded after setColumns so the rows have columns to fill.
		loadData();

		return rootView;
	}

	/**
	 * Scans checkedData in a straight line and stops at the first row whose MINERSEQ equals
	 * strCode. It returns false when checkedData is null or empty, so before any button tap
	 * nothing counts as checked.
	 */
	private boolean isChecked(String strCode){
		boolean ret = false;
		if(checkedData != null && checkedData.size() > 0){
			for(int i = 0; i < checkedData.size(); i++){
				Log.i("버튼 코드 : 비교 코드", strCode + ":" + checkedData.get(i).get("MINERSEQ"));
				if(checkedData.get(i).get("MINERSEQ").equals(strCode)){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	private void loadData(){
		Log.i("function loadData start:","loadData");

		try{
			Log.i(getTag(),"loadData step1");

			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> listRow;
			dbadapter.open();

			StringBuilder purList = new StringBuilder();
			// PurCode holds '/'-separated codes. The limit of -1 keeps trailing empty entries, so
			// "01/03/" becomes '01','03','' after each part is quoted by sqlEscapeString. A null
			// PurCode throws here and ends in the generic catch before any data reaches the grid.
			String[] purCodes = PurCode.split("/", -1);
			for (int i = 0; i < purCodes.length; i++) {
				if (i > 0) {
					purList.append(",");
				}
				purList.append(DatabaseUtils.sqlEscapeString(purCodes[i]));
			}

			// 전체 방문목적 목록에 이미 지정된 방문목적 표시(PRESEL='O')를 붙인다
			String strTable = String.format("CODE A " +
                    "   LEFT JOIN ( SELECT 'O' AS PRESEL, " +
					"              MINERSEQ " +
					"               FROM CODE " +
					"              WHERE MINERSEQ IN (%s) " +
                    "           ) B " +
                    "   ON A.MINERSEQ=B.MINERSEQ ", purList.toString());
			// Only the A rows under the purpose major code are listed. B only supplies the 'O'
			// marker for codes in the planned list.
			String strWhere = String.format("A.MAJORSEQ= '%s'", MobizGlobal.PurposeMS);

			// IFNULL turns the marker into an empty string for purposes that were not planned. A
			// planned code such as '01' shows "O", and every other row shows blank.
			Cursor cursor = dbadapter.selectData(strTable, new String[] {"A.MINERSEQ","A.MINERNAME","IFNULL(B.PRESEL,'') AS PRESEL"}, strWhere, "");	//데이터 리스트를 가져온다

			// The do-while reads the first row before it tests anything. An empty result therefore
			// throws on getString and is handled by the catch below.
			cursor.moveToFirst();
			do{
				listRow = new HashMap<String, String>();
				for (int col=0; col<cursor.getColumnCount();col++){
					Log.i(getTag(), String.format("loadData input col %s:%s",cursor.getColumnName(col),cursor.getString(col)));

					// Each row map is keyed by the cursor's column names; the rest of the class
					// reads them back as MINERSEQ, MINERNAME and PRESEL.
					listRow.put(cursor.getColumnName(col),cursor.getString(col));
				}
				listdata.add(listRow);
			}while(cursor.moveToNext());

			//listdata 정렬 -> 이름순
			Collections.sort(listdata, myComparator);

			dbadapter.close();

			Log.i(getTag(),"loadData step2");

			// The data must be in the grid before the loop below, because setCheck addresses rows
			// by their sorted position.
			gridview.setDataWithCheck(listdata, true);


			// Restores earlier checks when the view is rebuilt, for example on returning from an
			// order screen that replaced this one on the back stack. The instance, and so
			// checkedData, outlives its view. Matching is by MINERSEQ, and only the first matching
			// row is checked.
			if(checkedData != null){
				for(int i = 0; i < checkedData.size(); i++){
					String checkseq = checkedData.get(i).get("MINERSEQ");
                    Log.i(getTag(), "checked Data : "+ checkseq);

                    for(int j = 0; j < gridview.getCount(); j++) {
                        Log.i(getTag(), "check Data : "+ gridview.getItem(j).get("MINERSEQ"));

                        if(gridview.getItem(j).get("MINERSEQ").equals(checkseq)){
                            gridview.setCheck(j);

                            break;
                        }
                    }
				}
			}

			Log.i(getTag(),"loadData step3");

		}catch(SQLException e){
			Log.e("SQL Exception : ", e.getMessage());
		}catch(Exception e){
			Log.e("Exceptin : ", e.getMessage());
		}
		Log.i("function end:","loadData");
	}

	@Override
	public boolean onFragmentBackPress() {
		boolean ret = false;

		if(checkedData != null && checkedData.size() > 0){
			if(!realBackPress){
				String alertTitle = getResources().getString(R.string.app_name);
				String Message = "방문 결과 등록 하시겠습니까?";
				String yes = "예";
				String no = "아니오";

				final Activity act = getActivity();

				new AlertDialog.Builder(getActivity())
						.setTitle(alertTitle)
						.setMessage(Message)
						.setPositiveButton(yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								sendData();

							}
						})
						.setNegativeButton(no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

                                realBackPress = true;

								act.onBackPressed();
							}
						}).show();
			}else{
				ret = realBackPress;
			}
		}else{
			MobizCommon.showMessage(getActivity(), "방문결과를 입력 하세요.");
		}

		return ret;
	}

	/**
	 * 방문 결과 전송
	 */
	private void sendData(){
		//방문목적 코드 문자열 셋팅
		String strPurpose = "";
		// checkedData is non-null and non-empty here because sendData is only reached from the
		// dialog, and the dialog only appears in that case.
		for(int i=0; i < checkedData.size(); i++){
			if(i > 0){
				strPurpose += ";";
			}
			strPurpose += checkedData.get(i).get("MINERSEQ");
		}

		//http parameter setting
		//방문일자●사원 SEQ●거래처 코드●거래처명●방문목적 코드(세미콜론(;)으로 구분)●메모●일정 SEQNO
        // Field order is fixed: visit date, employee SEQ, customer code, customer name, purpose
        // codes, memo, schedule SEQNO. The fields are joined by '●' without escaping, so the
        // receiver splits on position. For example, purposes "01" and "03" are sent as "01;03".
        String ms_string = String.format("%s●%s●%s●%s●%s●%s●%s",
                                    VisitDate,
                                    mPrefs.getString("EmpSeq", ""),
                                    CustCode,
                                    CustName,
                                    strPurpose,
                                    Memo,
                                    SeqNo);
        // The whole joined record is sent as the single form parameter ms_string.
        ms_string    = "ms_string=" + ms_string;

		Log.i(getTag(), "SEND PARAM :" + ms_string);

		HttpStruct params = new HttpStruct("/Schedule/VisitResultRegistration.jsp",new String[] {ms_string});
		// The progress text shown during the request is "sending visit result".
		MobizHttpRequest httpRequest = new MobizHttpRequest(getActivity(), getTag(), "방문 결과 전송중...", "", false);
		httpRequest.execute(params);
	}

	@Override
	public void onCollectReceiptFinish(boolean success, String message) {
		if(success){
			MobizCommon.showMessage(getActivity(), message);
		}

		sendSeuccess = success;
		sendMessage = message;
	}

	@Override
	public void onClick(View view) {

		// Taking the checked rows before the switch means isChecked, and any later back press, see
		// the grid as it was at this tap.
		checkedData = gridview.getChecked();

		switch (view.getId()) {
		case R.id.btn_order:	//주문등록

			// The messages treat customer code "0" as a new customer. Order, collection and return
			// are all refused for it.
			if(CustCode.equals("0")){
				MobizCommon.showMessage(getActivity(), "신규거래처는 주문 작업을 하실 수 없습니다.");
			}else{
				// Ordering needs the sales purpose checked. For example, if only the collection
				// purpose is checked, the user gets "not a selected task".
				if(isChecked(MobizGlobal.SellCode)){ //주문등록 일때
					Bundle agument = new Bundle();
					agument.putString("cust_code", CustCode);
					agument.putString("cust_name", CustName);
					// The order key is MobizCommon.getPK() with the employee SEQ appended. The
					// return screen builds its key the same way.
					agument.putString("pk", MobizCommon.getPK() + mPrefs.getString("EmpSeq", ""));
					agument.putString("visit_date", VisitDate);

					Log.i("주문등록 파라미터 ARG_CUST_CODE :", agument.getString("cust_code"));
					Log.i("주문등록 파라미터 ARG_CUST_NAME :", agument.getString("cust_name"));
					Log.i("주문등록 파라미터 ARG_PK :", agument.getString("pk"));
					Log.i("주문등록 파라미터 ARG_VISIT_DATE :", agument.getString("visit_date"));

					// replace plus addToBackStack lets back return to this fragment. Its view is
					// then rebuilt through onCreateView and loadData.
					OrderReceiptFragment fragment = new OrderReceiptFragment();
					fragment.setArguments(agument);

					//오더 등록 화면으로 이동한다.
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.item_detail_container, fragment, "OrderReceiptFragment")
							.addToBackStack(null)
							.commit();
				}else {
					MobizCommon.showMessage(getActivity(), "선택하신 작업이 아닙니다.");
				}
			}
			break;
		case R.id.btn_money:	//수금등록
			if(CustCode.equals("0")){
				MobizCommon.showMessage(getActivity(), "신규거래처는 수금 작업을 하실 수 없습니다.");
			}else{
				// Collection needs the bill purpose checked, and unlike order it passes only the
				// customer code and name.
				if(isChecked(MobizGlobal.BillCode)){ //수금등록 일때
					Bundle agument = new Bundle();
					agument.putString("cust_code", CustCode);
					agument.putString("cust_name", CustName);

					Log.i("주문등록 파라미터 ARG_CUST_CODE :", agument.getString("cust_code"));
					Log.i("주문등록 파라미터 ARG_CUST_NAME :", agument.getString("cust_name"));

					CollectRecepitFragment fragment = new CollectRecepitFragment();
					fragment.setArguments(agument);

					//수금 등록 화면으로 이동한다.
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.item_detail_container, fragment, "CollectRecepitFragment")
							.addToBackStack(null)
							.commit();
				}else {
					MobizCommon.showMessage(getActivity(), "선택하신 작업이 아닙니다.");
				}
			}

			break;
		case R.id.btn_return:	//반품 등록
			if(CustCode.equals("0")){
				MobizCommon.showMessage(getActivity(), "신규거래처는 반품 작업을 하실 수 없습니다.");
			}else{
				// Unlike order and collection, returns do not require any purpose to be checked.
				Bundle agument = new Bundle();
				agument.putString("cust_code", CustCode);
				agument.putString("cust_name", CustName);
				agument.putString("pk", MobizCommon.getPK() + mPrefs.getString("EmpSeq", ""));
				agument.putString("visit_date", VisitDate);

				Log.i("반품등록 파라미터 ARG_CUST_CODE :", agument.getString("cust_code"));
				Log.i("반품등록 파라미터 ARG_CUST_NAME :", agument.getString("cust_name"));
				Log.i("반품등록 파라미터 ARG_PK :", agument.getString("pk"));
				Log.i("반품등록 파라미터 ARG_VISIT_DATE :", agument.getString("visit_date"));

				OrderReturnFragment fragment = new OrderReturnFragment();
				fragment.setArguments(agument);

				//반품 등록 화면으로 이동한다.
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.item_detail_container,fragment, "OrderReturnFragment")
						.addToBackStack(null)
						.commit();
			}
			break;
		case R.id.btn_close:	//닫기
			// Close goes through the activity's back handling instead of popping the fragment
			// directly.
			getActivity().onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFinishMobizHttpRequest(boolean success,
			MobizHttpRequest.resultclass data, String tag) {
		// On success, setting realBackPress before calling onBackPressed again lets
		// onFragmentBackPress return true without asking a second time. On failure the text from
		// data.data is shown and the screen stays open.
		if(success){
			String alertTitle = getResources().getString(R.string.app_name);
			String Message = "방문 결과 등록이 완료되었습니다.";
			String yes = "확인";

			final Activity act = getActivity();

			new AlertDialog.Builder(getActivity())
					.setTitle(alertTitle)
					.setMessage(Message)
					.setPositiveButton(yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

                            realBackPress = true;

                            act.onBackPressed();
						}
					})
					.show();
		}else{
			MobizCommon.showMessage(getActivity(), data.data);
		}

	}
}
