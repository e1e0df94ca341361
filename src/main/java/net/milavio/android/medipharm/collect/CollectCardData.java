/*
 * Lists card-reading records stored in the local CARD table between two dates, and can write the
 * listed rows to a text file on external storage. The from and to boxes start at today and open
 * date pickers when tapped. Search runs getData, which loads the matching rows into the grid. Save
 * writes whatever the grid currently holds, so it follows a search, and the file has a header of
 * column titles and one comma-separated line per row.
 */
package net.milavio.android.medipharm.collect;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;

public class CollectCardData extends Fragment implements View.OnClickListener {

	private SharedPreferences mPrefs;

	EditText tbxDateFrom;
	EditText tbxDateTo;

	GridView gridView = null;
	ArrayList<GridView.column> columns = null;
	private MobizDbAdapter dbadapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		dbadapter = new MobizDbAdapter(getActivity());
		mPrefs = getActivity().getSharedPreferences("CurrentUser",
				getActivity().MODE_PRIVATE);

		columns = new ArrayList<GridView.column>();
		// COL_DATE and COL_DATA serve both as grid column ids and as the CARD column names that
		// key getData's rows. saveFile looks values up by the same ids.
		columns.add(new GridView.column("COL_DATE", "시간", 100, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
		columns.add(new GridView.column("COL_DATA", "카드정보", 350, Gravity.LEFT
				| Gravity.CENTER_VERTICAL));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_card_data, container,
				false);

		// 액션바 타이틀 바꾸기
		getActivity().getActionBar().setTitle("카드 리딩 정보");

		ItemDetailActivity mDetailListner = (ItemDetailActivity) getActivity();
		// Registers the class name as the work view tag; the cast requires ItemDetailActivity as
		// the host.
		mDetailListner.WORK_VIEW_TAG = getClass().getName();

		tbxDateFrom = (EditText) view.findViewById(R.id.tbx_date_from);
		tbxDateTo = (EditText) view.findViewById(R.id.tbx_date_to);

		gridView = (GridView) view.findViewById(R.id.grid_view);
		gridView.setColumns(columns);

		tbxDateFrom.setText(MobizCommon.getToday());
		tbxDateTo.setText(MobizCommon.getToday());

		tbxDateFrom.setOnClickListener(this);
		tbxDateTo.setOnClickListener(this);

		((Button) view.findViewById(R.id.btn_search)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btn_filesave)).setOnClickListener(this);
		
		return view;
	}

	private void getData() {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		try {
			dbadapter.open();

			// The range covers whole days: picking the same date in both boxes matches that day
			// from 00:00:00 to 23:59:59. The comparison relies on COL_DATE holding text in that
			// date-time form.
			data = dbadapter.selectDataTable("CARD", new String[] { "*" },
					String.format(
							"COL_DATE BETWEEN '%s 00:00:00' AND '%s 23:59:59'",
							tbxDateFrom.getText(), tbxDateTo.getText()), null);

			dbadapter.close();

			// A null result leaves the previous rows in the grid.
			if (data != null) {
				gridView.setData(data);
			}
		} catch (Exception e) {
			Log.e("DEVLOG", e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			getData();
			break;
		case R.id.tbx_date_from:
		case R.id.tbx_date_to:
			Dialog dlg = MobizCommon.createDatePicker(v, v.getId());
			dlg.show();
			break;
		case R.id.btn_filesave:
			saveFile();
			break;
		}
	}
	
	private void saveFile() {
		try {
			// 저장경로 설정
			// 해당 경로에 해당 디렉토리가 없다면 디렉토리를 생성한다.
			String path = "sdcard/Android/data/"+getActivity().getPackageName()+"/log";
			Log.i("DEVLOG", path);
			ArrayList<HashMap<String, String>> datas = gridView.getData();
			File dir = new File(path);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			// 파일 이름 : log_yyyyMMddHHmmss.txt
			Date today = new Date();
			// The name is timed to the second, so two saves within the same second target the same
			// file name.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String strDate = format.format(today);
			
			String strFileName = "log_" + strDate + ".txt";

			// 파일 생성
			File file = new File(dir, strFileName);
			// 저장 성공/실패와 관계없이 파일을 닫는다
			try (FileOutputStream out = new FileOutputStream(file)) {
				// The header uses the display titles, each followed by a comma, so every line ends
				// with a trailing comma.
				for (GridView.column col : gridView.getColumns()) {
					out.write(col.columnName.getBytes());
					out.write(",".getBytes());
				}
				out.write("\n".getBytes());

				for (HashMap<String, String> data : datas) {
					for (GridView.column col : gridView.getColumns()) {
						// Row values are looked up by column id, so fields are written in the
						// grid's column order whatever order the map holds.
						out.write(data.get(col.columnId).getBytes());
						out.write(",".getBytes());
					}
					out.write("\n".getBytes());
				}
			}
			
			Toast.makeText(getActivity(), strFileName + " 저장 성공", 2000).show();
		} catch (IOException e) {
			Log.e("DEVLOG", String.valueOf(e.getMessage()));
			Toast.makeText(getActivity(), "IOException 저장 실패", 2000).show();

		} catch (Exception e) {
			Log.e("DEVLOG", String.valueOf(e.getMessage()));
			Toast.makeText(getActivity(), "Exception 저장 실패", 2000).show();
		}

	}
}
