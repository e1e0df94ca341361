/*
 * Builds an order for one customer on the device and posts it to a server. The user picks a
 * customer and an item through search dialogs, and a server lookup returns the allowed quantity.
 * Each order line is stored as an ORDERDETAIL row under one PK, and a grid shows the rows not yet
 * uploaded, with a running total. Sending inserts the ORDERMASTER row if it is not already saved,
 * joins the pending detail rows and the master fields into delimited strings, and posts them. The
 * reply marks accepted PKs as uploaded and is shown in a result dialog. Every table change reloads
 * the grid through loadData.
 */
package net.milavio.android.medipharm.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.ItemSeachDialog;
import net.milavio.android.medipharm.popdlg.ResultFormDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.comboBox;

/**
 * Handles its own clicks, the results of the customer and item search dialogs, the host's back
 * press and both HTTP calls; replies from both calls arrive in onFinishMobizHttpRequest.
 */
public class OrderReceiptFragment extends Fragment implements View.OnClickListener,CustSeachDialog.CustSeachDialogLitener,ItemSeachDialog.ItemSeachDialogLitener,ItemDetailActivity.ItemDetailListner,MobizHttpRequest.MobizHttpRequestLisener{
	
	/**
	 * Becomes true only after saveMaster inserts the ORDERMASTER row without an SQLException;
	 * dataSend, onDestroy and onFragmentBackPress check it, so that row is inserted at most once.
	 */
	private boolean IsRocalSave = false;	
	public static final String ARG_PK = "pk";
	public static final String ARG_CUST_CODE = "cust_code";
	public static final String ARG_VISIT_DATE = "visit_date";
	public static final String ARG_CUST_NAME = "cust_name";
	public static final String VIEW_TAG = "OrderReceiptFragment";
	
	/**
	 * Key shared by the master row and every detail row of this order; it comes from the
	 * arguments, or onCreateView builds it for a new order.
	 */
	private String PK = "";
	/**
	 * Customer key stored in the master row and sent with the order and the quantity lookup; if it
	 * and PK are both empty, the order is started without a visit.
	 */
	public String strCustSeq = "";
	private String strCustName = "";
	private String strItemSeq = "";
	private String strItemIsVat = "";
	/**
	 * Raw STDPRICE of the last picked item, without grouping commas; the kind combo writes it back
	 * into the price field.
	 */
	private String strItemPrice = "";
	private String strVisitDate = "";
	/**
	 * "0" for an order started without customer and PK, "1" otherwise; saved in the master row and
	 * sent as the last master field.
	 */
	private String strIsVisit = "";
	
	EditText tbxDate = null;  						
	EditText tbxCustName = null;  						
	EditText tbxItemName = null;  						
	EditText tbxItemQty = null;  						
	EditText tbxItemPrice = null;  			
	EditText tbxItemAble = null;  						
	EditText tbxTotalAmt = null;  						
	
	Button btnModify = null;  						
	Button btnInsert = null;  						
	Button btnSend = null;  						
	Button btnDelete = null;  						
	
	comboBox cbxKind = null;  
	
	CheckBox chbOver = null;  						
	
	ArrayList<GridView.column> columns = null;  				
	GridView grid = null;  							
	
	private MobizDbAdapter dbadapter = null;  		
	private SharedPreferences mPrefs;  				
	
	/**
	 * loadData uses indices 1, 2 and 3 (QTY, ITEMPRICE, TOTAL) to compute each row's total.
	 */
	private String[] inputCols = {"ITEMNAME","QTY","ITEMPRICE","TOTAL","CUSTQTY"};
	
	private ArrayList<HashMap<String, String>> kindData = null;
	
	/**
	 * Holds the last text the quantity watcher wrote, so that the watcher's own setText, which
	 * fires onTextChanged again, finds equal text and stops instead of looping.
	 */
	private String tempItemQty = ""; 
	private String tempItemPrice = ""; 
	
	/**
	 * Turns true once leaving is allowed: after the user confirms, when the grid is empty, or
	 * after a send reply. onFragmentBackPress returns it.
	 */
	private boolean backPress = false;
	
	/**
	 * Changing the customer changes the allowed quantity, so the lookup runs again.
	 */
	public void setCust(String CustSeq,String CustName) {
		strCustSeq = CustSeq;
		tbxCustName.setText(CustName);
		GetMultiQty();
	}
	
	/**
	 * STDPRICE must parse as an int. For example, "12500" is shown as "12,500", while strItemPrice
	 * keeps "12500" for the kind combo.
	 */
	public void setSelectItem(HashMap<String, String> item) {
		tbxItemName.setText(item.get("ITEMNAME").toString());
		strItemSeq = item.get("ITEMSEQ").toString();
		strItemIsVat = item.get("ISVAT").toString();
		tbxItemPrice.setText(String.format("%,d", Integer.parseInt((item.get("STDPRICE").toString()))));
		strItemPrice = item.get("STDPRICE").toString();
		GetMultiQty();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTag(),"onCreate step1");
		
		// getArguments() must not be null; each key is optional, and a missing key leaves its
		// field empty.
		if (getArguments().containsKey(ARG_CUST_CODE)) {
			strCustSeq = getArguments().getString(ARG_CUST_CODE);
		}
		if (getArguments().containsKey(ARG_PK)) {
			PK = getArguments().getString(ARG_PK);
		}
		if (getArguments().containsKey(ARG_VISIT_DATE)) {
			strVisitDate = getArguments().getString(ARG_VISIT_DATE);
		}
		if (getArguments().containsKey(ARG_CUST_NAME)) {
			strCustName = getArguments().getString(ARG_CUST_NAME);
		}
		
		// The "CurrentUser" preferences supply EmpSeq, which is used for a new PK, the master row
		// and the customer search.
		mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
		
		dbadapter = new MobizDbAdapter(getActivity());
		
		kindData = new ArrayList<HashMap<String,String>>();
		
		Log.i(getTag(),"onCreate step2");		
		// The column keys must match the map keys loadData fills; the number after each title is
		// its width.
		columns = new ArrayList<GridView.column>();
		
		columns.add(new GridView.column("ITEMNAME","제품명",200,Gravity.LEFT + Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("QTY","수량",80,Gravity.RIGHT + Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("ITEMPRICE","단가",100,Gravity.RIGHT + Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("TOTAL","합계",150,Gravity.RIGHT + Gravity.CENTER_VERTICAL));				
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// After inflating, the view's WORK_VIEW_TAG is set on the host; the cast requires the host
		// to be an ItemDetailActivity.
		View view = inflater.inflate(R.layout.fragment_order_receipt, container,false);	
		
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = this.VIEW_TAG;		
		
		Log.i(getTag(),"onCreateView step1");
		
		tbxDate = (EditText) view.findViewById(R.id.tbx_date);  						
		cbxKind = (comboBox) view.findViewById(R.id.cbx_kind);  
		tbxCustName = (EditText) view.findViewById(R.id.tbx_cust_name);  			
		tbxItemName = (EditText) view.findViewById(R.id.tbx_item_name);  			
		tbxItemQty = (EditText) view.findViewById(R.id.tbx_item_qty);  				
		tbxItemPrice = (EditText) view.findViewById(R.id.tbx_item_price);  				
		tbxItemAble = (EditText) view.findViewById(R.id.tbx_item_able);  				
		tbxTotalAmt = (EditText) view.findViewById(R.id.tbx_total_amt);  				
				
		tbxItemName.setOnClickListener(this);
		tbxItemAble.setOnClickListener(this);
		
		Log.i(getTag(),"onCreateView step2");	
		
		chbOver = (CheckBox) view.findViewById(R.id.chb_over);  						
		
		Log.i(getTag(),"onCreateView step5");	
		
		tbxItemQty.addTextChangedListener(new TextWatcher() {
	        @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	            // Strips the commas, regroups the digits through makeStringWithComma, and stores
	            // the result before setText, so the nested callback sees equal text and returns.
	            if (!s.toString().equals(tempItemQty)) {	 
	            	tempItemQty = MobizCommon.makeStringWithComma(s.toString().replace(",", ""),true);
	            	tbxItemQty.setText(tempItemQty);
	            	
	                Editable e = tbxItemQty.getText();
	                // setText puts the cursor back at the start, so it is moved to the end to let
	                // typing continue.
	                Selection.setSelection(e, tbxItemQty.length());
	            }
	          }

	        @Override
	                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        @Override
	                public void afterTextChanged(Editable s) {}
	    });
		
		tbxItemPrice.addTextChangedListener(new TextWatcher() {
	        @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	            // Same loop guard as the quantity watcher; only the flag passed to
	            // makeStringWithComma differs.
	            if (!s.toString().equals(tempItemPrice)) {	 
	            	tempItemPrice = MobizCommon.makeStringWithComma(s.toString().replace(",", ""),false);
	            	tbxItemPrice.setText(tempItemPrice);
	            	
	                Editable e = tbxItemPrice.getText();
	                Selection.setSelection(e, tbxItemPrice.length());
	            }
	          }

	        @Override
	                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        @Override
	                public void afterTextChanged(Editable s) {}
	    });
		
		Log.i(getTag(),"onCreateView step6");	
		
		btnModify = (Button) view.findViewById(R.id.btn_modify);  						
		btnInsert = (Button) view.findViewById(R.id.btn_insert);  						
		btnSend = (Button) view.findViewById(R.id.btn_send);  						
		btnDelete = (Button) view.findViewById(R.id.btn_delete);  	
		
		btnInsert.setOnClickListener(this);
		btnModify.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		
		Log.i(getTag(),"onCreateView step7");
		
		// No customer and no PK means a new order without a visit: the customer field opens the
		// search, a PK is made, and today's date is used. Otherwise the customer is fixed and the
		// visit date comes from the arguments.
		if(strCustSeq.equals("") && PK.equals("")) {
			tbxCustName.setEnabled(true);
			tbxCustName.setOnClickListener(this);
			strIsVisit = "0";
			getActivity().getActionBar().setTitle(R.string.title_non_order_recepit);
			
			// The PK is MobizCommon.getPK() with the employee seq appended.
			PK = MobizCommon.getPK() + mPrefs.getString("EmpSeq", "");
			
			tbxDate.setText(MobizCommon.getToday());	
		} else {
			tbxCustName.setEnabled(false);
			strIsVisit = "1";
			getActivity().getActionBar().setTitle(R.string.title_order_recepit);
			
			tbxCustName.setText(strCustName);
			
			tbxDate.setText(getArguments().getString(ARG_VISIT_DATE));	
		}
		Log.i(getTag(),"onCreateView step8");
		
		/*매출종류
		 * */
		try{
			dbadapter.open();
    		
    		String[] strCols = {"MINERSEQ","MINERNAME"};    		    		
    		// Kind choices are CODE rows whose MAJORSEQ is MobizGlobal.OrderMS and SUBKIND is 'S',
    		// sorted by name.
    		String strWhere = "MAJORSEQ ='" + MobizGlobal.OrderMS + "' AND SUBKIND='S'";
    		
    		cbxKind.setComboBox("MINERSEQ", "MINERNAME", dbadapter.selectDataTable("CODE", strCols, strWhere, "MINERNAME ASC"));
    		
    		cbxKind.setOnItemSelectedListener(new comboBox.OnItemSelectedListener(){
    			
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// For this one kind, the price is reset to the item's standard price and
					// locked. If no item is picked yet, strItemPrice is empty and the field is
					// cleared. Any other kind makes the price editable.
					if(cbxKind.selectedValue.equals("8022001")) {
						tbxItemPrice.setText(strItemPrice);
						tbxItemPrice.setEnabled(false);					
					} else {
						tbxItemPrice.setEnabled(true);
					}
				}
    			
    		});
    		
			dbadapter.close();
		}catch(SQLException e){
			Log.e("SQL Exception Kind Code :", e.getMessage());
		}
		
		// grid view	
		grid = (GridView) view.findViewById(R.id.grid_view);
		grid.setColumns(columns);
		
		Log.i(getTag(),"onCreateView step9");		
				
		// Runs last, because loadData needs the grid, the total field and the combo already bound.
		loadData();
		
		return view;
	}
	
	/**
	 * Reads this PK's ORDERDETAIL rows with ISUP='N', joined to ITEM for the name, and copies
	 * every column into a map. It then adds TOTAL, sets the grid, refreshes the total and locks or
	 * unlocks the kind combo.
	 */
	private void loadData() {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();		
			
		try{
			dbadapter.open();		
			String[] strCols = {"A.*","B.ITEMNAME"};
			String strTable = "ORDERDETAIL A LEFT JOIN ITEM B ON A.ITEMSEQ =B.ITEMSEQ";
	    	// sqlEscapeString quotes the PK, so a PK containing quotes cannot break the clause.
	    	String strWhere = "A.ISUP='N' AND A.PK =" + DatabaseUtils.sqlEscapeString(PK) + " ";
	    	
	    	Log.i("Where :",strWhere);
	    		    	
	    	Cursor cursor = dbadapter.selectData(strTable, strCols, strWhere, "ITEMNAME ASC"); 
	    	// With an empty cursor the loop is skipped and the grid is set to an empty list.
	    	if (cursor.moveToFirst())
	    	do {
	    		HashMap<String, String> listRow = new HashMap<String, String>();
	    		
	    		for(int j=0;j<cursor.getColumnCount();j++){
	    			listRow.put(cursor.getColumnName(j), cursor.getString(j));
	    			Log.i("입력데이터 :",cursor.getColumnName(j) + " / " + cursor.getString(j));
	    		}	    		
	    		Log.i("입력데이터 :","TOTAL / " +String.format("%,d", 
	    				Integer.parseInt(listRow.get(inputCols[2]).replace(",", "")) * Integer.parseInt(listRow.get(inputCols[1]).replace(",", ""))));
	    		// Stored price and quantity keep the commas the watchers add, so the commas are
	    		// stripped before the multiplication. For example, ITEMPRICE "1,200" with QTY "3"
	    		// gives TOTAL "3,600".
	    		listRow.put(inputCols[3], String.format("%,d", 
	    				Integer.parseInt(listRow.get(inputCols[2]).replace(",", "")) * Integer.parseInt(listRow.get(inputCols[1]).replace(",", ""))));
	    		
	    		data.add(listRow);							
	    	} while(cursor.moveToNext());
	    	
	    	dbadapter.close();
		}
		catch(SQLException e){
			Log.e("SQL Exception : ", e.getMessage());
		}
		catch(Exception e){
			Log.e("Exceptin : ", e.getMessage());
		}
		
		grid.setData(data);
		
		sumItem();
		comboState();
	}
	
	/**
	 * 배수량 조회
	 * */
	private void GetMultiQty() {	
		if(!tbxCustName.getText().toString().equals("") && !tbxItemName.getText().toString().equals("")) {
			String params = "";		
			params += strCustSeq + "\u25cf" + tbxDate.getText().toString() + "\u25cf" + strItemSeq; 
	
			Log.i("params :", params);
			HttpStruct param = new HttpStruct("/Order/CustItemMultiQty.jsp",new String[]{"up_string=" + params});
		
			new MobizHttpRequest(getActivity(), getTag(), "배수량 조회중...", "배수량",false).execute(param);	
		}
		else {
			tbxItemAble.setText("");
		}
	}	
	
	/**
	 * Deletes by PK and item seq, so every line of the selected item in this order goes, then
	 * reloads. Does nothing when no row is selected.
	 */
	private void dataDelete() {
		if(grid.getSelectedPosition() >= 0) {
			HashMap<String, String> target = grid.getSelectedItem();
			
			try{
				dbadapter.open();		
		    	
		    	String strWhere  = "PK='" + target.get("PK") + "' AND ItemSeq='" +  target.get("ITEMSEQ") + "'";
		    	    	
				dbadapter.deleteData("ORDERDETAIL", strWhere);
				
				dbadapter.close();
				
				loadData();
			}
			catch(SQLException e){
				Log.e("delete sql : ", e.getMessage());
			}
		}
	}
	
	private void dataInsert() {
		// Checks run in order and stop at the first failure. An empty allowed quantity starts the
		// lookup instead of inserting, so insert must be pressed again after the reply.
		if(tbxCustName.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "거래처를 선택하세요.");
		} else if(tbxItemName.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "아이템을 선택하세요.");
		} else if(tbxItemQty.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "아이템 수량을 입력하세요.");
		} else if(tbxItemPrice.getText().toString().equals("")) {
			MobizCommon.showMessage(getActivity(), "아이템 단가를 입력하세요.");
		} else if(tbxItemAble.getText().toString().equals("")) {
			GetMultiQty();
		}else if(Integer.parseInt(tbxItemQty.getText().toString().replace(",", "")) > Integer.parseInt(tbxItemAble.getText().toString().equals("") ? "0" : tbxItemAble.getText().toString())) {
			MobizCommon.showMessage(getActivity(), "배수량 초과항목은 입력이 불가능 합니다.");
		}  else {	
			try{
				dbadapter.open();
								
				// The eleven values are positional and follow ORDERDETAIL's column order. Price
				// and quantity keep their display commas, which loadData and dataSend strip.
				String[] insertData = new String[11];
				
				insertData[0] = PK;
				insertData[1] = "A";
				insertData[2] = strItemSeq;
				insertData[3] = tbxItemPrice.getText().toString();
				insertData[4] = tbxItemQty.getText().toString();
				insertData[5] = strItemIsVat;
				insertData[6] = chbOver.isChecked() ? "1" : "0";
				insertData[7] = "";
				insertData[8] = "N";
				insertData[9] = "";
				insertData[10] = tbxItemName.getText().toString();
				
				dbadapter.insertData("ORDERDETAIL", insertData);
				
				dbadapter.close();
				
				// dataModify disables modify while an edited line is out of the table; inserting
				// it back enables modify again.
				btnModify.setEnabled(true);
			}
			catch(SQLException e){
				Log.e("Detail Data Insert Error :", e.getMessage());
			}
			catch(Exception e){
				Log.e("Detail Data Insert Error :", e.getMessage());
			}	
			
			loadData();
			initData();
		}				
	}
	
	/**
	 * Editing copies the selected row into the inputs and deletes it from ORDERDETAIL, with any
	 * identical rows, which the grid and the send read as one line (selectData is DISTINCT). It
	 * comes back only when insert is pressed again.
	 */
	private void dataModify() {
		if(grid.getSelectedPosition() >= 0) {
			HashMap<String, String> target = grid.getSelectedItem();		
			
			strItemIsVat = target.get("ISINCLUSEDVAT").toString();			
			strItemSeq = target.get("ITEMSEQ").toString();			
			tbxItemName.setText(target.get("ITEMNAME").toString());	
			tbxItemQty.setText(target.get("QTY").toString());	
			tbxItemPrice.setText(target.get("ITEMPRICE").toString());	
			chbOver.setChecked(target.get("ISNEAROVERTERM").toString().equals("1") ? true : false);
			
			try{
				dbadapter.open();		
		    	
		    	String strWhere  = "PK='" + target.get("PK") + "' AND ItemSeq='" +  target.get("ITEMSEQ") + "' AND QTY=? AND ITEMPRICE=? AND ISNEAROVERTERM=?";
		    	    	
				dbadapter.deleteData("ORDERDETAIL", strWhere, new String[] { target.get("QTY"), target.get("ITEMPRICE"), target.get("ISNEAROVERTERM") });
				
				dbadapter.close();
				
				loadData();
				
				// Kept disabled until insert puts the edited line back, so only one line is out of
				// the table at a time.
				btnModify.setEnabled(false);
				// Fetches the allowed quantity again for the restored item, which insert requires.
				GetMultiQty();
			}
			catch(SQLException e){
				Log.e("delete sql : ", e.getMessage());
			}
		}
	}
	
	/**
	 * An empty grid stops here. Otherwise, the rows are read again from the table rather than the
	 * grid, so what is sent is what is stored.
	 */
	private void dataSend() {
		if(grid.getCount() <= 0){
			MobizCommon.showMessage(getActivity(), "전송할 데이터가 없습니다.");
		} else {
			// Inserts the master row first if needed. If that fails, a message is shown, but the
			// send still proceeds.
			if(!IsRocalSave) {
				saveMaster();
			}
			
			if(!IsRocalSave) {
				MobizCommon.showMessage(getActivity(), "데이터 로컬저장 실");
			}
			
			try{
				String[] detailCol = {"PROCESSDIV","ITEMSEQ","ITEMPRICE","QTY","ISINCLUSEDVAT","ISNEAROVERTERM","LOTNO"};
				String strWhere = "PK=" + DatabaseUtils.sqlEscapeString(PK) + " AND ISUP='N'";
								
				dbadapter.open();
				
				Cursor cursor = dbadapter.selectData("ORDERDETAIL", detailCol, strWhere, "");
				
				String deString = "de_string=";
				
				// With no rows, the loop does not run, so "de_string=" goes out with de_cnt=0.
				cursor.moveToFirst();
				for(int i=0;i<cursor.getCount();i++) {
					if(i > 0) 
						deString += "\u25c8";
					
					for(int j=0;j<cursor.getColumnCount();j++){
						if(j > 0)
							deString += "\u25cf"; 
						
						if(cursor.getColumnName(j).equals("ITEMPRICE") || cursor.getColumnName(j).equals("QTY")) {
							deString += cursor.getString(j).replace(",", "");
						} else {
							deString += cursor.getString(j);
						}					
					}		
					cursor.moveToNext();
				}
				
				// The master fields must keep this order: PK, "A", date, employee, kind, customer,
				// visit flag.
				String msString = "ms_string=" + PK + "\u25cf" 
						+ "A" + "\u25cf"
						+ tbxDate.getText().toString() + "\u25cf"  
						+ mPrefs.getString("EmpSeq", "") + "\u25cf"
						+ cbxKind.getSelectedValue() + "\u25cf"
						+ strCustSeq + "\u25cf"
						+ strIsVisit;
				
				Log.i("", msString);
				Log.i("", deString);
				Log.i("", String.valueOf(cursor.getCount()));
				
				HttpStruct param = new HttpStruct("/Order/OrderRegistration.jsp"
									, new String[]{msString,"de_cnt=" + String.valueOf(cursor.getCount()), deString});
				
				// strWhere becomes the request's param, so the reply is not taken as a quantity
				// lookup and goes to the order handling.
				new MobizHttpRequest(getActivity(), getTag(), "주문 전송중...", strWhere,false).execute(param);
			}
			catch(Exception e){
				Log.e("delete sql : ", e.getMessage());
			}
		}
	}
	
	/**
	 * Clears the item inputs after an insert; clearing quantity and price passes through the
	 * watchers.
	 */
	private void initData() {
		strItemIsVat = "";			
		strItemSeq = "";	
		tbxItemAble.setText("");	
		tbxItemName.setText("");
		tbxItemPrice.setText("");
		tbxItemQty.setText("");
		chbOver.setChecked(false);
		
		comboState();
	}
	
	/**
	 * Once the grid has rows, the kind is locked, so every line of the order shares the kind
	 * written to the master row.
	 */
	private void comboState() {
		if(grid.getCount() > 0) {
			cbxKind.setEnabled(false);
		} else {
			cbxKind.setEnabled(true);
		}
	}
	
	/**
	 * Sums TOTAL over the grid rows after stripping commas. For example, "3,600" and "1,000" show
	 * as "4,600".
	 */
	private void sumItem() {
		int sumTotal = 0;
		
		for(int i = 0; i < grid.getCount();i++) {
			sumTotal += Integer.parseInt(grid.getItem(i).get("TOTAL").replace(",", ""));
		}
		
		tbxTotalAmt.setText(String.format("%,d", sumTotal));		
	}
	
	/**
	 * Nine positional values for ORDERMASTER; IsRocalSave is set only if the insert returns
	 * without an SQLException.
	 */
	private void saveMaster() {	
		try{	    		    	
			dbadapter.open();
			
			String[] insertData = {PK
					,"A"
					,tbxDate.getText().toString()
					,mPrefs.getString("EmpSeq", "")
					,cbxKind.getSelectedValue()
					,strCustSeq
					,"N"
					,"S"
					,strIsVisit};
			
			
			dbadapter.insertData("ORDERMASTER", insertData);
			
			dbadapter.close();
			
			IsRocalSave = true;
		}
		catch(SQLException e){
			Log.e("delete sql : ", e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {		
		// Saves the master row if no earlier path did. The fragment is destroyed either way.
		if(!IsRocalSave) {
			saveMaster();
			
			if(!IsRocalSave) {
				super.onDestroy();
				return;
			}
		}
		
		super.onDestroy();
	}	
	
	@Override
	public void onFinishCustSearchDialog(HashMap<String, String> row) {
		setCust(row.get("CUSTSEQ"),row.get("CUSTNAME"));		
	}

	@Override
	public void onFinishItemSeachDialog(HashMap<String, String> row) {
		setSelectItem(row);		
	}

	@Override
	public boolean onFragmentBackPress() {
		// The first press saves the master row if needed, and returns false if that save fails.
		// With rows left, it asks for confirmation and returns false. With no rows, it returns
		// true at once.
		if(!backPress) {
			if(!IsRocalSave) {
				saveMaster();
				
				if(!IsRocalSave)
					return false;
			}
			
			if(grid.getCount() > 0) {
				String alertTitle = getResources().getString(R.string.app_name);
				String buttonMessage = "전송하지 않은 데이터가 있습니다. 종료 하시겠습니까?";
				String buttonYes = "예";
				String buttonNo = "아니오";
				
				new AlertDialog.Builder(getActivity())
			    .setTitle(alertTitle)
			    .setMessage(buttonMessage)
			    .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes sets the flag and runs onBackPressed again, so this method now
						// returns true.
						backPress = true;
						getActivity().onBackPressed();
					}
				})
			    .setNegativeButton(buttonNo, null)
			    .show();
			} else {
				// No unsent rows, so no prompt is needed.
				backPress = true;
			}
		}
		
		return backPress;
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		
		switch(v.getId()) {
			case R.id.tbx_cust_name:
				new CustSeachDialog(true,mPrefs.getString("EmpSeq", ""),getTag()).show(fm, "custSearchDlg");
				break;
			case R.id.tbx_item_name:
				new ItemSeachDialog(getTag()).show(fm,"itemSearchDlg");
				break;
			case R.id.btn_send:
				dataSend();
				break;
			case R.id.btn_insert:
				// A quantity that is no int number throws in dataInsert's checks; no row is added.
				try {
					dataInsert();
				} catch (NumberFormatException e) {
					Log.e("Detail Data Insert Error :", e.getMessage());
				}
				break;
			case R.id.btn_delete:
				dataDelete();
				break;
			// Tapping the allowed-quantity field repeats the lookup.
			case R.id.tbx_item_able:
				GetMultiQty();
				break;
			case R.id.btn_modify:
				dataModify();
				break;
		}		
	}

	/**
	 * A false result shows data.data as the message. A result whose param is "배수量"-style label
	 * from GetMultiQty is the quantity reply; any other is the order reply.
	 */
	@Override
	public void onFinishMobizHttpRequest(boolean result,
			MobizHttpRequest.resultclass data, String tag) {
		if(result) {	
			
			if(data.param.equals("배수량")) {
				String[] strArray = data.data.split("\u25c8");
				
				for(int i = 0; i < strArray.length; i++) {
					String[] row = strArray[i].split("\u25cf");
					
					if(row.length > 0) {
						tbxItemAble.setText(row[0]);
					}
				}
				
				tbxItemQty.requestFocus();
				
				return;
			}
			
			// Each reply row starts with a code and, for code 100, the accepted PK; all handled
			// rows are collected for the result dialog.
			ArrayList<HashMap<String, String>> resultTable = new ArrayList<HashMap<String, String>>();

			try{		
				dbadapter.open();
				
				String[] strArray = data.data.split("\u25c8");
				
				for(int i = 0; i < strArray.length; i++) {
					Log.i(getTag(), "strArray :" + strArray[i]);
					String[] row = strArray[i].split("\u25cf");
					
					// Code "100" means row[1] is an accepted PK. Its master and detail rows are
					// marked ISUP='Y', so loadData and dataSend skip them.
					if(row[0].equals("100")) {
						String[] tempColumns = {"ISUP"};
						String[] tempValues = {"Y"};						
						
						dbadapter.updateData("ORDERMASTER", tempColumns, tempValues, "PK = " +  DatabaseUtils.sqlEscapeString(row[1]));
						dbadapter.updateData("ORDERDETAIL", tempColumns, tempValues, "PK = " +  DatabaseUtils.sqlEscapeString(row[1]));
						
						HashMap<String, String> resultNode = new HashMap<String, String>();
						resultNode.put("코드", row[0]);
						resultNode.put("결과", row[1]);
						resultNode.put("메세지", row[2]);
						
						resultTable.add(resultNode);
						
					} else {
						Log.i(getTag(), "rows :" + row[2]);
						String[] tempString = row[2].split("\u25ce");
						
						for(int j = 0; j < tempString.length; j++) {
							Log.i(getTag(), "tempString :" + tempString[j]);
							String[] tempMes = tempString[j].split("/");
							
							// A single part means the text could not be split, so a generic
							// failure row is shown, followed by the raw text.
							if(tempMes.length == 1) {
								HashMap<String, String> resultNode = new HashMap<String, String>();
								resultNode.put("코드", "200");
								resultNode.put("결과", "처리불가(관리자 문의 요망)");
								resultNode.put("메세지", "");							
								resultTable.add(resultNode);
								
								HashMap<String, String> resultNode1 = new HashMap<String, String>();
								resultNode1.put("코드", "200");
								resultNode1.put("결과", "결과내용");
								resultNode1.put("메세지", tempMes[0]);							
								resultTable.add(resultNode1);
							} else {
								// The first part "OK" gives code 100, otherwise 200; part 2 is the
								// slip, part 3 its message, and part 1 the detail.
								String strResultMes = "200";
								if(tempMes[0].equals("OK")) {
									strResultMes = "100";
								}
								
								HashMap<String, String> resultNode = new HashMap<String, String>();
								resultNode.put("코드", strResultMes);
								resultNode.put("결과", "전표 : " + tempMes[2]);
								resultNode.put("메세지", tempMes[3]);							
								resultTable.add(resultNode);
								
								HashMap<String, String> resultNode1 = new HashMap<String, String>();
								resultNode1.put("코드", strResultMes);
								resultNode1.put("결과", "결과내용");
								resultNode1.put("메세지", tempMes[1]);							
								resultTable.add(resultNode1);
							}
						}
					}					
				}				
				
				dbadapter.close();
				// Reloads, so the rows just marked ISUP='Y' drop out of the grid.
				loadData();
			}
			catch(SQLException e){
				Log.e("delete sql : ", e.getMessage());
			}	
			
			ResultFormDialog dlg = new ResultFormDialog("주문 등록", resultTable);
			dlg.show(getActivity().getSupportFragmentManager(), "ResultFormDialog");
			
			// After any send reply, the next back press leaves without the prompt.
			backPress = true;
		} else {
			MobizCommon.showMessage(getActivity(), data.data);
		} 		
	}
	

}
