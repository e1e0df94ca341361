/*
 * Loads the lines of one existing order (keyed by strIfSeq) into a grid, lets the user add, edit
 * and delete lines, and posts them back with a RESEND header. onResume and each date edit call
 * loadData, and the "DATA" reply fills the grid and sumItem recomputes the total. Choosing a
 * customer or item calls GetMultiQty, whose reply fills tbxItemAble, and dataInsert refuses a
 * quantity above that value. All server replies arrive in onFinishMobizHttpRequest and are told
 * apart by data.param. The str* fields carry the chosen customer and item from the dialog
 * callbacks to dataInsert, so the views from onCreateView must exist before setCust or
 * setSelectItem runs.
 */
package net.milavio.android.medipharm.order;

import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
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
import net.milavio.android.medipharm.popdlg.ResultFormDialog;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;

/**
 * The listener interfaces let the search dialogs, the host activity and MobizHttpRequest call back
 * into this fragment.
 */
public class ReApproveOrderDtl extends Fragment implements View.OnClickListener, CustSeachDialog.CustSeachDialogLitener,
        ItemSeachDialog.ItemSeachDialogLitener, ItemDetailActivity.ItemDetailListner,
        MobizHttpRequest.MobizHttpRequestLisener {
    /**
     * onCreateView writes this into the host activity's WORK_VIEW_TAG.
     */
    public final static String VIEW_TAG = "ReApproveOrderDtl";

    private boolean IsRocalSave = false;
    private String PK = "";

    /**
     * Set by the constructor or arguments and by setCust, then sent in GetMultiQty's parameter and
     * dataSend's header.
     */
    public String strCustSeq = "";
    private String strCustName = "";
    private String strKindSeq = "";
    private String strKindName = "";
    /**
     * The order key: loadData sends only this value, and dataSend puts it right after RESEND★.
     */
    private String strIfSeq = "";
    /**
     * strItemSeq and strItemIsVat hold the picked item until dataInsert copies them into a row;
     * initData clears them.
     */
    private String strItemSeq = "";
    private String strItemIsVat = "";
    private String strItemPrice = "";
    private String strVisitDate = "";
    /**
     * Last field of dataSend's ms_string.
     */
    private String strIsVisit = "";

    EditText tbxDate = null;
    EditText tbxKind = null;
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

    CheckBox chbOver = null;

    private SharedPreferences mPrefs;

    ArrayList<GridView.column> columns = null;
    GridView grid = null;
    private MobizDbAdapter dbadapter = null;
    /**
     * Order matters: each loaded row's fields are mapped to these keys by position (index 2 code,
     * 3 price, 4 quantity, 7 total). The grid shows only five of these keys, and the rest ride
     * along in each row map for dataModify and dataSend.
     */
    private String[] inputCols = {"품목명", "오류내용","품목코드", "단가", "수량", "부가세포함여부", "임박여부", "합계", "약국재고"};
    private ArrayList<HashMap<String, String>> kindData = null;

    /**
     * Used when the framework recreates the fragment; onCreate then restores the order from the
     * arguments.
     */
    public ReApproveOrderDtl() {
    }

    public ReApproveOrderDtl(String CustSeq, String CustName, String IfSeq, String KindSeq, String KindName,
                             String isVisit) {
        this.strCustSeq = CustSeq;
        this.strCustName = CustName;
        this.strKindSeq = KindSeq;
        this.strKindName = KindName;
        this.strIfSeq = IfSeq;
        this.strIsVisit = isVisit;
        // Kept in the arguments too, so a fragment the framework makes again (rotation, restore)
        // shows the same held order.
        Bundle args = new Bundle();
        args.putStringArray("order", new String[] {CustSeq, CustName, IfSeq, KindSeq, KindName, isVisit});
        setArguments(args);
    }

    /**
     * Needs the views created; the allowed quantity depends on the customer, so it is fetched
     * again.
     */
    public void setCust(String CustSeq, String CustName) {
        this.strCustSeq = CustSeq;
        tbxCustName.setText(CustName);
        GetMultiQty();
    }

    /**
     * Every key must be present, because a missing one makes toString throw a
     * NullPointerException.
     */
    public void setSelectItem(HashMap<String, String> item){
        tbxItemName.setText(item.get("ITEMNAME").toString());
        this.strItemSeq = item.get("ITEMSEQ").toString();
        strItemIsVat = item.get("ISVAT").toString();
        tbxItemPrice.setText(item.get("STDPRICE").toString());
        strItemPrice = item.get("STDPRICE").toString();

        GetMultiQty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the six-argument constructor ran; the array order is CustSeq,
        // CustName, IfSeq, KindSeq, KindName, isVisit, so IfSeq is index 2.
        if (getArguments() != null) {
            String[] order = getArguments().getStringArray("order");
            strCustSeq = order[0];
            strCustName = order[1];
            strIfSeq = order[2];
            strKindSeq = order[3];
            strKindName = order[4];
            strIsVisit = order[5];
        }
        Log.i(this.getTag(),"onCreate step1");
        // These preferences supply EmpSeq for dataSend and CustSeachDialog.
        mPrefs = this.getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
        dbadapter = new MobizDbAdapter(getActivity());
        kindData = new ArrayList<HashMap<String, String>>();
        Log.i(this.getTag(),"onCreate step2");

        // Column keys equal inputCols names, so the row maps built in dataInsert and the DATA
        // branch show in these five columns.
        columns = new ArrayList<>();
        columns.add(new GridView.column("품목명", "품목명", 150, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        columns.add(new GridView.column("오류내용", "오류내용", 100, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        columns.add(new GridView.column("수량", "수량", 50, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        columns.add(new GridView.column("단가", "단가", 80, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        columns.add(new GridView.column("합계", "합계", 100, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_re_approve_order_dtl, container, false);
        ((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = this.VIEW_TAG;
        Log.i(this.getTag(),"onCreateView step1");
        tbxDate = (EditText)rootView.findViewById(R.id.tbx_date);
        tbxKind = (EditText)rootView.findViewById(R.id.tbx_kind);
        tbxCustName =(EditText)rootView.findViewById(R.id.tbx_cust_name);
        tbxItemName = (EditText)rootView.findViewById(R.id.tbx_item_name);
        tbxItemQty =(EditText)rootView.findViewById(R.id.tbx_item_qty);
        tbxItemPrice =(EditText)rootView.findViewById(R.id.tbx_item_price);
        tbxItemAble =(EditText)rootView.findViewById(R.id.tbx_item_able);
        tbxTotalAmt =(EditText)rootView.findViewById(R.id.tbx_total_amt);

        // The date watcher is added further down, so this first setText does not call loadData;
        // onResume does the first load.
        tbxDate.setText(MobizCommon.getToday());
        tbxCustName.setText(this.strCustName);

        tbxKind.setText(this.strKindName);

        tbxItemName.setOnClickListener(this);
        tbxItemAble.setOnClickListener(this);
        Log.i(this.getTag(),"onCreateView step2");


        chbOver = (CheckBox)rootView.findViewById(R.id.chb_over);
        Log.i(this.getTag(),"onCreateView step5");

        // Every change to the date text reruns loadData.
        tbxDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loadData();
            }
        });
        Log.i(this.getTag(),"onCreateView step6");
        btnModify = (Button)rootView.findViewById(R.id.btn_modify);
        btnInsert = (Button)rootView.findViewById(R.id.btn_insert);
        btnSend = (Button)rootView.findViewById(R.id.btn_send);
        btnDelete = (Button)rootView.findViewById(R.id.btn_delete);

        btnInsert.setOnClickListener(this);
        btnModify.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        Log.i(this.getTag(),"onCreateView step7");

        // For this kind code the price is not typed; it comes from STDPRICE in setSelectItem or
        // from a row moved back by dataModify.
        if (strKindSeq.equals("8022001")) {
            tbxItemPrice.setEnabled(false);
        } else {
            tbxItemPrice.setEnabled(true);
        }

        grid = (GridView)rootView.findViewById(R.id.grid_view);
        grid.setColumns(columns);
        Log.i(this.getTag(),"onCreateView step8");
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        loadData();
    }

    private void loadData() {

        // The order key plus a trailing separator, e.g. "123" gives "123●".
        String msParam = String.format("%s●",this.strIfSeq);

        Log.i("params :", msParam);

        HttpStruct[] ps = new HttpStruct[1];
        ps[0] = new HttpStruct("/Order/ReApproveOrderDtl.jsp", new String[]{"up_string=" + msParam});

        // "DATA" matches the label onFinishMobizHttpRequest compares data.param with.
        MobizHttpRequest hr = new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 수신중...", "DATA", false);
        hr.execute(ps);
    }

    private void GetMultiQty() {
        // Without both a customer and an item, the allowed quantity is cleared, so dataInsert asks
        // for it again instead of adding a row.
        if (tbxCustName.getText().toString().equals("")||tbxItemName.getText().toString().equals(""))
        {
            tbxItemAble.setText("");
            return;
        }

        // Customer, date text and item joined with ●, e.g. "10", "D", "55" gives "10●D●55".
        String msParam = this.strCustSeq + "●"  + tbxDate.getText().toString() + "●" + this.strItemSeq;

        Log.i("params :", msParam);

        HttpStruct[] ps = new HttpStruct[1];
        ps[0] = new HttpStruct("/Order/CustItemMultiQty.jsp", new String[]{"up_string=" + msParam});

        // "배수량" selects the branch that writes tbxItemAble.
        MobizHttpRequest hr = new MobizHttpRequest(this.getActivity(), this.getTag(), "배수량 조회중...", "배수량", false);
        hr.execute(ps);


    }

    private void dataDelete(){

        // A negative position means no row is selected, so nothing happens.
        if( grid.getSelectedPosition() >= 0){

            try {
                grid.deleteItem(grid.getSelectedPosition());
                sumItem();
            }
            catch (SQLException e)
            {
                Log.e("delete sql : ", e.getMessage());
            }

        }

    }

    /**
     * The checks run in order, and the first failing one shows its message and stops. When the
     * allowed quantity is empty it is only fetched, so the user presses insert again after the
     * reply arrives.
     */
    private void dataInsert() {

        if (tbxCustName.getText().toString().equals(""))
        {
            MobizCommon.showMessage(this.getActivity(), "거래처를 선택하세요.");
        }
        else if (tbxItemName.getText().toString().equals(""))
        {
            MobizCommon.showMessage(this.getActivity(), "아이템을 선택하세요.");
        }
        else if (tbxItemQty.getText().toString().equals(""))
        {
            MobizCommon.showMessage(this.getActivity(), "아이템 수량을 입력하세요.");
        }
        else if (tbxItemPrice.getText().toString().equals(""))
        {
            MobizCommon.showMessage(this.getActivity(), "아이템 단가를 입력하세요.");
        }
        else if (tbxItemAble.getText().toString().equals(""))
        {
            GetMultiQty();
        }
        else if (Integer.parseInt(tbxItemQty.getText().toString().replace(",", "")) >
                Integer.parseInt(tbxItemAble.getText().toString().equals("") ? "0" : tbxItemAble.getText().toString()))
        {
            MobizCommon.showMessage(this.getActivity(), "배수량 초과항목은 입력이 불가능 합니다.");
        }
        else{

            try {

                HashMap<String, String> item = new HashMap<String, String>();
                item.put(inputCols[0], tbxItemName.getText().toString());
                // New rows have an empty error text; only loaded rows carry one.
                item.put(inputCols[1], "");
                item.put(inputCols[2], strItemSeq);
                item.put(inputCols[3], tbxItemPrice.getText().toString());
                item.put(inputCols[4], tbxItemQty.getText().toString());
                item.put(inputCols[5], strItemIsVat);
                item.put(inputCols[6], (chbOver.isChecked() ? "1" : "0"));
                // The row total is quantity times price with grouping, e.g. "3" and "1,500" give
                // 4500, stored as "4,500".
                item.put(inputCols[7], String.format("%,d",
                        Integer.parseInt(tbxItemQty.getText().toString().replace(",", "")) *
                        Integer.parseInt(tbxItemPrice.getText().toString().replace(",", ""))
                ));
                item.put(inputCols[8], tbxItemName.getText().toString());

                // Add the row, refresh the total, then clear the item inputs for the next entry.
                grid.insertItem(item);
                sumItem();


                initData();


            } catch (SQLException e) {
                Log.e("Detail Data Insert Error :", e.getMessage());
            } catch (Exception ex) {
                Log.e("Detail Data Insert Error :", ex.getMessage());
            }


        }
    }

    /**
     * Moves the selected row back into the input fields and removes it from the grid; the user
     * then adds it again through dataInsert. tbxItemAble is not set here, so if it is empty the
     * next insert first fetches the allowed quantity.
     */
    private void dataModify()
    {
        if( grid.getSelectedPosition() >= 0){

            HashMap<String, String> item = grid.getSelectedItem();

            this.strItemIsVat = item.get("부가세포함여부").toString();
            this.strItemSeq = item.get("품목코드").toString();
            tbxItemName.setText(item.get("품목명").toString());
            tbxItemQty.setText(item.get("수량").toString());
            tbxItemPrice.setText(item.get("단가").toString());
            chbOver.setChecked((item.get("임박여부").toString().equals("1") ? true:false));
            try {
                grid.deleteItem(grid.getSelectedPosition());
                sumItem();
            }
            catch (Exception e)
            {
                Log.e("delete sql : ", e.getMessage());
            }

        }
    }

    /**
     * Each row becomes "A●code●price●qty●vat●flag●◈" with commas removed, e.g. code 55, price
     * "1,500", qty 3, vat 1, flag 0 gives "A●55●1500●3●1●0●◈". de_cnt carries the row count.
     */
    private void dataSend()
    {
        if (grid.getCount() > 0) {
            String deString = "de_string=";

            for (int i = 0; i < grid.getCount(); i++) {

                deString += "A●";
                deString += grid.getItem(i).get("품목코드") + "●";
                deString += grid.getItem(i).get("단가").replace(",","") + "●";
                deString += grid.getItem(i).get("수량").replace(",","") + "●";
                deString += grid.getItem(i).get("부가세포함여부") + "●";
                deString += grid.getItem(i).get("임박여부") + "●";
                deString += "◈";
            }


            // Header fields: RESEND★, order key, A, date text, EmpSeq, kind, customer, visit flag,
            // joined with ●.
            String msString = "ms_string=RESEND★" + this.strIfSeq + "●A●" + tbxDate.getText().toString() + "●"
                    + mPrefs.getString("EmpSeq", "") + "●"
                    + strKindSeq + "●" + strCustSeq + "●" + strIsVisit;



            Log.i("", msString);
            Log.i("", deString);

            HttpStruct[] ps = new HttpStruct[1];
            ps[0] = new HttpStruct("/Order/OrderRegistration.jsp", new String[]{msString, "de_cnt=" + String.valueOf(grid.getCount()), deString});

            // The empty label sends the reply to the last branch of onFinishMobizHttpRequest,
            // which builds the result table.
            MobizHttpRequest hr = new MobizHttpRequest(this.getActivity(), this.getTag(), "데이터 전송중...", "", false);
            hr.execute(ps);
        } else {
            MobizCommon.showMessage(getActivity(), "전송할 데이터가 없습니다.");
        }
    }

    /**
     * Clears only the item inputs; the customer, date and kind stay for the next line.
     */
    private void initData() {

        this.strItemIsVat = "";
        this.strItemSeq = "";

        tbxItemAble.setText("");
        tbxItemName.setText("");
        tbxItemPrice.setText("");
        tbxItemQty.setText("");
        chbOver.setChecked(false);

    }

    /**
     * Sums each row's total after removing commas, e.g. "4,500" and "1,200" give "5,700". An empty
     * grid shows "0".
     */
    private void sumItem()
    {
        int sumTotal = 0;
        for (int i = 0; i < grid.getCount(); i++) {
            sumTotal += Integer.parseInt(grid.getItem(i).get("합계").replace(",", ""));
        }
        tbxTotalAmt.setText(String.format("%,d",sumTotal));
    }

    /**
     * Passes the CUSTSEQ and CUSTNAME of the picked customer to setCust.
     */
    @Override
    public void onFinishCustSearchDialog(HashMap<String, String> selectedCust) {
        this.setCust(selectedCust.get("CUSTSEQ"), selectedCust.get("CUSTNAME"));
    }

    @Override
    public void onFinishItemSeachDialog(HashMap<String, String> selectedItem) {
        this.setSelectItem(selectedItem);
    }

    @Override
    public boolean onFragmentBackPress() {

        return true;
    }

    @Override
    public void onClick(View v) {
        // The fragment manager is used only to show the item dialog.
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        Fragment fragment;
        switch (v.getId()) {
            case R.id.tbx_cust_name:
                // Replaces the detail container and adds to the back stack, so Back returns to
                // this fragment.
                fragment = new CustSeachDialog(true, mPrefs.getString("EmpSeq", ""), this.getTag());
                this.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.item_detail_container, fragment, "CustSeachDialog").addToBackStack(null).commit();
                break;
            case R.id.tbx_item_name:
                ItemSeachDialog dlg = new ItemSeachDialog(this.getTag());
                dlg.show(fm,"itemSearchDlg");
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
            // Tapping the allowed-quantity field fetches it again.
            case R.id.tbx_item_able:
                GetMultiQty();
                break;
            case R.id.btn_modify:
                dataModify();
                break;
        }
    }

    @Override
    public void onFinishMobizHttpRequest(boolean isSuccess, MobizHttpRequest.resultclass data, String tag) {
        if (isSuccess) {

            if (data.param.equals("배수량")) {
                Log.i(this.getTag(), "onFinishMobizHttpRequest 배수량 조회");
                // Each row's first field is written to tbxItemAble, so the last row wins, e.g.
                // "12●x◈" gives "12". Focus then moves to the quantity.
                String[] array = data.data.split("◈");
                for (int i = 0; i < array.length; i++) {
                    String[] row = array[i].split("●");
                    if (row.length > 0) {
                        tbxItemAble.setText(row[0]);
                    }

                }
                tbxItemQty.requestFocus();
            } else if (data.param.equals("DATA")) {
                Log.i(this.getTag(), "onFinishMobizHttpRequest 데이터 로드");
                ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
                String[] array = data.data.split("◈");
                Log.i(this.getTag(),"receive data count" +String.valueOf(array.length));
                if (array.length > 0) {
                    for (int i = 0; i < array.length;i++){
                        if (!array[i].equals("")) {
                            HashMap<String, String> inputrow = new HashMap<String, String>();
                            String[] row = array[i].split("●");
                            if (row.length < inputCols.length) {
                                MobizCommon.showMessage(this.getActivity(), "데이터 로드에 실패 하였습니다.");
                                return;
                            }
                            for (int k = 0; k < inputCols.length; k++) {
                                Log.i(this.getTag(), "inputcol " + inputCols[k] + ":" + row[k]);
                                inputrow.put(inputCols[k], row[k]);
                            }

                            listdata.add(inputrow);
                        }
                    }
                }

                grid.setData(listdata);

                sumItem();
            } else {
                // Send result: a row starting "100" needs three fields and gives one success
                // entry. Other rows split field 2 on ◎ and each part on "/". A part without "/"
                // gives a failure pair, and a row with two or fewer fields gives the "메세지 없음"
                // pair.
                ArrayList<HashMap<String, String>> resultTable = new ArrayList<HashMap<String, String>>();
                try {
                    dbadapter.open();


                    Log.i(this.getTag(), "receive data " + data.data);

                    String[] array = data.data.split("◈");
                    Log.i(this.getTag(), "receive data count" + String.valueOf(array.length));
                    for (int i = 0; i < array.length; i++) {
                        Log.i(this.getTag(), "strArray :" + array[i]);
                        String[] row = array[i].split("●");
                        String strResultMes = "";
                        if (row[0].equals("100")){
                            HashMap<String, String> resultNode = new HashMap<>();
                            resultNode.put("코드", row[0]);
                            resultNode.put("결과", row[1]);
                            resultNode.put("메세지", row[2]);
                            resultTable.add(resultNode);
                        }else {

                            if (row.length > 2) {
                                Log.i(this.getTag(), "rows :" + row[2]);
                                String [] tempString = row[2].split("◎");

                                for (int j = 0; j < tempString.length; j++) {
                                    Log.i(this.getTag(),"tempString :" +tempString[j]);
                                    String [] tempMes = tempString[j].split("/");

                                    if (tempMes.length == 1){
                                        HashMap<String, String> resultNode = new HashMap<>();
                                        resultNode.put("코드", "200");
                                        resultNode.put("결과", "처리불가(관리자 문의 요망)");
                                        resultNode.put("메세지", "");
                                        resultTable.add(resultNode);

                                        HashMap<String, String> resultNode1 = new HashMap<>();
                                        resultNode1.put("코드", "200");
                                        resultNode1.put("결과", "결과내용");
                                        resultNode1.put("메세지", tempMes[0]);
                                        resultTable.add(resultNode1);
                                    }else {
                                        // E.g. "OK/saved/77/done" gives code 100 with "전표 : 77"
                                        // and "done", then a detail entry holding "saved".
                                        if (tempMes[0].equals("OK")) {
                                            strResultMes = "100";
                                        } else {
                                            strResultMes = "200";
                                        }

                                        HashMap<String, String> resultNode = new HashMap<>();
                                        resultNode.put("코드", strResultMes);
                                        resultNode.put("결과", "전표 : " + tempMes[2]);
                                        resultNode.put("메세지", tempMes[3]);
                                        resultTable.add(resultNode);

                                        HashMap<String, String> resultNode1 = new HashMap<>();
                                        resultNode1.put("코드", strResultMes);
                                        resultNode1.put("결과", "결과내용");
                                        resultNode1.put("메세지", tempMes[1]);
                                        resultTable.add(resultNode1);
                                    }
                                }
                            }else {
                                HashMap<String, String> resultNode = new HashMap<>();
                                resultNode.put("코드", "200");
                                resultNode.put("결과", "??");
                                resultNode.put("메세지", "");
                                resultTable.add(resultNode);

                                HashMap<String, String> resultNode1 = new HashMap<>();
                                resultNode1.put("코드", "200");
                                resultNode1.put("결과", "결과내용");
                                resultNode1.put("메세지", "메세지 없음");
                                resultTable.add(resultNode1);
                            }
                        }
                    }
                    dbadapter.close();
                }
                catch (SQLException e)
                {
                    Log.e("delete sql : ", e.getMessage());
                }
                // The dialog is shown even when the database step threw, with the entries gathered
                // up to then.
                ResultFormDialog dlg = new ResultFormDialog("미승인 주문 등록",resultTable);
                dlg.show(this.getActivity().getSupportFragmentManager(),"ResultFormDialog");
            }


        } else {
            // On failure the reply text itself is shown as the message.
            MobizCommon.showMessage(this.getActivity(), data.data);
        }

    }
}
