/*
 * Screen for entering a return order: the user picks a customer and items, and each item with its
 * quantity and price becomes an ORDERDETAIL row in the local database under one order key, PK. A
 * grid shows the unsent rows of that key. Send stores an ORDERMASTER row once, packs the unsent
 * detail rows into delimited strings and posts them over HTTP, with a second post to the order
 * endpoint when the kind is 8022006 and the user agrees. On success the HTTP callback marks master
 * and detail rows ISUP 'Y' and leaves the screen. PK, customer and visit flag are set in
 * onCreateView and shared by every insert, reload and send, so onCreateView must run before any
 * button handler.
 */
package net.milavio.android.medipharm.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.ItemSeachDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

/**
 * Dialogs and requests are given this fragment's tag, and their results come back through the
 * callback methods implemented here.
 */
public class OrderReturnFragment extends Fragment implements
		View.OnClickListener, CustSeachDialog.CustSeachDialogLitener,
		ItemSeachDialog.ItemSeachDialogLitener, ItemDetailActivity.ItemDetailListner,
		MobizHttpRequest.MobizHttpRequestLisener {
	public static final String VIEW_TAG = "OrderReturnFragment";
	/**
	 * Argument keys read in onCreate; when both the customer code and PK end up empty, the screen
	 * runs in non-visit mode and makes its own PK.
	 */
	public static final String ARG_PK = "pk";
	public static final String ARG_CUST_CODE = "cust_code";
	public static final String ARG_VISIT_DATE = "visit_date";
	public static final String ARG_CUST_NAME = "cust_name";
	private SharedPreferences mPrefs;
	/**
	 * Becomes true once saveMaster has inserted the ORDERMASTER row without error; send and back
	 * navigation check it so the master is inserted only until one attempt succeeds.
	 */
	private boolean IsRocalSave = false;
	/**
	 * Key shared by the master row and every detail row of this return; taken from the arguments
	 * or built in onCreateView.
	 */
	private String PK = "";
	public String strCustSeq = "";
	private String strCustName = "";
	private String strItemSeq = "";
	private String strItemIsVat = "";
	private String strItemPrice = "";
	private String strVisitDate = "";
	/**
	 * "1" when opened with a customer code or PK, "0" otherwise; stored in ORDERMASTER and sent as
	 * the last ms_string field.
	 */
	private String strIsVisit = "";
	EditText tbxDate = null;
	EditText tbxCustName = null;
	EditText tbxItemName = null;
	EditText tbxItemQty = null;
	EditText tbxItemPrice = null;
	EditText tbxItemTotal = null;
	/**
	 * Last text each watcher wrote back; comparing against it stops a watcher from reformatting
	 * again when its own setText fires onTextChanged.
	 */
	String strTempItemQty = "";
	String strTempItemPrice = "";
	String strTempItemTotal = "";
	Button btnModify = null;
	Button btnInsert = null;
	Button btnSend = null;
	Button btnDelete = null;
	comboBox cbxKind = null;
	CheckBox chbOver = null;
	private MobizDbAdapter dbadapter = null;
	private GridView grid = null;
	private ArrayList<GridView.column> columns = null;
	private String[] ColViewName = { "ITEMNAME", "QTY", "ITEMPRICE", "TOTAL", "CUSTQTY" };
	/**
	 * isUpable becomes true once the exchange question was answered or the kind needs none;
	 * isReturn records a yes answer. Both reset after the requests start.
	 */
	private boolean isUpable = false;
	private boolean isReturn = false;
	/**
	 * Once true, onFragmentBackPress returns true without asking again; set after confirming exit,
	 * when the grid is empty, or after a successful send.
	 */
	private boolean backPress = false;

	/**
	 * Called from the customer search callback; the code goes into saveMaster and ms_string, and
	 * the shown name must be non-empty for dataInsert to proceed.
	 */
	public void setCust(String code, String name) {
		strCustSeq = code;
		tbxCustName.setText(name);
	}

	/**
	 * The price setText fires the price watcher, which reformats the value and recomputes the
	 * total. Focus moves to quantity only when item and customer are both filled.
	 */
	public void setSelectItem(HashMap<String, String> item) {
		tbxItemName.setText(item.get("ITEMNAME").toString());
		strItemSeq = item.get("ITEMSEQ").toString();
		strItemIsVat = item.get("ISVAT").toString();
		tbxItemPrice.setText(item.get("STDPRICE").toString());
		strItemPrice = item.get("STDPRICE").toString();
		if (!tbxItemName.getText().toString().equals("") && 
			!tbxCustName.getText().toString().equals(""))
			tbxItemQty.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() must be non-null; each key is optional and its field keeps the empty
		// default when absent.
		if (getArguments().containsKey(ARG_CUST_CODE))
			strCustSeq = getArguments().getString(ARG_CUST_CODE);
		if (getArguments().containsKey(ARG_PK))
			PK = getArguments().getString(ARG_PK);

		if (getArguments().containsKey(ARG_VISIT_DATE))
			strVisitDate = getArguments().getString(ARG_VISIT_DATE);

		if (getArguments().containsKey(ARG_CUST_NAME))
			strCustName = getArguments().getString(ARG_CUST_NAME);

		// EmpSeq from the CurrentUser preferences feeds the generated PK, the master row and the
		// send string.
		mPrefs = getActivity().getSharedPreferences("CurrentUser",
				Context.MODE_PRIVATE);
		dbadapter = new MobizDbAdapter(getActivity());
		// Four grid columns; TOTAL is computed in the loadData query, not stored.
		columns = new ArrayList<GridView.column>();
		columns.add(new GridView.column("ITEMNAME", "제품명", 70, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("QTY", "수량", 60, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("ITEMPRICE", "단가", 70, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("TOTAL", "합계", 60, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_order_return, container, false);
		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		tbxDate = (EditText) rootView.findViewById(R.id.tbx_date);
		tbxCustName = (EditText) rootView.findViewById(R.id.tbx_cust_name);
		tbxItemName = (EditText) rootView.findViewById(R.id.tbx_item_name);
		tbxItemQty = (EditText) rootView.findViewById(R.id.tbx_item_qty);
		tbxItemPrice = (EditText) rootView.findViewById(R.id.tbx_item_price);
		tbxItemTotal = (EditText) rootView.findViewById(R.id.tbx_item_total);
		btnModify = (Button) rootView.findViewById(R.id.btn_modify);
		btnInsert = (Button) rootView.findViewById(R.id.btn_insert);
		btnSend = (Button) rootView.findViewById(R.id.btn_send);
		btnDelete = (Button) rootView.findViewById(R.id.btn_delete);
		cbxKind = (comboBox) rootView.findViewById(R.id.cbx_kind);
		chbOver = (CheckBox) rootView.findViewById(R.id.chb_over);		
		
		tbxItemPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The formatted text is stored before setText, so the nested onTextChanged sees
				// equal text and stops. Example: typing a digit stores the comma-formatted string,
				// setText fires again with that same string and returns; the cursor then moves to
				// the end and sumItem updates the total.
				if (!s.toString().equals(strTempItemPrice)) {
					strTempItemPrice = MobizCommon.makeStringWithComma(s
							.toString().replace(",", ""), true);
					tbxItemPrice.setText(strTempItemPrice);
					Editable e = tbxItemPrice.getText();
					Selection.setSelection(e, tbxItemPrice.length());
					sumItem();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		tbxItemQty.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same reformat-and-guard as the price watcher; quantity changes also recompute
				// the total.
				if (!s.toString().equals(strTempItemQty)) {
					strTempItemQty = MobizCommon.makeStringWithComma(s
							.toString().replace(",", ""), true);
					tbxItemQty.setText(strTempItemQty);
					Editable e = tbxItemQty.getText();
					Selection.setSelection(e, tbxItemQty.length());
					sumItem();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tbxItemTotal.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The total is only reformatted and calls no sumItem, so it never loops back into
				// price or quantity.
				if (!s.toString().equals(strTempItemTotal)) {
					strTempItemTotal = MobizCommon.makeStringWithComma(s
							.toString().replace(",", ""), true);
					tbxItemTotal.setText(strTempItemTotal);
					Editable e = tbxItemTotal.getText();
					Selection.setSelection(e, tbxItemTotal.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tbxDate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Every date change, including the setText in onCreateView, reloads the grid; the
			// query filters on PK only, so the date value itself doesn't change the rows.
			@Override
			public void afterTextChanged(Editable s) {
				loadData();
			}
		});

		tbxItemName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The chosen row arrives through onFinishItemSeachDialog.
				ItemSeachDialog itemSearchDlg = new ItemSeachDialog(getTag());

				itemSearchDlg.show(fm, "itemSearchDlg");
			}
		});

		btnInsert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dataInsert();
			}
		});
		
		btnModify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dataModify();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dataDelete();
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dataSend();
			}
		});

		// grid is assigned before tbxDate.setText below, because that setText triggers loadData,
		// which writes to the grid.
		grid = (GridView) rootView.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		// No customer and no PK means a return without a visit: the customer field becomes
		// clickable, the date is today and a new PK is made. Otherwise the customer is fixed and
		// the date comes from the arguments.
		if (strCustSeq.equals("") && PK.equals("")) {
			getActivity().setTitle("반품등록(미방문)");
			tbxCustName.setEnabled(true);
			tbxCustName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentManager fm = getActivity()
							.getSupportFragmentManager();
					CustSeachDialog custSearchDlg = new CustSeachDialog(true,
							mPrefs.getString("EmpSeq", ""), getTag());

					custSearchDlg.show(fm, "custSearchDlg");
				}
			});
			strIsVisit = "0";
			getActivity().getActionBar().setTitle(
					R.string.title_non_order_return);
			tbxDate.setText(MobizCommon.getToday());
			// PK is MobizCommon.getPK() with the employee sequence appended, built once per view
			// creation.
			PK = (MobizCommon.getPK() + mPrefs.getString("EmpSeq", ""));
		} else {
			getActivity().setTitle("반품등록(방문)");
			tbxCustName.setEnabled(false);
			strIsVisit = "1";
			getActivity().getActionBar().setTitle(R.string.title_order_return);
			tbxCustName.setText(strCustName);
			tbxDate.setText(getArguments().getString(ARG_VISIT_DATE));
		}

		// Fills the kind combo from CODE rows with major code MobizGlobal.OrderMS and SUBKIND 'R',
		// leaving out minor code 8022008.
		try {
			ArrayList<HashMap<String, String>> kindData = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> listRow;
			dbadapter.open();
			String table = "CODE";
			// 컬럼 설정
			String[] cols = new String[2];
			// 검색조건
			String where = "";

			cols[0] = "MINERSEQ";
			cols[1] = "MINERNAME";
			where = "MAJORSEQ ='" + MobizGlobal.OrderMS
					+ "' AND SUBKIND='R' AND MINERSEQ <> '8022008' ";

			// db에 쿼리 전송
			Cursor c = dbadapter.selectData(table, cols, where, "");
			c.moveToFirst();
			for (;;) {
				listRow = new HashMap<String, String>();
				// Each row becomes a map from column name to string value, the shape setComboBox
				// and the grid take.
				for (int i = 0; i < c.getColumnCount(); i++) {
					listRow.put(c.getColumnName(i), c.getString(i));
				}
				kindData.add(listRow);
				if (!c.moveToNext())
					break;
			}
			cbxKind.setComboBox("MINERSEQ", "MINERNAME", kindData);
			dbadapter.close();
			Log.i("onCreateView","14");
		} catch (SQLException e) {
			Log.e("SQL Exception Kind Code :", e.getMessage());
		}

		// Clears the item inputs and sets the combo's enabled state from the grid count.
		initData();
		return rootView;
	}

	/**
	 * Reads the unsent (ISUP='N') detail rows of the current PK, joins the item name from ITEM and
	 * computes TOTAL as QTY*ITEMPRICE, ordered by item name. Example: QTY 3 and ITEMPRICE 500 show
	 * TOTAL 1500. On a database error the grid gets whatever rows were read before it, possibly
	 * none.
	 */
	private void loadData() {
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		try {
			HashMap<String, String> listRow;
			dbadapter.open();
			String table = "";
			// 컬럼 설정
			String[] cols = new String[3];
			// 검색조건
			String where = "";
			String orderby = "ITEMNAME ASC";

			table = "ORDERDETAIL A LEFT JOIN ITEM B ON A.ITEMSEQ =B.ITEMSEQ";
			cols[0] = "A.*";
			cols[1] = "B.ITEMNAME";

			cols[2] = "A.QTY * A.ITEMPRICE AS TOTAL";

			where += "A.ISUP='N' AND A.PK ='" + PK + "' ";

			Log.i("Where :", where);
			// db에 쿼리 전송
			Cursor c = dbadapter.selectData(table, cols, where, orderby);
			// An empty result skips the loop and leaves an empty list, so the grid is cleared.
			if (c.moveToFirst())
			for (;;) {
				listRow = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					listRow.put(c.getColumnName(i), c.getString(i));
					Log.i("입력데이터 :", c.getColumnName(i) + " / " + c.getString(i));
				}
				listData.add(listRow);
				if (!c.moveToNext())
					break;
			}
			dbadapter.close();
		} catch (SQLException e) {
			Log.e("SQL Exception : ", e.getMessage());
		} catch (Exception e) {
			Log.e("Exceptin : ", e.getMessage());
		}
		grid.setData(listData);
		// The kind stays locked while the grid has rows, so all detail rows of a PK go out under
		// one kind.
		comboState();
	}

	/**
	 * Deletes every ORDERDETAIL row with the selected row's PK and item sequence, so repeated
	 * entries of that item go together; does nothing without a selection.
	 */
	private void dataDelete() {
		if (grid.getSelectedPosition() >= 0) {
			HashMap<String, String> target = grid.getSelectedItem();
			try {
				dbadapter.open();
				String table = "ORDERDETAIL";
				String where = "";
				where = "PK='" + target.get("PK") + "' AND ItemSeq='"
						+ target.get("ITEMSEQ") + "'";

				dbadapter.deleteData(table, where);
				dbadapter.close();
				loadData();
			} catch (SQLException e) {
				Log.e("delete sql : ", e.getMessage());
			}
		}
	}

	/**
	 * Checks customer, item, quantity and price in that order and shows a message for the first
	 * empty one. Otherwise appends one ORDERDETAIL row with commas stripped from price and
	 * quantity.
	 */
	private void dataInsert() {
		if (tbxCustName.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "거래처를 선택하세요.");
		} else if (tbxItemName.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "아이템을 선택하세요.");
		} else if (tbxItemQty.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "아이템 수량을 입력하세요.");
		} else if (tbxItemPrice.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "아이템 단가를 입력하세요.");
		} else {
			try {
				dbadapter.open();
				String table = "ORDERDETAIL";
				// Eleven positional values: PK, 'A', item, price, quantity, VAT flag,
				// near-over-term flag, an empty value, 'N', another empty value and the item name.
				String[] datas = new String[11];
				datas[0] = PK;
				datas[1] = "A";
				datas[2] = strItemSeq;
				datas[3] = tbxItemPrice.getText().toString().replace(",", "");
				datas[4] = tbxItemQty.getText().toString().replace(",", "");
				datas[5] = strItemIsVat;
				datas[6] = chbOver.isChecked() ? "1" : "0";
				datas[7] = "";
				datas[8] = "N";
				datas[9] = "";
				datas[10] = tbxItemName.getText().toString();
				dbadapter.insertData(table, datas);
				dbadapter.close();
				// Re-enables Modify, which dataModify disabled while its row was taken out for
				// editing.
				btnModify.setEnabled(true);
			} catch (SQLException e) {
				Log.e("Detail Data Insert Error :", e.getMessage());
			} catch (Exception e) {
				Log.e("Detail Data Insert Error :", e.getMessage());
			}
			// The grid reloads and the inputs clear after the attempt, whether or not the insert
			// succeeded.
			loadData();
			initData();
		}

	}

	/**
	 * Setting price and quantity fires their watchers, so the total is recomputed for the copied
	 * row. Nothing happens without a selection.
	 */
	private void dataModify() {
		if (grid.getSelectedPosition() >= 0) {
			HashMap<String, String> target = grid.getSelectedItem();
			strItemIsVat = target.get("ISINCLUSEDVAT").toString();
			strItemSeq = target.get("ITEMSEQ").toString();
			tbxItemName.setText(target.get("ITEMNAME").toString());
			tbxItemQty.setText(target.get("QTY").toString());
			tbxItemPrice.setText(target.get("ITEMPRICE").toString());
			// A stored "1" checks the box; any other value leaves it clear.
			chbOver.setChecked(target.get("ISNEAROVERTERM").toString().equals("1") ? true : false);
			
			try {
				dbadapter.open();
				String table = "ORDERDETAIL";
				String where = "";
				where = "PK='" + target.get("PK") + "' AND ItemSeq='"
						+ target.get("ITEMSEQ") + "' AND QTY=? AND ITEMPRICE=? AND ISNEAROVERTERM=?";

				// Modify copies the selected row into the input fields and deletes it from
				// ORDERDETAIL; other rows of the item stay. Identical rows go together, as the grid
				// and the send read them as one line (selectData is DISTINCT). The row exists again
				// only after Insert is pressed. Until then Modify stays disabled.
				dbadapter.deleteData(table, where, new String[] { target.get("QTY"), target.get("ITEMPRICE"), target.get("ISNEAROVERTERM") });
				dbadapter.close();
				loadData();
				btnModify.setEnabled(false);
			} catch (SQLException e) {
				Log.e("delete sql : ", e.getMessage());
			}
		}
	}

	/**
	 * With kind 8022006 this runs in two passes: the first saves the master, asks the exchange
	 * question and returns; either answer sets isUpable and calls dataSend again, which then skips
	 * the question and sends. Other kinds set isUpable and send in one pass. An empty grid only
	 * shows a message.
	 */
	private void dataSend() {
		if (grid.getCount() <= 0) {
			MobizCommon.showMessage(getActivity(), "전송할 데이터가 없습니다.");
		} else {
			// saveMaster runs until it succeeds once; on failure a message shows, but the send
			// still goes ahead.
			if (!IsRocalSave) {
				saveMaster();
			}
			if (!IsRocalSave)
				MobizCommon.showMessage(getActivity(), "데이터 로컬저장 실패");
			if (cbxKind.getSelectedValue().equals("8022006")) {//교환주문일경우 자동주문 입력.
				if (!isUpable) {
					String alertTitle = getResources().getString(
							R.string.app_name);
					String buttonMessage = "교환주문을 입력하시겠습니까?";
					String buttonYes = "예";
					String buttonNo = "아니오";
					new AlertDialog.Builder(getActivity())
							.setTitle(alertTitle).setMessage(buttonMessage)
							.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									isUpable = true;
									isReturn = true;
									dataSend();
								}
							}).setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									isUpable = true;
									isReturn = false;
									dataSend();
								}
							}).show();
					return;
				}
			}else{
				isUpable = true;
			}
			
			try {
				String de_param = "";
				String ms_param = "";
				String table = "ORDERDETAIL";
				String[] strCols = { "PROCESSDIV", "ITEMSEQ", "ITEMPRICE",
										"QTY", "ISINCLUSEDVAT", "ISNEAROVERTERM", "LOTNO" };
				// Selects the rows being sent; it is also handed to MobizHttpRequest, and
				// onFinishMobizHttpRequest uses data.param as the where clause for marking rows
				// sent.
				String strWhere = "PK='" + PK + "' AND ISUP='N'";
				dbadapter.open();
				Cursor c = dbadapter.selectData(table, strCols, strWhere, "");
				// Rows are joined with U+25C8 and columns with U+25CF in strCols order. Example:
				// two rows give r1c1●…●r1c7◈r2c1●…●r2c7, and the row count goes separately as
				// de_cnt.
				de_param = "de_string=";
				c.moveToFirst();
				// Looping on getCount means an empty cursor adds nothing and de_string stays bare.
				for (int i = 0; i < c.getCount(); i++) {
					de_param += (i > 0) ? "\u25c8" : "";
					for (int col = 0; col < c.getColumnCount(); col++) {
						de_param += (col > 0) ? "\u25cf" : "";
						de_param += c.getString(col);
					}
					c.moveToNext();
				}
				// Fields separated by U+25CF: PK, 'A', date, employee, kind, customer and visit
				// flag, the values saveMaster stores apart from its 'N' and 'R'.
				ms_param = "ms_string=" + PK
						+ "\u25cf"
						+ "A"
						+ "\u25cf"
						+ tbxDate.getText().toString()
						+ "\u25cf"
						+ mPrefs.getString("EmpSeq", "")
						+ "\u25cf"
						+ cbxKind.getSelectedValue()
						+ "\u25cf"
						+ strCustSeq
						+ "\u25cf"
						+ strIsVisit;
				Log.i("", ms_param);
				Log.i("", de_param);
				Log.i("", String.valueOf(c.getCount()));

				HttpStruct param = new HttpStruct("/Order/ReturnRegistration.jsp",
						new String[] { ms_param,
						"de_cnt=" + String.valueOf(c.getCount()), de_param });
				new MobizHttpRequest(getActivity(), getTag(), "데이터 전송중...",
						strWhere, false).execute(param);
				
				// After a yes answer the same detail string also goes to the order endpoint, with
				// every 8022006 in ms_string replaced by 8022004; both requests carry the same
				// where clause.
				if (isUpable && isReturn) {// 교환주문일 경우
					param = new HttpStruct(
							"/Order/OrderRegistration.jsp",
							new String[] { ms_param.replaceAll("8022006", "8022004"),// 주문코드구분을 주문으로 변경.
							"de_cnt=" + String.valueOf(c.getCount()), de_param });
					Log.i("GSSHIN", "[교환주문] : " + param.toString());
					new MobizHttpRequest(getActivity(), getTag(), "데이터 전송중...",
							strWhere, false).execute(param);
				}
				
				// Reset so the next send with kind 8022006 asks the question again.
				isUpable = false;
				isReturn = false;
			} catch (SQLException e) {
				Log.e("delete sql : ", e.getMessage());
			} catch (Exception e) {
				Log.e("delete sql : ", e.getMessage());
			}

		}
	}

	/**
	 * Also clears the item sequence and VAT flag, so a new insert needs a new item selection.
	 */
	private void initData() {
		strItemIsVat = "";
		strItemSeq = "";
		tbxItemTotal.setText("");
		tbxItemName.setText("");
		tbxItemPrice.setText("");
		tbxItemQty.setText("");
		chbOver.setChecked(false);
		comboState();
	}

	/**
	 * The kind can be changed only while the grid is empty.
	 */
	private void comboState() {
		if (grid.getCount() > 0) {
			cbxKind.setEnabled(false);
		} else {
			cbxKind.setEnabled(true);
		}
	}

	/**
	 * Multiplies price by quantity after removing commas and writes the double's string form.
	 * Example: price 1,200 and quantity 3 give "3600.0", which the total watcher then reformats.
	 * Either field empty gives "0".
	 */
	private void sumItem() {
		if (tbxItemPrice.getText().toString().length() > 0
				&& tbxItemQty.getText().toString().length() > 0) {
			tbxItemTotal.setText(String.valueOf(Double.parseDouble(tbxItemPrice
					.getText().toString().replace(",", ""))
					* Double.parseDouble(tbxItemQty.getText().toString()
							.replace(",", ""))));
		} else
			tbxItemTotal.setText("0");
	}

	/**
	 * Inserts the master row with fixed 'A', 'N' and 'R' values; IsRocalSave becomes true only
	 * when open, insert and close raise no SQLException.
	 */
	private void saveMaster() {
		try {
			dbadapter.open();
			String table = "ORDERMASTER";
			String[] datas = new String[9];

			datas[0] = PK;
			datas[1] = "A";
			datas[2] = tbxDate.getText().toString();
			datas[3] = mPrefs.getString("EmpSeq", "");
			datas[4] = cbxKind.getSelectedValue();
			datas[5] = strCustSeq;
			datas[6] = "N";
			datas[7] = "R";
			datas[8] = strIsVisit;
			dbadapter.insertData(table, datas);
			dbadapter.close();
			IsRocalSave = true;
		} catch (SQLException e) {
			Log.e("delete sql : ", e.getMessage());
		}
	}

	/**
	 * Saves the master if not done yet and returns early when that fails; otherwise it only logs.
	 */
	public void onBackPressed() {
		if (!IsRocalSave) {
			saveMaster();
			if (!IsRocalSave)
				return;
		}
		Log.i("back Press", "OK");
	}

	@Override
	public void onFinishItemSeachDialog(HashMap<String, String> row) {
		setSelectItem(row);
	}

	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		Log.d("GSSHIN", row.get("CUSTSEQ") + " / " + row.get("CUSTNAME"));
		setCust(row.get("CUSTSEQ"), row.get("CUSTNAME"));
	}

	/**
	 * No view is routed here; each button has its own listener set in onCreateView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			return;
		}
	}

	/**
	 * Returning true lets the back press go through. The first press saves the master if needed
	 * and returns false if that fails; with unsent rows it asks for confirmation and returns
	 * false, and a yes sets backPress and calls onBackPressed again, which now returns true at
	 * once. An empty grid returns true right away.
	 */
	@Override
	public boolean onFragmentBackPress() {
		if (!backPress) {
			if (!IsRocalSave) {
				saveMaster();
				if (!IsRocalSave)
					return false;
			}
			if (grid.getCount() > 0) {
				String alertTitle = getResources().getString(R.string.app_name);
				String buttonMessage = "전송하지 않은 데이터가 있습니다. 종료 하시겠습니까?";
				String buttonYes = "예";
				String buttonNo = "아니오";
				new AlertDialog.Builder(getActivity()).setTitle(alertTitle)
						.setMessage(buttonMessage)
						.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								backPress = true;
								getActivity().onBackPressed();
							}
						}).setNegativeButton(buttonNo, null).show();
			} else {
				backPress = true;
			}
		}
		return backPress;
	}

	/**
	 * On success marks master and detail rows matching data.param as sent, then shows a
	 * confirmation whose button sets backPress and leaves the screen. On failure it shows
	 * data.data.
	 */
	@Override
	public void onFinishMobizHttpRequest(boolean result,
			MobizHttpRequest.resultclass data, String tag) {
		if (result) {
			try {
				dbadapter.open();
				dbadapter.updateData("ORDERMASTER", new String[] { "ISUP" },new String[] { "Y" }, data.param);
				dbadapter.updateData("ORDERDETAIL", new String[] { "ISUP" },new String[] { "Y" }, data.param);
				dbadapter.close();
				String alertTitle = getResources().getString(R.string.app_name);
				String buttonMessage = "정상 등록 되었습니다.";
				String buttonYes = "확인";
				// The activity is captured here because the dialog's button runs later.
				final Activity act = getActivity();
				new AlertDialog.Builder(getActivity()).setTitle(alertTitle)
						.setMessage(buttonMessage)
						.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 'YES'
								backPress = true;
								act.onBackPressed();
							}
						}).show();
			} catch (SQLException se) {
				MobizCommon.showMessage(getActivity(), "로컬 디비에");
				Log.e("onFinishMobizHttpRequest", se.getMessage());
			}
		} else {
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
}
