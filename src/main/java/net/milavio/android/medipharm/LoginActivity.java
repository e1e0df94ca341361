/*
 * Login screen that checks that ID and password are filled in and saves the real-or-test server
 * choice in the "CurrentUser" preferences. It then posts ID, password and app version, joined by
 * "●", to the login page. Both the login reply and the later version check come back through
 * onFinishMobizHttpRequest, which tells them apart by data.param being "update". After a
 * successful login the employee fields are stored, local data is wiped when a different user logs
 * in, and updateCheck asks the server for the current version. A newer version triggers
 * updateProcess to download the APK and open the installer. Otherwise, or when the check fails,
 * gotoMenu opens ItemListActivity and closes this screen.
 */
package net.milavio.android.medipharm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.milavio.common.HttpStruct;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;

/*
로그인 제어 클래스
*/

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
public class LoginActivity extends Activity implements MobizHttpRequest.MobizHttpRequestLisener{
	private static final String TAG = "LOGIN";
	
	private EditText tbxUserID;
	private EditText tbxUserPass;
	private TextView tvVersion;
	private Context mContext;

	private SQLiteDatabase db = null;
	private MobizDbAdapter DBadapter;
	
	/**
	 * Holds the saved ID, the isDebug server choice and the logged-in employee fields; these
	 * persist across launches and are read by other screens.
	 */
	public SharedPreferences mPrefs;

	private RadioButton rbReal = null;
	private RadioButton rbTest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getActionBar().hide();
		
		mContext = this;

		// DB SETUP
		DBadapter = new MobizDbAdapter(this);

		// UI SETUP
		tbxUserID = (EditText) findViewById(R.id.tbx_id);
		tbxUserPass = (EditText) findViewById(R.id.tbx_pass);
		tvVersion = (TextView) findViewById(R.id.tvVersion);

		tbxUserPass.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter logs in on key release; returning false lets the key continue to its
				// normal handling. This path skips the OS level check done by the login button.
				if (event.getAction()==KeyEvent.ACTION_UP) {
					switch(keyCode){
					case KeyEvent.KEYCODE_ENTER :
						login(null);
						break;
					}
				}
				return false;
			}
		});

		mPrefs = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		// A stored UserID means Save ID was checked at the last successful login, so the ID is
		// filled in, the box is ticked and focus moves to the password.
		if (mPrefs.contains("UserID")) {
			mPrefs.edit();
			tbxUserID.setText(mPrefs.getString("UserID", null));
			((CheckBox)findViewById(R.id.cbx_save_id)).setChecked(true);
			tbxUserPass.requestFocus();
		}
		
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Build.VERSION.SDK is the API level as a string; devices below level 14 are
				// refused with a message instead of logging in.
				if (Integer.parseInt(Build.VERSION.SDK)<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					MobizCommon.showMessage(mContext, "단말기의 안드로이드 OS 버전이 4.0 이하 입니다. 단말기 OS를 4.0 이상으로 업데이트하여 주십시오.");
				} else {
					login(v);	
				}
			}
		});
		
		rbReal = (RadioButton) findViewById(R.id.rb_real_server);
		rbTest = (RadioButton) findViewById(R.id.rb_test_server);

		tvVersion.setText("Version : " + MobizCommon.getVersionName(mContext));
	}

	public void login(View view) {
		if (tbxUserID.getText().toString().trim().length() == 0) {
			MobizCommon.showMessage(mContext, "아이디를 입력해주세요.");
		} else if (tbxUserPass.getText().toString().trim().length() == 0) {
			MobizCommon.showMessage(mContext, "패스워드를 입력해주세요.");
		} else {
			//real server / test server check
			if (rbReal.isChecked()) {
				SharedPreferences.Editor ConnectInfoeditor = mPrefs.edit();
				ConnectInfoeditor.putBoolean("isDebug", false);
				ConnectInfoeditor.commit();
			} else {
				SharedPreferences.Editor ConnectInfoeditor = mPrefs.edit();
				ConnectInfoeditor.putBoolean("isDebug", true);
				ConnectInfoeditor.commit();
			}
			
			// If the package lookup fails, an empty version is still sent.
			String appVer = "";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				appVer = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Example: ID "user1", password "pw" and version "1.2" give up_string=user1●pw●1.2.
			HttpStruct param = new HttpStruct("/Comm/CommLogin.jsp",
					new String[] { "up_string="
							+ this.tbxUserID.getText().toString() + "●"
							+ this.tbxUserPass.getText().toString() + "●"
							+ appVer});
			// The empty fourth argument marks this as the login request, as opposed to the
			// "update" request built in updateCheck.
			MobizHttpRequest req = new MobizHttpRequest(this, "", "로그인중...", "", false);
			req.execute(param);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			String alertTitle = getResources().getString(R.string.app_name);
			String buttonMessage = "메디팜 프로그램을 종료 하시겠습니까?";
			String buttonYes = "예";
			String buttonNo = "아니오";
			new AlertDialog.Builder(LoginActivity.this)
					.setTitle(alertTitle)
					.setMessage(buttonMessage)
					.setPositiveButton(buttonYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									moveTaskToBack(true);
									finish();
								}
							})
					.setNegativeButton(buttonNo, null).show();
			break;
		}
		// Only Back is taken here; other keys such as volume keep their usual work.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data,
			String tag) {
		Log.i(TAG, "onFinishMobizHttpRequest Start");
		// The response carries login data, so only the request kind is logged
		Log.i(TAG, "receive response for " + data.param);
		
		if (result == true){
			if (data.param.equals("update")) {				
				// 현재 버전
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// The installed versionName is parsed as a number; a value that is not numeric
					// throws and falls to the catch below, which opens the menu.
					double curVer = Double.parseDouble(pInfo.versionName);
					// 서버와 비교
					String vFile = data.data;
					// Only the first record is read: field 0 is the server version and field 1 a
					// path appended to the server base URL. Fewer than two fields means there is
					// nothing to compare, so the menu opens.
					String[] strArray = vFile.split("◈");
					if (strArray.length > 0) {
						String[] strData = strArray[0].split("●");
						if (strData.length < 2){
							gotoMenu();
							return;
						} else {
							Log.i("WJKIM", "NEW VER : " + strData[0]);
							double newVer = Double.parseDouble(strData[0]);
							
							String postURL;
							if (mPrefs.getBoolean("isDebug", true)){
								postURL = MobizHttpRequest.getTURL();
							} else{
								postURL = MobizHttpRequest.getRURL();
							}
							
							postURL += strData[1];
							
							// Example: server "1.5" against installed "1.4" gives 1.5 > 1.4, which
							// starts the download; equal or lower versions go to the menu.
							if (newVer > curVer) {
								updateProcess(postURL);
							} else {
								gotoMenu();
								return;
							}
						}
					} else {
						gotoMenu();
						return;
					}
				} catch (Exception ex){
					gotoMenu();
					return;
				}
			} else {
				Log.i(TAG, "onFinishMobizHttpRequest 1");
				String[] strData = null;
				String[] strArray = data.data.split("◈");
				// The last record holds the login result
				for (int i = 0; i < strArray.length; i++) {
					// A positive split limit keeps trailing empty fields that a plain split would
					// drop, so the fixed indexes read below stay in the array when the last fields
					// are blank.
					strData = strArray[i].split("●", MobizCommon.getStringCount(strArray[i], '●') + 1);
				}
				
				// "ERR" in the first field marks a rejected login, and the second field holds the
				// text shown to the user.
				if (strData[0].equals("ERR")) {
					String alertTitle = getResources().getString(R.string.app_name);
					final String buttonMessage = strData[1];
					String buttonYes = "확인";
					new AlertDialog.Builder(LoginActivity.this)
							.setTitle(alertTitle)
							.setMessage(buttonMessage)
							.setPositiveButton(buttonYes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// For an update-related error, confirming opens the
											// market search for this package and closes the login
											// screen.
											if (buttonMessage.indexOf("업데이트") > 0){
												//마켓 자동연결
											    Uri uri = Uri.parse("market://search?q=pname:" 
											    		+ MobizCommon.getPackageName(getApplicationContext()));
											    Intent it = new Intent(Intent.ACTION_VIEW,uri);
											    LoginActivity.this.startActivity(it);
											    finish();
											}
										}
									}).show();
					return;
				}
				
				
				Log.i(TAG, mPrefs.getString("LoginID", "") + ":" + strData[6]);
				// The previous LoginID is compared before it is overwritten by the save below, so
				// this order must be kept.
				if (mPrefs.getString("LoginID", "").equals(strData[6]) == false){
					// Another user logged in: stored data is cleared
					try {
						DBadapter.open();
						DBadapter.deleteAllData();
						DBadapter.close();
					} catch (SQLException err) {
						Log.e("LOGIN", err.getMessage());
					}
				}
				
				// SAVE ID
				if(((CheckBox)findViewById(R.id.cbx_save_id)).isChecked()){
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("UserID", tbxUserID.getText().toString());
					editor.commit();
				}else{
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.remove("UserID");
					editor.commit();
				}

				SharedPreferences.Editor LoginInfoeditor = mPrefs.edit();
				//로그인 정보 저장
				LoginInfoeditor.putString("EmpSeq",strData[0]);
				LoginInfoeditor.putString("EmpName",strData[1]);
				LoginInfoeditor.putString("DeptSeq",strData[2]);
				LoginInfoeditor.putString("DeptName",strData[3]);
				LoginInfoeditor.putString("TID",strData[4]);
				LoginInfoeditor.putString("LoginPWD",strData[5]);
				LoginInfoeditor.putString("LoginID",strData[6]);
				LoginInfoeditor.putString("JobCode", strData[7]);
				LoginInfoeditor.putString("Company", strData[8]);
				LoginInfoeditor.putString("EmpHP", strData[9]);
				LoginInfoeditor.putString("KsnetTID", strData[10]);
				LoginInfoeditor.putString("KsnetPID", strData[11]);
				LoginInfoeditor.commit();

				// An empty EmpSeq is treated as a failed login; only a non-empty one goes on to
				// the version check.
				if (mPrefs.getString("EmpSeq", "").trim().length() == 0) {
					MobizCommon.showMessage(this,"로그인에 실패하였습니다.\n다시 로그인 시도 해주십시오.");
				} else {
					// 버전비교 시작
					updateCheck();
				}

			}
		} else {
			if (data.param.equals("update")) {
				// A failed version check never blocks work; the user goes straight to the menu.
				gotoMenu(); //업데이트 체크 실패 시 메뉴로 이동
			} else {
				 // For a failed login request, the returned text is shown as the error.
				 MobizCommon.showMessage(this, data.data);
			}
		}
	}
	
	private void updateProcess(final String strURL)
	{
	    // Downloads the APK on a background thread while a progress dialog shows the percentage,
	    // then launches the package installer on success.
	    new AsyncTask<Void, String, Boolean>() {
	    	ProgressDialog dlg = null;
	    	String resultMsg = "";
	    	
	        @Override
	        protected void onProgressUpdate(String... progress) {
	        	// dlg is created in onPreExecute on the UI thread, which runs before any progress
	        	// update.
	        	dlg.setMessage(progress[0]);
	        }
	        @Override
	        protected void onPreExecute(){
	        	// Indeterminate and not cancelable, so the user waits until the download ends.
	        	dlg = ProgressDialog.show(mContext, "", "Program Update CHECK", true, false);
	        }
	        @Override
	        protected void onPostExecute(Boolean result){
	           dlg.dismiss();
	           if(result){
	        	   // 다운로드한 APK 설치 화면 실행
	    			File install1 = new File("/sdcard/Download/Install.apk");
	    			Intent intent1 = new Intent(Intent.ACTION_VIEW);
	    			intent1.setDataAndType(Uri.fromFile(install1),"application/vnd.android.package-archive");
	    			startActivity(intent1);
	    			// Closes the login screen once the installer has been started.
	    			superfinish();
	           }else{
	        	   String alertTitle = getResources().getString(R.string.app_name);
	 			   String buttonMessage = "업데이트에 실패 하였습니다.";
	 			   String buttonYes = "확인";
				   new AlertDialog.Builder(mContext)
				   .setTitle(alertTitle)
				   .setMessage(buttonMessage)
				   .setPositiveButton(buttonYes, null).show();
	           }
	        }
	        @Override
	        protected Boolean doInBackground(Void... params) {
	            int count;
	            boolean result = false;
	            try {
	                URL url = new URL(strURL);
	                URLConnection conexion = url.openConnection();
	                conexion.connect();
	                int lenghtOfFile = conexion.getContentLength();
	                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
	 
	                // The stream is opened from the URL a second time; the first connection is
	                // used only to read the content length.
	                InputStream input = new BufferedInputStream(url.openStream());
	                OutputStream output = new FileOutputStream("/sdcard/Download/Install.apk");    // 원하는 경로 설정
	                byte data[] = new byte[1024];
	                long total = 0;
	                Log.i("Step", "1");
	                // read returns -1 at end of stream, which ends the loop.
	                while ((count = input.read(data)) > 0) {
	                    total += count;
	                    Log.d("%Percentage%", "" + (int)((total * 100) / lenghtOfFile));
	                    // Example: 256000 of 512000 bytes read gives total*100/length = 50.00,
	                    // published as the dialog text.
	                    publishProgress(String.format("%.2f", ((float)(total*100))/(lenghtOfFile))+"% compleate");
	                    output.write(data, 0, count);
	                }
	                Log.i("Step", "2");
	 
	                output.flush();
	                output.close();
	                input.close();
	                Log.i("Step", "3");
	                result = true;
	            } catch (Exception e) {
	            	Log.e("FILE DOWN ERROR",e.getMessage());
	            }
	            return result;
	        }
	        
	    }.execute();
	}
	
	private void updateCheck(){

		HttpStruct param = new HttpStruct("/Comm/ProgramUpdate.jsp",
				new String[] { "up_string="
						+ "●" });
		// "update" is the value onFinishMobizHttpRequest looks for in data.param to route this
		// reply to the version comparison.
		MobizHttpRequest req = new MobizHttpRequest(this, "",
				"업데이트 체크중...", "update", false);
		req.execute(param);
	}
	
	private void gotoMenu(){
		// Finishing before starting the menu takes the login screen off the back stack, so Back
		// from the menu does not return here.
		superfinish();
		Intent intent = new Intent(mContext, ItemListActivity.class);
		mContext.startActivity(intent);
	}
	
	private void superfinish(){
		super.finish();
	}
}
