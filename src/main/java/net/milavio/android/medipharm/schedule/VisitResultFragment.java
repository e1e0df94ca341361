/*
 * Lists one day's visit plans for the signed-in employee from the server, and starts result entry
 * for a chosen plan after uploading its GPS position. loadData posts the date and EmpSeq; the
 * reply reaches onFinishMobizHttpRequest, which splits it into rows, adds each row's purpose names
 * from the local CODE table and fills the grid. The result button needs a selected row, an enabled
 * GPS provider and a stored fix; it then uploads the coordinates under the "GPS" marker, and the
 * success reply opens VisitResultInputFragment2 for the selected row. Location comes from
 * getLocation, whose listeners and 3-second timer fallback report through LocationResult into
 * Latitude, Longitude and m_location on the UI thread.
 */
package net.milavio.android.medipharm.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.milavio.android.medipharm.ItemDetailActivity;
import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;
import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.MobizHttpRequest;

public class VisitResultFragment extends Fragment implements ItemDetailActivity.ItemDetailListner,
															MobizHttpRequest.MobizHttpRequestLisener{
	
	/**
	 * Written into the host activity's WORK_VIEW_TAG each time the view is created.
	 */
	public static final String VIEW_TAG = "VisitResultFragment";
	private Activity mActivity;
	/**
	 * The CurrentUser preferences supply EmpSeq for both requests; a missing value is sent as an
	 * empty string.
	 */
	private SharedPreferences mPrefs;
	
	EditText tbxDate = null;
	Button btnSearch = null;
	Button btnInsert = null;
	Button btnResult = null;
	
	
	//GRID
	GridView grid = null;
	ArrayList<GridView.column> Columns = null;
	
	/**
	 * Field names for each server row, in order; a received row carries the first 13, and PURNAME,
	 * the last, is filled from the local CODE table.
	 */
	private String[] DBcolumns = { "PLANDATE", "EMPSEQ", "SEQNO", "CUSTSEQ", "CUSTNAME", "TIME", "PLANSAL", 
								"PLANCOL", "PURCODE", "MEMO", "ISGPS", "ISRESULT", "ISCOORDINATE", "PURNAME" };
	private MobizDbAdapter dbadapter = null;
	
	/**
	 * Last parsed list, kept so a rebuilt view shows it again and so onResume knows a search has
	 * already run.
	 */
	private ArrayList<HashMap<String, String>> listData = null;
	
	private boolean isGPSOpen = false;
	//GPS 좌표
	private Dialog dialog;
    /**
     * Fallback timer set by getLocation; a location listener cancels it when a live fix arrives
     * first.
     */
    Timer timer1;
    Timer timer2;
    LocationManager lm;
    /**
     * Callback for the current location request; getLocation replaces it on each call, and both
     * listeners and GetLastLocation report to it.
     */
    LocationResult locationResult;
    
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Last fix handed to loadGps's callback, or null when the fallback found none; the result
     * button stops while it is null.
     */
    Location m_location = null;
    
    /**
     * Text forms of the last fix's coordinates, sent in the GPS upload; they stay empty until a
     * first fix arrives.
     */
    String Latitude = "";
    String Longitude = "";
    String GPSLocation = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();
		dbadapter = new MobizDbAdapter(getActivity());
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		//GRID의 COLUMN 설정
		Columns = new ArrayList<GridView.column>();
		// Each column key names a field of the parsed rows; PURNAME is the one filled locally
		// rather than received.
		Columns.add(new GridView.column("TIME", "시간", 60, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		Columns.add(new GridView.column("CUSTNAME", "거래처", 110, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		Columns.add(new GridView.column("PLANSAL", "판매계획", 90, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		Columns.add(new GridView.column("PLANCOL", "수금계획", 90, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		Columns.add(new GridView.column("PURNAME", "방문목적", 100, Gravity.CENTER_VERTICAL | Gravity.LEFT));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_visit_result, container, false);
		getActivity().getActionBar().setTitle(R.string.title_visit_result);
		((ItemDetailActivity)getActivity()).WORK_VIEW_TAG = VIEW_TAG;
		
		tbxDate = (EditText) rootView.findViewById(R.id.tbx_date);
		// Defaults to today; the date picker writes back into this field by its id, and loadData
		// sends whatever text it holds.
		tbxDate.setText(MobizCommon.getToday());
		tbxDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dlg = MobizCommon.createDatePicker(v, R.id.tbx_date);
				dlg.show();
			}
		});
		
		btnSearch =  (Button) rootView.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		btnInsert = (Button) rootView.findViewById(R.id.btn_insert);
		btnInsert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VisitPlanSimpleDialog resultinput = new VisitPlanSimpleDialog();
				
				// Replaces this fragment in item_detail_container and keeps it on the back stack,
				// so going back returns here and onResume reloads a list that was loaded before.
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, resultinput, "VisitPlanSimpleDialog")
						.addToBackStack(null)
						.commit();
			}
		});
		
		btnResult = (Button) rootView.findViewById(R.id.btn_result);
		btnResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//데이터 선택유무 확인
				if(grid.getSelectedPosition() < 0){
					MobizCommon.showMessage(getActivity(), "결과등록 처리할 계획을 선택하여 주십시오.");
					return;
				}
				
				//GPS수신가능 체크
				lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
				// Only the GPS provider counts here; with it off the user is offered the settings
				// screen and the tap ends, even when the network provider could give a fix.
				if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					alertCheckGPS();
					return;
				}
				
				/* 좌표수신 */
				loadGps();
				
				// loadGps only starts a request whose answer comes later through the listeners or
				// timer, so this check sees the fix from an earlier request, such as the one
				// onResume starts; with none yet the tap ends silently.
				if(m_location == null){
					return;
				}
				
				/* 좌표송신 */
				// Fields are joined with "●" in this order: customer, employee, latitude,
				// longitude, plan date, plan sequence.
				String msstring = String.format("ms_string=%s●%s●%s●%s●%s●%s", 
						grid.getSelectedItem().get("CUSTSEQ").toString(),
						mPrefs.getString("EmpSeq", ""),
						Latitude,
						Longitude,
						grid.getSelectedItem().get("PLANDATE").toString(),
						grid.getSelectedItem().get("SEQNO").toString());
				
				Log.i("UPDATE GPS:", msstring);
				
				HttpStruct param = new HttpStruct("/Schedule/GPSUpload.jsp", new String[]{msstring});
				// The "GPS" marker comes back as data.param, which is how onFinishMobizHttpRequest
				// tells this reply from a list search, whose marker is empty.
				new MobizHttpRequest(getActivity(), getTag(), "GPS 등록중...", "GPS", false).execute(param);
			}
		});
		
		grid = (GridView) rootView.findViewById(R.id.grid_view);
		grid.setColumns(Columns);
		
		grid.addStyle(new GridView.RowColor("#110000ff", "ISRESULT", "Y", true));
		grid.addStyle(new GridView.RowColor("#11ff0000", "ISGPS", "Y", true));
		
		// Refills the grid from the kept list when the view is rebuilt, e.g. after returning from
		// the back stack, without a new request.
		if(listData != null)
			grid.setData(listData);
		return rootView;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // The first resume runs no search, because listData is still null; every later resume
        // requests the list again, and every resume restarts location updates through GPS().
        if(listData != null)
        	loadData();
        GPS(); 
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("GSSHIN", "onDestroyView 프래그먼트가 화면에서 사라진 후, 뷰의 현재 상태가 저장된 후 호출됩니다.");

		// lm was set by GPS() on resume; removing both listeners stops fixes from reaching the
		// callback once the view is gone.
		lm.removeUpdates(locationListenerGps);
		lm.removeUpdates(locationListenerNetwork);
	}
	
	/* 결과등록 리스트 조회 */
	private void loadData() {
		try{
			// The payload is the date text, a ●, EmpSeq and a closing ●; the empty marker passed
			// below sends the reply to the list-parsing branch.
			String params = String.format("%s●%s●", tbxDate.getText().toString(), mPrefs.getString("EmpSeq", ""));
			Log.i("params :", params);
			
			HttpStruct param = new HttpStruct("/Schedule/VisitPlanSearch.jsp", new String[] {"up_string=" + params});
			new MobizHttpRequest(getActivity(), getTag(), "데이터 수신중...", "", false).execute(param);
		} catch(Exception e){
			Log.e("Exception :", e.getMessage());
		}
	}
	
	/*GPS정보 셋팅 */
	private void GPS(){
		// Checked on every resume: a disabled GPS provider brings up the settings prompt,
		// otherwise a new location request starts.
		lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			alertCheckGPS();
		}else{
			//gps가 켜져있는 경우, 정상적으로 gps받도록
			Log.d("GSSHIN", "CHECK Message");
			isGPSOpen = true;
			loadGps();
		}
	}
	
	//GPS가 활성화 되었는지 확인하는 Message box
	private void alertCheckGPS() {
		new AlertDialog.Builder(mActivity).setTitle("GPS 설정").setMessage("GPS가 활성화 되어 있지 않습니다. GPS를 사용하시겠습니까?")
											.setPositiveButton("확인", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													moveConfigGPS();
													dialog.dismiss();
												}
											}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Declining still requests a location, which can
													// then come from the network provider when it is on.
													loadGps();
													dialog.dismiss();
												}
											}).show();
	}
	
	//GPS 설정화면으로 이동
    private void moveConfigGPS() {
        // Opens the system location settings; on return the fragment resumes and GPS() checks the
        // provider again.
        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }
    
    public void loadGps() {
        getLocation(mActivity, new VisitResultFragment.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                // Listener fixes arrive on the main thread but the fallback runs on the Timer's
                // own thread, so the fields are always written through the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (location != null) {
                            Latitude = String.valueOf(location.getLatitude());
                            Longitude = String.valueOf(location.getLongitude());
                            m_location = location;
                        } else {
                            m_location = null;
                        }
                    }
                });
            }
        });
    }
    
    // 좌표를 지역명으로
    public String getGPSLocation(Context context, double Latitude, double Longitude) {
        // Returns the first match as locality and street joined by a space; a missing part is
        // appended by StringBuilder as the text "null", and no match or an I/O failure gives an
        // empty string.
        Geocoder gcK = new Geocoder(context, Locale.KOREA);
        List<Address> addresses;
        String addressString = "";

        try {
            addresses = gcK.getFromLocation(Latitude, Longitude, 1);

            StringBuilder sb = new StringBuilder();
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                sb.append(address.getLocality()).append(" ");
                sb.append(address.getThoroughfare());
                addressString = sb.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return addressString;
    }

    // 좌표값 구하기
    public boolean getLocation(Context context, LocationResult result) {
        Log.d("GPS", "getLocation");
        // Replaces the callback before any listener is registered, so fixes from listeners left
        // running by earlier calls also reach the newest callback.
        locationResult = result;
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // If a provider check throws, its flag keeps the value from the previous call.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        // With both providers off, no listener or timer starts and false is returned; the callback
        // is never called, so m_location keeps its old value.
        if (!gps_enabled && !network_enabled) {
            Log.d("GSSHIN", "GPS & Network All Closed...");
            return false;
        }

        if (gps_enabled) {
            // Zero minimum time and distance ask for every update; each one cancels timer1 and
            // calls the callback again, overwriting the stored fix until onDestroyView removes the
            // listeners.
            lm.requestLocationUpdates(lm.GPS_PROVIDER, 0, 0, locationListenerGps);
        }
        if (network_enabled) {
            lm.requestLocationUpdates(lm.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        } else {
            lm.requestLocationUpdates(lm.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        }

        // If no live fix arrives within 3000 ms, GetLastLocation reports the providers' last known
        // fixes instead; each call creates a new timer.
        timer1 = new Timer();
        timer1.schedule(new GetLastLocation(), 3000);
        Log.d("GSSHIN", "getLocation returned TRUE");
        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d("GPS", " locationListenerGps 중");
            // Cancelling the timer keeps the last-known fallback, if it has not run yet, from
            // overriding this live fix.
            timer1.cancel();
            locationResult.gotLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d("GPS", " locationListenerNetwork 중");
            timer1.cancel();
            locationResult.gotLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Runs on the Timer thread and reports one result: the preferred last-known fix, or null when
     * neither provider has one.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            Location gps_loc = null;
            Location net_loc = null;

            if (gps_enabled) {
                gps_loc = lm.getLastKnownLocation(lm.GPS_PROVIDER);
            }

            if (network_enabled) {
                net_loc = lm.getLastKnownLocation(lm.NETWORK_PROVIDER);
            } else {
                Log.d("GSSHIN", "Wi-fi - 3G 망이 안 켜져 있을 때도 최종 연결 목적지 조회");
                net_loc = lm.getLastKnownLocation(lm.NETWORK_PROVIDER);
            }

            if (gps_loc != null && net_loc != null) {
                // GPS wins only when its fix is more than 24 hours (86,400,000 ms) newer than the
                // network fix; e.g. a GPS fix 25 hours newer is used, while one 2 hours newer
                // loses to the network fix.
                if (gps_loc.getTime() - (24 * 60 * 60 * 1000) > net_loc.getTime()) {
                    locationResult.gotLocation(gps_loc);
                } else {
                    locationResult.gotLocation(net_loc);
                }
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // Null tells the callback that no fix exists, and loadGps then clears m_location.
            locationResult.gotLocation(null);
        }
    }

    // 위치 수신 결과 콜백
    public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
    
    @Override
	public boolean onFragmentBackPress() {
		return true;
	}

    /**
     * Turns a "/"-separated code list into quoted SQL literals for an IN clause; the -1 limit
     * keeps empty pieces, e.g. "01/03" gives '01','03' and "01/" gives '01',''.
     */
    private static String toSqlInList(String codes) {
        StringBuilder sb = new StringBuilder();
        for (String code : codes.split("/", -1)) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(DatabaseUtils.sqlEscapeString(code));
        }
        return sb.toString();
    }

    //상위 Activity에서 호출하는 결과등록 하위 Fragment 목표 등록여부결과 수신 인터페이스
  	public interface VisitResultLitener {
	   void onResultinput(ArrayList<HashMap<String, String>> results);
    }

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
		// A failed request of either kind shows the text in data.data as a message.
		if(result){
			// The GPS reply reads whichever row is selected when it arrives, and passes the date
			// box's text rather than the row's PLANDATE to VisitResultInputFragment2.
			if(data.param.equals("GPS")){
				//GPS등록 성공
				VisitResultInputFragment2 resultinput = new VisitResultInputFragment2(grid.getSelectedItem().get("PURCODE").toString(), 
						grid.getSelectedItem().get("CUSTSEQ").toString(),
						grid.getSelectedItem().get("CUSTNAME").toString(), 
						tbxDate.getText().toString(), 
						grid.getSelectedItem().get("SEQNO").toString(),
						grid.getSelectedItem().get("MEMO").toString());
				
				getActivity().getSupportFragmentManager().beginTransaction()
								.replace(R.id.item_detail_container, resultinput, "VisitResultInputFragment2")
								.addToBackStack(null)
								.commit();
			}
			else{
				ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
				
				try{
					// Rows are separated by ◈ and fields by ●; empty pieces are skipped.
					String[] rows = data.data.split("◈");
					Log.i("CUST row count :", String.valueOf(rows.length));
					
					if(rows.length > 0){
						for(int i = 0; i < rows.length; i++){
							if(rows[i].equals("")){
								continue;
							}
							HashMap<String, String> inputrow = new HashMap<String, String>();
							String[] row = rows[i].split("●");
							// A row must have exactly 13 fields, one fewer than DBcolumns because
							// PURNAME is filled locally; split without a limit drops trailing
							// empty fields, so a row ending in empty fields also fails. Any
							// mismatch returns at once and the grid keeps its old rows.
							if((row.length + 1) != DBcolumns.length){
								Log.d("받은 데이터 개수 : 필요한 개수 =", String.format("%d:%d", row.length, DBcolumns.length));
								return;
							}
							
							for(int j = 0; j < row.length; j++){
								inputrow.put(DBcolumns[j], row[j]);
							}
							
							try{
								dbadapter.open();
								
								// row[8] is PURCODE, which may list several codes joined by "/";
								// the matching names are joined with "/" in the order the query
								// returns them.
								Cursor cursor = dbadapter.selectData("CODE", 
										                             new String[] { "MINERNAME" },
										                             String.format("MAJORSEQ='%s' AND MINERSEQ IN (%s)", MobizGlobal.PurposeMS, toSqlInList(row[8])),
										                             "");
								
								String purName = "";
								cursor.moveToFirst();
								for( int j = 0; j < cursor.getCount(); j++){
									if(j > 0){
										purName += "/";
									}
									purName += cursor.getString(0).toString();
									cursor.moveToNext();
								}
								cursor.close();
								
								dbadapter.close();
								inputrow.put(DBcolumns[DBcolumns.length - 1], purName);
							}
							catch(Exception e){
								// A lookup failure closes the adapter and returns, leaving both
								// the grid and listData unchanged.
								dbadapter.close();
								Log.e("목적명 로드 실패 :", e.getMessage());
								return;
							}
							
							listData.add(inputrow);
						}
					}
				}
				catch(Exception e){
					// A parse failure outside the lookup still falls through to the lines below,
					// so the rows parsed before it are kept and shown.
					Log.e(getTag(), e.getMessage());
				}
				
				this.listData = listData;
				grid.setData(listData);
			}
		}
		else{
			MobizCommon.showMessage(getActivity(), data.data);
		}
	}
}
