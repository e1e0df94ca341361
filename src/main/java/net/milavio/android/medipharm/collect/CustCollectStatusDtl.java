/*
 * Shows one collection record, handed over as a string array, in read-only style text boxes. The
 * array comes from the constructor or, when the framework recreates the fragment, from the
 * arguments in onCreate. onCreateView fills thirteen boxes by position and leaves the bill number
 * blank for a 신용카드 record. The close button acts as a back press.
 */
package net.milavio.android.medipharm.collect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;

public class CustCollectStatusDtl extends Fragment implements ItemDetailActivity.ItemDetailListner {

	String[] data = null;
	
	public CustCollectStatusDtl()
	{
	}
	
	public CustCollectStatusDtl(String[] data)
	{
		this.data = data;
		// Kept in the arguments too, so a fragment the framework makes again (rotation, restore)
		// shows the same row.
		Bundle args = new Bundle();
		args.putStringArray("data", data);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (data == null && getArguments() != null)
			data = getArguments().getStringArray("data");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_cust_collect_status_dtl, container, false);
		
		getActivity().getActionBar().setTitle("거래처별 수금 현황");
		
		// Arrays shorter than 13 leave every box empty; entries past index 12 are ignored.
		if(data.length >= 13)
		{
			((EditText)view.findViewById(R.id.tbx_date)).setText(data[0]);
			((EditText)view.findViewById(R.id.tbx_col_div)).setText(data[1]);
			((EditText)view.findViewById(R.id.tbx_col_no)).setText(data[2]);
			((EditText)view.findViewById(R.id.tbx_cust_name)).setText(data[3]);
			((EditText)view.findViewById(R.id.tbx_col_amt)).setText(data[4]);
			
			// For a 신용카드 record, data[5] is not shown, so the bill number box stays empty.
			if(!data[1].equals("신용카드"))
				((EditText)view.findViewById(R.id.tbx_bill_no)).setText(data[5]);
			
			((EditText)view.findViewById(R.id.tbx_issue_date)).setText(data[6]);
			((EditText)view.findViewById(R.id.tbx_due_date)).setText(data[7]);
			((EditText)view.findViewById(R.id.tbx_bank_name)).setText(data[8]);
			((EditText)view.findViewById(R.id.tbx_issue_man)).setText(data[9]);
			((EditText)view.findViewById(R.id.tbx_card_crop_name)).setText(data[10]);
			((EditText)view.findViewById(R.id.tbx_appl_no)).setText(data[11]);			
			((EditText)view.findViewById(R.id.tbx_halbu)).setText(data[12]);			
		}
		
		Button btn = (Button) view.findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Closing goes through the activity's back handling, the same as the back key.
				getActivity().onBackPressed();
			}
		});
		
		return view;
	}

	@Override
	public boolean onFragmentBackPress() {
		return true;
	}

}
