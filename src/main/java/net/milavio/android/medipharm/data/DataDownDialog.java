/*
 * Lets the user tick which reference-data sets to fetch from the server, then downloads them one
 * at a time. DataRecevie picks the first ticked box in a fixed order (contact, office, customer,
 * item, common), stores it in downcbx and starts one MobizHttpRequest through InsertData. On
 * success, onFinishMobizHttpRequest unticks that box and calls DataRecevie again, so the ticked
 * boxes act as the queue of pending downloads. Once none remain, a completion alert closes the
 * dialog. A failure shows the server message and stops the chain, leaving the failed box ticked.
 */
package net.milavio.android.medipharm.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import net.milavio.android.medipharm.R;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;

/**
 * 기초 데이터 수신
 *
 */
public class DataDownDialog extends DialogFragment implements MobizHttpRequest.MobizHttpRequestLisener {

    int mNum;
    /**
     * Opened on the "CurrentUser" preferences, which supply EmpSeq for the customer request and
     * DeptSeq for the item request.
     */
    private SharedPreferences mPrefs;
    MobizDbAdapter dbadapter;
    CheckBox cbxContact = null;
    CheckBox cbxOffice = null;
    CheckBox cbxCust = null;
    CheckBox cbxItem = null;
    CheckBox cbxCommon = null;
    Button btnCheckAll = null;
    Button btnStart = null;
    Button btnClose = null;
    /**
     * The box whose download is in flight. onFinishMobizHttpRequest reads it to untick it or to
     * label an error, so it must be set before each InsertData call.
     */
    CheckBox downcbx = null;
    /**
     * Holds the running request and is cleared once that request succeeds.
     */
    MobizHttpRequest request = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbadapter = new MobizDbAdapter(getActivity());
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
        View rootView = inflater.inflate(R.layout.fragment_data_down, container);

        getDialog().setTitle("기초 데이터 수신");

        // The dialog is centred and sized to its content, and a touch outside it cancels it.
        getDialog().getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        getDialog().getWindow().setAttributes(p);
        getDialog().setCanceledOnTouchOutside(true);


        // The tick state of these five boxes is the list of downloads still pending, which both
        // DataRecevie and onFinishMobizHttpRequest read.
        cbxContact = (CheckBox) rootView.findViewById(R.id.cbx_contact);
        cbxOffice = (CheckBox) rootView.findViewById(R.id.cbx_office);
        cbxCust = (CheckBox) rootView.findViewById(R.id.cbx_cust);
        cbxItem = (CheckBox) rootView.findViewById(R.id.cbx_item);
        cbxCommon = (CheckBox) rootView.findViewById(R.id.cbx_common);
        btnCheckAll = (Button) rootView.findViewById(R.id.btn_check_all);
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckAll();
            }
        });
        btnStart = (Button) rootView.findViewById(R.id.btn_start_down);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataRecevie();
            }
        });
        btnClose = (Button) rootView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return rootView;
    }

    private void CheckAll() {
        if (cbxCommon.isChecked() && cbxContact.isChecked() && cbxCust.isChecked() && cbxItem.isChecked() && cbxOffice.isChecked()) {
            cbxContact.setChecked(false);
            cbxCust.setChecked(false);
            cbxOffice.setChecked(false);
        } else {
            cbxContact.setChecked(true);
            cbxCust.setChecked(true);
            cbxOffice.setChecked(true);
        }
    }

    private void DataRecevie() {
        // With nothing ticked, this message is shown and none of the branches below match, so no
        // request starts.
        if (!cbxCommon.isChecked() && !cbxContact.isChecked() && !cbxCust.isChecked() && !cbxItem.isChecked() && !cbxOffice.isChecked()) {
            MobizCommon.showMessage(getActivity(), "체크된 사항이 없습니다.");
        }
        // Starts only one request per call, in this fixed order. For example, with office and item
        // ticked, office runs first and item starts only after office succeeds.
        if (cbxContact.isChecked()) {
            downcbx = cbxContact;
            InsertData(cbxContact, "/Comm/CommEmpDown.jsp", "choa", "EMP");
        } else if (cbxOffice.isChecked()) {
            downcbx = cbxOffice;
            InsertData(cbxOffice, "/Comm/CommDeptDown.jsp", "choa", "DEPT");
        } else if (cbxCust.isChecked()) {
            downcbx = cbxCust;
            // The request parameter is the employee sequence followed by the separator; if the
            // preference is missing, only the separator is sent.
            String params = String.format("%s●", mPrefs.getString("EmpSeq", ""));
            InsertData(cbxCust, "/Comm/CommCustDown.jsp", params, "CUST");
        } else if (cbxItem.isChecked()) {
            downcbx = cbxItem;
            // Same shape as the customer request, but built from the department sequence.
            String params = String.format("%s●", mPrefs.getString("DeptSeq", ""));
            InsertData(cbxItem, "/Comm/CommItemDown.jsp", params, "ITEM");
        } else if (cbxCommon.isChecked()) {
            downcbx = cbxCommon;
            InsertData(cbxCommon, "/Comm/CommCodeDown.jsp", "choa", "CODE");
        }
    }

    private void InsertData(CheckBox cb, String pageName, String params, String tableName) {
        Log.i("params :", params);
        // Sends a single "up_string" pair to the given page, with tableName passed along
        // unchanged.
        HttpStruct param = new HttpStruct(pageName, new String[]{"up_string=" + params}, tableName);
        // The progress text is the checkbox label plus "수신중...", and the fragment tag is handed
        // over as the request tag.
        request = new MobizHttpRequest(getActivity(), getTag(), cb.getText() + " 수신중...", "", true);
        request.execute(param);
    }

    @Override
    public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
        if (result) {
            // Unticking marks this set as done; without it, the DataRecevie call below would pick
            // the same box again and repeat the download.
            downcbx.setChecked(false);
            request = null;
            // No boxes left ticked means every chosen set has arrived, so the completion alert is
            // shown instead of another request.
            if (!cbxCommon.isChecked() && !cbxContact.isChecked() && !cbxCust.isChecked() && !cbxItem.isChecked() && !cbxOffice.isChecked()) {
                final String alertTitle = getResources().getString(R.string.app_name);
                final String buttonMessage = "데이터 수신을 완료했습니다.";
                final String buttonYes = "확인";

                new AlertDialog.Builder(getActivity()).setTitle(alertTitle)
                        .setMessage(buttonMessage).setPositiveButton(buttonYes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Closing the confirmation also closes the download dialog.
                                dismiss();
                            }
                        }).show();
            } else {
                DataRecevie();
            }
        } else {
            // downcbx stays ticked and no further request starts, so pressing start again resumes
            // from this set.
            MobizCommon.showMessage(getActivity(), "[" + downcbx.getText() + "]" + data.data);
        }
    }
}
