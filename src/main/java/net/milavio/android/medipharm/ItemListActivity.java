/*
 * Main menu screen that LoginActivity opens after a successful login. On creation it counts the
 * EMP table rows, and if there are none it offers to open the data download dialog. Menu fragment
 * callbacks arrive in popupSubMenu. That method either starts ItemDetailActivity with the chosen
 * id as the "WorkKind" extra, or inflates the id as a popup menu whose items open the download
 * dialog, the print test dialog or the detail screen. HTTP results that reach this activity are
 * passed on to the fragment shown under the request's tag. This lets the tagged dialogs receive
 * their own responses.
 */
package net.milavio.android.medipharm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.milavio.android.medipharm.data.DataDownDialog;
import net.milavio.android.medipharm.data.PrintTestDialog;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizHttpRequest;

/**
 * Main menu activity. Menu selections open sub menus, data download and
 * print test dialogs, or {@link ItemDetailActivity} for the selected work.
 */
public class ItemListActivity extends FragmentActivity implements MainMenuFragment.Callbacks, MobizHttpRequest.MobizHttpRequestLisener {
	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;
	/**
	 * Request code checked in onActivityResult; a RESULT_OK coming back with this code shows the
	 * registration-complete message.
	 */
	private static final int RESULT_MESSAGE = 1;
	Context mcontext;

	/**
	 * The adapter is opened and closed around each use instead of being kept open for the
	 * activity's lifetime.
	 */
	MobizDbAdapter DBadapters = null;
	// 페이지 스택 레벨
	int mStackLevel = 0;
	View view = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);
		mcontext = this;

		// DB SETUP
		DBadapters = new MobizDbAdapter(this);
		try {
			// A database failure is only logged, so the menu still loads but the download prompt
			// below is never reached.
			DBadapters.open();
			int empcount = DBadapters.countData("EMP");
			DBadapters.close();
			// Zero EMP rows means the work data has not been downloaded yet; Yes opens the same
			// download dialog as the sub menu's receive item.
			if (empcount == 0) {
				String alertTitle = getResources().getString(R.string.app_name);
				String buttonMessage = "작업에 필요한 정보를 다운 받지 않으셨습니다. 지금 받으시겠습니까?";
				String buttonYes = "예";
				String buttonNo = "아니오";
				new AlertDialog.Builder(ItemListActivity.this)
						.setTitle(alertTitle)
						.setMessage(buttonMessage)
						.setPositiveButton(buttonYes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showReceiveDlg();
									}
								})
						.setNegativeButton(buttonNo, null).show();
			}
		} catch (SQLException err) {
			Log.e("SQL Exception :", err.getMessage());
		} catch (Exception e) {
			Log.e("Exception :", e.getMessage());
		}

		if (findViewById(R.id.item_detail_container) != null) {
			// The detail container view is only present in some layouts.
			// If this view is present, then the activity should be in
			// two-pane mode.
			mTwoPane = true;

		}
	}

	public void showReceiveDlg() {
		FragmentManager fm = getSupportFragmentManager();
		DataDownDialog dataDownDlg = new DataDownDialog();
		// The tag given here is what onFinishMobizHttpRequest later looks up, so the dialog can
		// receive HTTP results routed through this activity.
		dataDownDlg.show(fm, "dataDownDlg");
	}
	
	public void showPrintTestDlg() {
		FragmentManager fm = getSupportFragmentManager();
		PrintTestDialog printTestDlg = new PrintTestDialog();
		printTestDlg.show(fm, "printTestDlg");
	}

	@Override
	public void popupSubMenu(View v, final int menuid) {
		// Only login_info goes straight to the detail screen; any other id is inflated as a menu
		// resource, so callers must pass a menu resource id in that case.
		if (menuid == R.id.login_info) {
			// Login으로 나가는 화면
			Intent detailIntent = new Intent(mcontext, ItemDetailActivity.class);
			detailIntent.putExtra("WorkKind", menuid);
			startActivity(detailIntent);
		} else {
			// SubMenu
			PopupMenu popup = new PopupMenu(this, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(menuid, popup.getMenu());
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent detailIntent = new Intent(mcontext,
							ItemDetailActivity.class);
					switch (item.getItemId()) {
					case R.id.sub_receive:
						// 수신 화면
						showReceiveDlg();
						break;
					case R.id.sub_printtest:
						//프린트 테스트 화면
						showPrintTestDlg();
						break;
					default:
						// Items other than receive and print test pass their own item id, so
						// ItemDetailActivity picks its screen by that id.
						detailIntent.putExtra("WorkKind", item.getItemId());
						startActivity(detailIntent);
						break;
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("GSSHIN", "ItemListActivity onActivityResult ===========================");
		switch(requestCode){
		case RESULT_MESSAGE:
			if (resultCode == RESULT_OK) {
				MobizCommon.showMessage(this, "정상 등록 되었습니다.");				
			}
			break;
		}
	}

	@Override
	public void onFinishMobizHttpRequest(boolean result, MobizHttpRequest.resultclass data, String tag) {
		// The request tag selects the fragment that gets the result; that fragment must be showing
		// under the tag and implement the listener, or the lookup and cast fail.
		MobizHttpRequest.MobizHttpRequestLisener act = (MobizHttpRequest.MobizHttpRequestLisener) getSupportFragmentManager().findFragmentByTag(tag);
		act.onFinishMobizHttpRequest(result, data, tag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			String alertTitle = getResources().getString(R.string.app_name);
			String buttonMessage = "메디팜 프로그램을 종료 하시겠습니까?";
			String buttonYes = "예";
			String buttonNo = "아니오";
			new AlertDialog.Builder(ItemListActivity.this)
					.setTitle(alertTitle)
					.setMessage(buttonMessage)
					.setPositiveButton(buttonYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The task goes to the background first, then this activity
									// closes, so confirming leaves the app rather than returning
									// to an earlier screen.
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
}
