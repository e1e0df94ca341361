/*
 * Shows visit-purpose codes from the local CODE table as a checkable list and returns the checked
 * rows to the fragment that opened it. onCreate restores the earlier selection and the parent tag,
 * then builds two grid columns. onCreateView sizes the window, wires the buttons and calls
 * loadData, which queries the codes, sorts them, fills the grid and re-checks rows whose MINERSEQ
 * matches the earlier selection. The input button runs selectPurpose, which looks up the parent by
 * its tag, casts it to VisitPurposeDialogLitener and hands it the grid's checked rows before
 * dismissing.
 */
package net.milavio.android.medipharm.schedule;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;

public class VisitPurposeDialog extends DialogFragment {
	/**
	 * Implemented by the parent fragment: selectPurpose finds that fragment by m_parentTag and
	 * casts it to this type, so a parent without it gets no callback and the dialog stays open.
	 */
	public interface VisitPurposeDialogLitener {
		void onFinishVisitPurposeDialog(ArrayList<HashMap<String, String>> selected);
	}
	
	/**
	 * Orders rows by MINERSEQ as locale-collated text rather than as numbers, so for example "10"
	 * sorts before "9".
	 */
	private final static Comparator<HashMap<String, String>> myComparator = new Comparator<HashMap<String, String>>() {
		private final Collator   collator = Collator.getInstance();
		
		@Override
		public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
			return collator.compare(o1.get("MINERSEQ"), o2.get("MINERSEQ"));
		}
	};

	/**
	 * Opened and closed inside loadData around its one query.
	 */
	MobizDbAdapter dbadapter = null;
	/**
	 * Rows chosen earlier, used only to pre-check matching grid rows; when null, nothing is
	 * pre-checked.
	 */
	ArrayList<HashMap<String, String>> selectedData = null;
	
	/**
	 * Empty until the two-argument constructor sets it; onCreate treats the empty value as the
	 * sign that it must be restored from the arguments.
	 */
	private String m_parentTag = "";
	Button btnInput = null;
	Button btnClose = null;
	
	GridView gridView = null;
	ArrayList<GridView.column> columns = null;
	
	/**
	 * Index 0 is the purpose name shown to the user; index 1 is the code used for the query order,
	 * the sort and the match against selectedData.
	 */
	String[] columnsName = { "MINERNAME", "MINERSEQ" };

	/**
	 * Used when the system re-creates the fragment; the fields then start empty and onCreate
	 * refills them from the arguments.
	 */
	public VisitPurposeDialog()
  	{
  	}

	/**
	 * Keeps the selection and tag in fields for immediate use, and also in the arguments bundle,
	 * which survives re-creation.
	 */
	public VisitPurposeDialog(ArrayList<HashMap<String, String>> data, String parentTag)
  	{
  		selectedData = data;
  		m_parentTag = parentTag;
  		Bundle args = new Bundle();
  		args.putSerializable("data", data);
  		args.putString("parentTag", parentTag);
  		setArguments(args);
  	}

  	@SuppressWarnings("unchecked")
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A dialog the system re-creates (rotation) takes the earlier selection and the parent's tag
      // from its arguments.
      if(m_parentTag.equals("") && getArguments() != null){
          selectedData = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("data");
          m_parentTag = getArguments().getString("parentTag");
      }
      setStyle(STYLE_NO_FRAME, R.style.AppTheme);
      
      dbadapter = new MobizDbAdapter(getActivity());
      columns = new ArrayList<GridView.column>();
      columns.add(new GridView.column(columnsName[0], "방문목적", 200, Gravity.CENTER_VERTICAL | Gravity.LEFT));
      columns.add(new GridView.column(columnsName[1], "방문코드", 120, Gravity.CENTER_VERTICAL | Gravity.LEFT));
  	}
  	
  	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  	{
		View rootView = inflater.inflate(R.layout.fragment_visit_purpore, container);
		
		getDialog().getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
		p.width = ViewGroup.LayoutParams.FILL_PARENT;
		p.height = ViewGroup.LayoutParams.FILL_PARENT;
		p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		getDialog().getWindow().setAttributes(p);
		// Cancelling by an outside tap, like the close button, returns nothing to the parent.
		getDialog().setCanceledOnTouchOutside(true);
		
		btnInput = (Button) rootView.findViewById(R.id.btn_input);
		btnInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPurpose();
			}
		});
		btnClose = (Button) rootView.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		gridView = (GridView) rootView.findViewById(R.id.grid_view);
		gridView.setColumns(columns);
		
		loadData();
		
		return rootView;
  	}
  	
  	/* 방문목적 데이터 조회 */
	private void loadData() {
  		Log.i("function loadData start:", "loadData");
  		
  		try{
  			dbadapter.open();
  				
  			ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String,String>>();
  			
  			// Limits the query to the code group named by MobizGlobal.PurposeMS.
  			String strWhere = "MAJORSEQ = '" + MobizGlobal.PurposeMS + "'";
			Log.i("Where :", strWhere);

			Cursor cursor = dbadapter.selectData("CODE", columnsName, strWhere, columnsName[1] + " ASC");
			// The loop copies the current row, keyed by column name, before advancing, and stops
			// once moveToNext returns false, so each row is read exactly once.
			cursor.moveToFirst();
			while (true) {
				HashMap<String, String> listRow = new HashMap<String, String>();
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					Log.i("insert data : ", cursor.getColumnName(j) + " - " + cursor.getString(j));
					listRow.put(cursor.getColumnName(j), cursor.getString(j));
				}
				listdata.add(listRow);

				if (cursor.moveToNext() == false)
					break;
			}
			
			// Sorted again with the collator after the query's own ascending order, so the
			// collator's order is the one the grid shows.
			Collections.sort(listdata, myComparator);
			
			dbadapter.close();
			gridView.setDataWithCheck(listdata, true);
			if(selectedData != null){
				// For each grid row, the inner loop stops at the first selected entry with the
				// same code, so a row is checked at most once; e.g. a selection holding code "03"
				// checks whichever grid row has MINERSEQ "03".
				for(int i = 0; i < gridView.getCount(); i++){
					for(int j = 0; j < selectedData.size(); j++){
						if(gridView.getItem(i).get(columnsName[1]).toString().equals(selectedData.get(j).get(columnsName[1]).toString())){
							Log.i("new,orign", gridView.getItem(i).get(columnsName[1]).toString() + " " + selectedData.get(j).get(columnsName[1]).toString());
							gridView.setCheck(i);
							break;
						}
					}
				}
			}
  		} catch(SQLException e){
  			// Failures are only logged; the dialog stays open with whatever the grid already
  			// holds.
  			Log.e("SQL Exception : ", e.getMessage());
  		} catch(Exception e){
  			Log.e("Exceptin : ", e.getMessage());
  		}
  		Log.i("function loadData end:", "loadData");
  	}
	
	/* 방문목적 선택정보 상위 Fragment에 전달.
	 * 			선택된 데이터는 Grid에 Display할 수 있는 데이터 형식임 */
	private void selectPurpose() {
		try{
			// Any failure here, such as no fragment under the tag or one that does not implement
			// the listener, is caught and logged, and dismiss is skipped.
			VisitPurposeDialogLitener listener= (VisitPurposeDialogLitener) getFragmentManager().findFragmentByTag(m_parentTag);
			ArrayList<HashMap<String, String>> selectList = gridView.getChecked();
			
			listener.onFinishVisitPurposeDialog(selectList);
			dismiss();
		}catch(Exception e){
			Log.e("Exception :", e.getMessage());
		}
	}
}
