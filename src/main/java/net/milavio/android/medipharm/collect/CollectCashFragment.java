/*
 * Shows one cash-collection entry for a customer and saves it as a new COLLECTMASTER row. The
 * argument constructor takes the entry values and also copies them into the fragment arguments.
 * This lets onCreate refill them when the framework recreates the fragment through the empty
 * constructor. onCreateView fills the date, customer and collection-type fields and attaches a
 * watcher that reformats the amount as it is typed. The insert button runs dataInsert, which
 * checks the amount, writes the row through MobizDbAdapter and leaves the screen only when the
 * write succeeds.
 */
package net.milavio.android.medipharm.collect;

import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;

public class CollectCashFragment extends Fragment implements
		ItemDetailActivity.ItemDetailListner {
	public static final String VIEW_TAG = "CollectCashFragment";
	private SharedPreferences mPrefs;
	/**
	 * Last text the amount watcher wrote; comparing against it stops the watcher from reacting to
	 * its own setText call.
	 */
	private String strColAmt = "";
	EditText tbxDate = null;
	EditText tbxCust = null;
	EditText tbxColAmt = null;
	EditText tbxColType = null;
	Button btnInsert = null;
	Button btnClose = null;

	/**
	 * Entry values set by the argument constructor or restored in onCreate; they stay empty
	 * strings until one of those runs.
	 */
	private String m_CustCode = "";
	private String m_CustName = "";
	private String m_ColDiv = "";
	private String m_ColDivName = "";
	private String m_VisitDiv = "";
	private String m_Date = "";
	
	MobizDbAdapter dbadapter = null;
	public CollectCashFragment() {
	}

	public CollectCashFragment(String date, String custCode, String custName,
			String colDiv, String colName, String custBizNo, String visitDiv) {
		this.m_CustCode = custCode;
		this.m_CustName = custName;
		this.m_ColDiv = colDiv;
		this.m_ColDivName = colName;
		this.m_VisitDiv = visitDiv;
		this.m_Date = date;
		Log.i("m_CustCode", m_CustCode);
		Log.i("m_CustName", m_CustName);
		Log.i("m_ColDiv", m_ColDiv);
		Log.i("m_ColDivName", m_ColDivName);
		Log.i("m_VisitDiv", m_VisitDiv);
		Log.i("m_Date", m_Date);
		// Kept in the arguments too, so a fragment the framework makes again shows the same entry.
		Bundle args = new Bundle();
		// The array order must match the indexes onCreate reads back: 0 date, 1 customer code, 2
		// customer name, 3 collection division, 4 its name, 5 visit division.
		args.putStringArray("entry", new String[] { date, custCode, custName, colDiv, colName, visitDiv });
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty m_Date means the no-argument constructor ran, so the six values are read back
		// from the string array stored under "entry".
		if (m_Date.equals("") && getArguments() != null) {
			String[] entry = getArguments().getStringArray("entry");
			m_Date = entry[0]; m_CustCode = entry[1]; m_CustName = entry[2];
			m_ColDiv = entry[3]; m_ColDivName = entry[4]; m_VisitDiv = entry[5];
		}
		this.mPrefs = this.getActivity().getSharedPreferences("CurrentUser",
				getActivity().MODE_PRIVATE);
		dbadapter = new MobizDbAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_collect_cash,
				container, false);
		((ItemDetailActivity) getActivity()).WORK_VIEW_TAG = VIEW_TAG;

		Log.i("CollectCashFragment onCreateView Step :", "1");

		tbxDate = (EditText) rootView.findViewById(R.id.tbx_date);
		tbxCust = (EditText) rootView.findViewById(R.id.tbx_cust_name);
		tbxColType = (EditText) rootView.findViewById(R.id.tbx_col_type);
		tbxColAmt = (EditText) rootView.findViewById(R.id.tbx_col_amt);
		btnInsert = (Button) rootView.findViewById(R.id.btn_insert);
		btnClose = (Button) rootView.findViewById(R.id.btn_close);
		
		Log.i("CollectCashFragment onCreateView Step :", "2");

		// set text to UI components
		tbxDate.setText(m_Date);
		tbxCust.setText(m_CustName);
		tbxColType.setText(m_ColDivName);
		
		Log.i("CollectCashFragment onCreateView Step :", "3");
		tbxColAmt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The setText below calls this method again; that time the text equals strColAmt,
				// so nothing happens and the loop ends. Existing commas are stripped before the
				// digits go to makeStringWithComma.
				if (!s.toString().equals(strColAmt)) {
					strColAmt = MobizCommon.makeStringWithComma(s.toString()
							.replace(",", ""), true);
					tbxColAmt.setText(strColAmt);
					Editable e = tbxColAmt.getText();
					// Replacing the text resets the cursor, so it is moved to the end and typing
					// continues after the last character.
					Selection.setSelection(e, tbxColAmt.length());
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

		btnInsert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataInsert();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		Log.i("CollectCashFragment onCreateView Step :", "4");
		return rootView;
	}

	private void dataInsert() {
		// Amount text shorter than three characters, such as "50", is rejected and focus goes back
		// to the amount field; "100" passes.
		if (tbxColAmt.getText().toString().length() < 3) {
			MobizCommon.showMessage(this.getActivity(), "수금액을 입력 하세요.");
			tbxColAmt.requestFocus();
			return;
		}
		try {
			dbadapter.open();
			// The first value joins getPK() with the employee sequence from the CurrentUser
			// preferences. The amount is stored as displayed, comma separators included. Each
			// value's position in this array is fixed.
			dbadapter.insertData("COLLECTMASTER", new String[] {
					MobizCommon.getPK() + mPrefs.getString("EmpSeq", ""),
					"A",
					mPrefs.getString("EmpSeq", ""),
					tbxDate.getText().toString(),
					m_CustCode,
					m_ColDiv,
					tbxColAmt.getText().toString(),
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					m_VisitDiv,
					"N",
					"",
					"",
					"N",
					"",
					"",
					"",
					"",
					m_ColDivName,
					m_CustName,
					"",
			});
			dbadapter.close();
		} catch (SQLException e) {
			// Either failure shows a message and returns early, so the success message and back
			// navigation below are skipped.
			Log.e("SQL Exception : ", e.getMessage());
			MobizCommon.showMessage(this.getActivity(), "저장에 실패하였습니다.");
			return;
		} catch (Exception e) {
			Log.e("Exceptin : ", e.getMessage());
			MobizCommon.showMessage(this.getActivity(), "저장에 실패하였습니다.");
			return;
		}

		// Runs only when the insert went through; a failed one keeps the screen open.
		MobizCommon.showMessage(this.getActivity(), "저장되었습니다.");
		getActivity().onBackPressed();
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}
}
