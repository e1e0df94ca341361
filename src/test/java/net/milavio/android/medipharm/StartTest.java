/*
 * Drives LoginActivity and ItemListActivity through their real views against a local server that
 * is started fresh for every test. A successful login stores the user's details in the CurrentUser
 * preferences and starts the menu. A newer program version is downloaded and offered for install
 * instead. Each refusal or connection failure shows up as an alert while the screen stays open.
 * Every test ends by waiting until no app thread runs, so a late server answer cannot reach the
 * next test.
 */
package net.milavio.android.medipharm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.server.MedipharmServer;

/** A1 login and A2 main menu, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private MedipharmServer server;

	@Before
	public void startServer() throws Exception {
		// A new server for each test, so rows a test adds, such as a program version, are gone for
		// the next one.
		server = StandIn.start();
	}

	@After
	public void settle() {
		StandIn.settle();
	}

	@Test
	public void loginStoresTheUserAndOpensTheMenu() {
		LoginActivity login = StandIn.login("kim", "1234");
		SharedPreferences prefs = login.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		assertEquals("2001", prefs.getString("EmpSeq", ""));
		assertEquals("영업1팀", prefs.getString("DeptName", ""));
		assertEquals("010-1234-5678", prefs.getString("EmpHP", ""));
		assertEquals("KS2001", prefs.getString("KsnetTID", ""));
		// The intent that login queued is consumed here; it must name the menu, and the login
		// screen finishes itself.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	/** A newer version in the program table is downloaded to the device's Download folder and offered for install. */
	@Test
	public void newerVersionIsDownloadedAndOffered() throws Exception {
		// With this program row, login downloads the file at that path and offers it, instead of
		// opening the menu.
		server.update("INSERT INTO PROGRAM VALUES (?, ?)", "1.1", "/update/medipharm.apk");
		File apk = new File("/sdcard/Download/Install.apk");
		// The file is removed first, so the byte comparison below proves this login wrote it.
		apk.delete();
		LoginActivity login = StandIn.login("kim", "1234");
		// The next started activity is the install view, not the menu.
		Intent install = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(apk), install.getAction() + " " + install.getData());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/update/medipharm.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void refusedLoginAndEmptyFieldsShowTheirMessage() {
		// Built directly rather than through StandIn.login, since each click here must be stopped
		// by its own alert.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checks run in order: an empty id is refused first, then an empty password, then a
		// wrong password that the server rejects.
		assertEquals("아이디를 입력해주세요.", StandIn.messageAfter(() -> login.findViewById(R.id.btn_login).performClick()));
		((EditText) login.findViewById(R.id.tbx_id)).setText("kim");
		assertEquals("패스워드를 입력해주세요.", StandIn.messageAfter(() -> login.findViewById(R.id.btn_login).performClick()));
		((EditText) login.findViewById(R.id.tbx_pass)).setText("wrong");
		assertEquals("비밀번호가 맞지 않습니다.", StandIn.messageAfter(() -> login.findViewById(R.id.btn_login).performClick()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void menuButtonOpensItsMenuOnceBaseDataExists() {
		// This login only stores the user; the menu is then built on its own and reads that user
		// for its header label.
		StandIn.login("kim", "1234");
		ItemListActivity menu = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		assertEquals("영업1팀(김영수)", ((TextView) menu.findViewById(R.id.login_info)).getText().toString());
		// baseData is not called here, so the local tables are still empty and the business button
		// refuses.
		assertEquals("기초정보가 존재하지 않습니다.\n공통정보를 동기화하여 주십시오.", StandIn.messageAfter(() -> menu.findViewById(R.id.btn_menu_business).performClick()));

		// One EMP row for the logged-in EmpSeq is enough for the button to open its popup.
		new net.milavio.common.MobizDbAdapter(menu).open().insertData("EMP", new String[] { "2001", "김영수", "1001" });
		menu.findViewById(R.id.btn_menu_business).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup holds seven entries; the listener is called directly, as a tap on the item
		// would call it.
		assertEquals(7, popup.getMenu().size());
		MenuItem status = popup.getMenu().findItem(R.id.sub_businness_status);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(status);
		Intent detail = shadowOf(menu).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The chosen item's id travels to the detail screen as WorkKind.
		assertEquals(R.id.sub_businness_status, detail.getIntExtra("WorkKind", 0));
	}

	/** A server that can't be reached reaches the screen as a failure with its message. */
	@Test
	public void unreachableServerShowsTheFailure() throws Exception {
		// A server is started only to be stopped, so both base addresses point at a port that no
		// longer answers.
		StandIn.start().stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.tbx_id)).setText("kim");
		((EditText) login.findViewById(R.id.tbx_pass)).setText("1234");
		// Only the beginning is compared, because the failure's own detail follows the fixed text.
		assertTrue(StandIn.messageAfter(() -> login.findViewById(R.id.btn_login).performClick()).startsWith("서버 연결에 실패하였습니다."));
		assertFalse(login.isFinishing());
	}
}
