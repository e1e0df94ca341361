package net.milavio.android.medipharm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDebug;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bixolon.android.library.BxlService;

import net.milavio.android.medipharm.data.PrintTestDialog;
import net.milavio.android.medipharm.popdlg.CustSeachDialog;
import net.milavio.android.medipharm.popdlg.ItemSeachDialog;
import net.milavio.common.GridAdapter;
import net.milavio.common.GridView;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.comboBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.server.MedipharmServer;

/** A3 base-data download, A4 printer test, A5 customers, A6 pickers, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BaseDataTest {
	private MedipharmServer server;

	@Before
	public void startServer() throws Exception {
		server = StandIn.start();
		// Logging in before each test gives every screen a session.
		StandIn.login("kim", "1234");
	}

	@After
	public void settle() {
		StandIn.settle();
	}

	@Test
	public void dataDownLandsAllFiveTables() {
		// Opens the download dialog through the main menu's popup, as a user would.
		View dlg = fromDataMenu(R.id.sub_receive, "dataDownDlg");
		dlg.findViewById(R.id.btn_check_all).performClick();
		// messageAfter returns the message shown after the click: here the message that reports
		// the whole download as done.
		assertEquals("데이터 수신을 완료했습니다.", StandIn.messageAfter(() -> dlg.findViewById(R.id.btn_start_down).performClick()));
		assertEquals(3, count("EMP"));
		assertEquals(2, count("DEPT"));
		assertEquals(4, count("CUST"));
		assertEquals(6, count("ITEM"));
		assertEquals(19, count("CODE"));
		// A box is cleared once its table has landed, so after full success none stays checked.
		for (int id : new int[] { R.id.cbx_contact, R.id.cbx_office, R.id.cbx_cust, R.id.cbx_item, R.id.cbx_common })
			assertFalse(((CheckBox) dlg.findViewById(id)).isChecked());
	}

	/** A failed page stops the chain at its box, named in the message; nothing checked says so. */
	@Test
	public void failedPageStopsTheChainAndNothingCheckedSaysSo() throws Exception {
		// Dropping CUST on the server makes the customer page fail.
		server.update("DROP TABLE CUST");
		View dlg = fromDataMenu(R.id.sub_receive, "dataDownDlg");
		dlg.findViewById(R.id.btn_check_all).performClick();
		// The message starts with the failing box's label in brackets.
		assertTrue(StandIn.messageAfter(() -> dlg.findViewById(R.id.btn_start_down).performClick()).startsWith("[거래처]서버 오류"));
		// EMP, which comes before CUST, has landed; ITEM and CODE, which come after it, were never
		// fetched.
		assertEquals(3, count("EMP"));
		assertEquals(0, count("ITEM"));
		assertEquals(0, count("CODE"));
		// The failed box and the ones after it stay checked, so the same click retries from there.
		assertTrue(((CheckBox) dlg.findViewById(R.id.cbx_cust)).isChecked());
		assertTrue(((CheckBox) dlg.findViewById(R.id.cbx_common)).isChecked());

		for (int id : new int[] { R.id.cbx_cust, R.id.cbx_item, R.id.cbx_common })
			((CheckBox) dlg.findViewById(id)).setChecked(false);
		// With every box cleared the start click only reports that nothing is checked, and
		// downloads nothing.
		assertEquals("체크된 사항이 없습니다.", StandIn.messageAfter(() -> dlg.findViewById(R.id.btn_start_down).performClick()));
	}

	@Test
	public void printTestReadsASwipedCardAndPrintsTheSlip() {
		// Clears the record of printed lines so that the indices below start at this test's slip.
		BxlService.clearPrinted();
		View dlg = fromDataMenu(R.id.sub_printtest, "printTestDlg");
		RadioButton off = (RadioButton) dlg.findViewById(R.id.rb_reader_n);
		dlg.findViewById(R.id.rb_reader_y).performClick();
		// a second with no card turns the radio off; the reader stays open
		StandIn.waitFor(off::isChecked);
		// The card field gets the digits before '=' in the swiped text.
		BxlService.swipe("9410123456789012=2512101");
		EditText cardNo = (EditText) dlg.findViewById(R.id.etCardNo);
		StandIn.waitFor(() -> cardNo.getText().toString().equals("9410123456789012"));
		dlg.findViewById(R.id.btn_print).performClick();
		StandIn.waitFor(() -> BxlService.printed().size() >= 16);
		assertEquals("카드승인전표\n", BxlService.printed().get(0));
		assertTrue(BxlService.printed().get(3).contains("[연 락 처] 010-1234-5678"));
		// the reader on again while open keeps one read loop, which ends with the dialog
		AlertDialog printing = ShadowAlertDialog.getLatestAlertDialog();
		dlg.findViewById(R.id.rb_reader_y).performClick();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != printing && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Exactly one read loop for PrintTestDialog, even though the reader was switched on twice.
		assertEquals(1, StandIn.readLoops(PrintTestDialog.class));
		dlg.findViewById(R.id.btn_close).performClick();
		// Closing the dialog must end the loop, bringing the count to 0.
		StandIn.waitFor(() -> StandIn.readLoops(PrintTestDialog.class) == 0);
	}

	@Test
	public void custSearchDownloadsAndDetailSavesAnEdit() throws Exception {
		// The local CUST table is empty, so the search has to fetch its rows from the server.
		FragmentActivity screen = custSearchWithoutCustomers().get();
		((EditText) screen.findViewById(R.id.tbx_cust)).setText("약국");
		screen.findViewById(R.id.btn_search).performClick();
		GridView grid = (GridView) screen.findViewById(R.id.grid_view);
		// The search fills the grid asynchronously, and two customers match.
		StandIn.waitFor(() -> grid.getCount() == 2);
		assertEquals("새봄약국", grid.getItem(0).get("CUSTNAME"));
		// Null views and position 0 are enough to select the first row.
		grid.onItemClick(null, null, 0, 0);
		screen.findViewById(R.id.btn_detail).performClick();

		View detail = shownDialog(screen, "CustDetail");
		assertEquals("02-222-4001", ((EditText) detail.findViewById(R.id.info_tel)).getText().toString());
		comboBox mail = (comboBox) detail.findViewById(R.id.cbx_mail);
		StandIn.waitFor(() -> mail.getSelectedValue().equals("직접입력"));
		// a domain that is not in the combo's list stays as loaded
		assertEquals("pharm.kr", ((EditText) detail.findViewById(R.id.info_email2)).getText().toString());
		((EditText) detail.findViewById(R.id.info_medical_no)).setText("M9999");
		((EditText) detail.findViewById(R.id.info_mphone)).setText("010-9999-0000");
		((EditText) detail.findViewById(R.id.info_email)).setText("Spring");
		// Save opens a confirm dialog; the message shown by this first click is not checked.
		StandIn.messageAfter(() -> detail.findViewById(R.id.btn_save).performClick());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("정보 갱신이 완료되었습니다.", StandIn.messageAfter(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		String[] held = server.query("SELECT MEDICALNO, EMAIL, MOBILEPHONENO FROM CUST WHERE CUSTSEQ = ?", "3003").get(0);
		// The server holds the e-mail lowercased, while the local copy below keeps the capital as
		// typed.
		assertEquals("M9999/spring@pharm.kr/010-9999-0000", String.join("/", held));
		MobizDbAdapter db = new MobizDbAdapter(screen).open();
		// The local row is updated too, from the same edit.
		assertEquals("Spring@pharm.kr", db.selectOneStrColumn("EMAIL", "CUST", "CUSTSEQ = '3003'"));
		db.close();
	}

	/**
	 * A search that matches nothing leaves no database open; a customer without an e-mail address
	 * still shows the fields after it, so a save keeps its mobile phone, also once the screen is
	 * re-created (rotation).
	 */
	@Test
	public void custSearchMatchingNothingAndDetailWithoutEmail() throws Exception {
		// A blank e-mail for 3003 tests the detail layout without an address.
		server.update("UPDATE CUST SET EMAIL = '' WHERE CUSTSEQ = '3003'");
		ActivityController<ItemDetailActivity> controller = custSearchWithoutCustomers();
		FragmentActivity screen = controller.get();
		EditText name = (EditText) screen.findViewById(R.id.tbx_cust);
		name.setText("새봄");
		screen.findViewById(R.id.btn_search).performClick();
		GridView grid = (GridView) screen.findViewById(R.id.grid_view);
		StandIn.waitFor(() -> grid.getCount() == 1);
		name.setText("없는");
		screen.findViewById(R.id.btn_search).performClick();
		// A search with no match empties the grid without waiting.
		assertEquals(0, grid.getCount());
		// Zero stats means no SQLite database is left open after that empty search.
		assertEquals(0, SQLiteDebug.getDatabaseInfo().dbStats.size());
		name.setText("새봄");
		screen.findViewById(R.id.btn_search).performClick();
		grid.onItemClick(null, null, 0, 0);
		screen.findViewById(R.id.btn_detail).performClick();
		// Two passes: the first checks the dialog as opened, the second checks it after
		// controller.recreate().
		for (int shown = 0; shown < 2; shown++) {
			View detail = shownDialog(controller.get(), "CustDetail");
			// Zip code and mobile phone sit after the e-mail fields, so both must still show.
			assertEquals("04503 010-3003-0003", ((EditText) detail.findViewById(R.id.info_zip_code)).getText() + " "
					+ ((EditText) detail.findViewById(R.id.info_mphone)).getText());
			controller.recreate();
		}
	}

	@Test
	public void pickersReturnTheChosenRowToTheirFragment() throws Exception {
		FragmentActivity screen = custSearchWithoutCustomers().get();
		Picked picked = new Picked();
		// The pickers are built with the tag "picked" and hand their chosen row to the fragment
		// found under that tag.
		screen.getSupportFragmentManager().beginTransaction().add(picked, "picked").commit();
		new CustSeachDialog(true, "2001", "picked").show(screen.getSupportFragmentManager(), "custSearchDlg");
		View cust = shownDialog(screen, "custSearchDlg");
		comboBox emp = (comboBox) cust.findViewById(R.id.cbx_emp);
		// The employee combo must settle on the value given to the dialog before the search runs.
		StandIn.waitFor(() -> emp.getSelectedValue().equals("2001"));
		cust.findViewById(R.id.btn_search).performClick();
		GridView custGrid = (GridView) cust.findViewById(R.id.grid_view);
		StandIn.waitFor(() -> custGrid.getCount() == 4);
		custGrid.onItemClick(null, null, 0, 0);
		cust.findViewById(R.id.btn_detail).performClick();
		// A picker's detail button opens the detail dialog under its own tag.
		assertNotNull(shownDialog(screen, "custDetailDlg"));
		cust.findViewById(R.id.btn_select).performClick();
		// Select passes the selected grid row to Picked.cust.
		assertEquals(custGrid.getItem(0).get("CUSTSEQ"), picked.cust.get("CUSTSEQ"));

		new ItemSeachDialog("picked").show(screen.getSupportFragmentManager(), "itemSearchDlg");
		View item = shownDialog(screen, "itemSearchDlg");
		((EditText) item.findViewById(R.id.tbx_item_name)).setText("정");
		item.findViewById(R.id.btn_search).performClick();
		GridView itemGrid = (GridView) item.findViewById(R.id.grid_view);
		// The item search reads local data and fills the grid at once, so no wait is needed.
		assertEquals(2, itemGrid.getCount());
		itemGrid.onItemClick(null, null, 0, 0);
		item.findViewById(R.id.btn_select).performClick();
		assertEquals("메디펜정 500mg/12000", picked.item.get("ITEMNAME") + "/" + picked.item.get("STDPRICE"));
	}

	/** Pickers re-created by a rotation hand their row to the same screen; a search that finds nothing empties the item grid. */
	@Test
	public void pickersComeBackAfterRotationAndAnEmptySearchEmptiesTheGrid() throws Exception {
		StandIn.baseData();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", R.id.sub_cust_search);
		ActivityController<ItemDetailActivity> c = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
		// A fresh Picked is added here; after the rotation it is looked up again by tag.
		c.get().getSupportFragmentManager().beginTransaction().add(new Picked(), "picked").commit();
		new CustSeachDialog(true, "2001", "picked").show(c.get().getSupportFragmentManager(), "custSearchDlg");
		new ItemSeachDialog("picked").show(c.get().getSupportFragmentManager(), "itemSearchDlg");
		shownDialog(c.get(), "itemSearchDlg");
		// Both pickers are showing when the activity is re-created.
		c.recreate();
		FragmentActivity screen = c.get();
		View item = shownDialog(screen, "itemSearchDlg");
		GridView itemGrid = (GridView) item.findViewById(R.id.grid_view);
		StringBuilder found = new StringBuilder();
		for (String name : new String[] { "정", "없는상품", "메디펜" }) {
			((EditText) item.findViewById(R.id.tbx_item_name)).setText(name);
			item.findViewById(R.id.btn_search).performClick();
			found.append(itemGrid.getCount());
		}
		// Per search the row counts are 2, 0 and 1, joined as "201"; the middle one shows that an
		// empty search empties the grid.
		assertEquals("201", found.toString());
		itemGrid.onItemClick(null, null, 0, 0);
		item.findViewById(R.id.btn_select).performClick();
		View cust = shownDialog(screen, "custSearchDlg");
		cust.findViewById(R.id.btn_search).performClick();
		GridView custGrid = (GridView) cust.findViewById(R.id.grid_view);
		custGrid.onItemClick(null, null, 0, 0);
		cust.findViewById(R.id.btn_select).performClick();
		// Recreate rebuilt the fragment, so the new instance is fetched by tag; it must hold both
		// rows picked after the rotation.
		Picked picked = (Picked) screen.getSupportFragmentManager().findFragmentByTag("picked");
		assertEquals("메디펜정 500mg " + custGrid.getItem(0).get("CUSTNAME"), picked.item.get("ITEMNAME") + " " + picked.cust.get("CUSTNAME"));
	}

	/** The pickers' grid rows follow their data: a reused row view blanks a column its row lacks; new data brings its count and check flags. */
	@Test
	public void gridRowsFollowTheirData() {
		Context ctx = RuntimeEnvironment.getApplication();
		new GridView(ctx);
		HashMap<String, String> one = new HashMap<String, String>(), two = new HashMap<String, String>(), three = new HashMap<String, String>();
		one.put("CODE", "1");
		one.put("NAME", "가");
		two.put("CODE", "2");
		three.put("CODE", "3");
		GridAdapter adapter = new GridAdapter(ctx, new ArrayList<GridView.column>(Arrays.asList(new GridView.column("CODE", "코드", 60),
				new GridView.column("NAME", "이름", 90))), new ArrayList<HashMap<String, String>>(Arrays.asList(one, two)));
		ListView list = new ListView(ctx);
		// Row 0's view is passed back as the convert view for row 1; row 1 has no NAME, so its
		// second column reads empty and the result is "2/".
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("2/", ((TextView) row.findViewWithTag(0)).getText() + "/" + ((TextView) row.findViewWithTag(1)).getText());
		adapter.setData(new ArrayList<HashMap<String, String>>(Arrays.asList(one, two, three)));
		adapter.setCheckAble(true);
		adapter.setChecked(2);
		// New data sets the count to 3, and only row index 2 is checked.
		assertEquals("3 [{CODE=3}]", adapter.getCount() + " " + adapter.getChecked());
	}

	/** The screen a picker returns to (the entry and report screens in later issues). */
	public static class Picked extends Fragment implements CustSeachDialog.CustSeachDialogLitener, ItemSeachDialog.ItemSeachDialogLitener {
		/**
		 * Null until the matching picker selects a row.
		 */
		HashMap<String, String> cust, item;

		@Override
		public void onFinishCustSearchDialog(HashMap<String, String> node) {
			cust = node;
		}

		@Override
		public void onFinishItemSeachDialog(HashMap<String, String> node) {
			item = node;
		}
	}

	/** Main menu → data → the item; returns the dialog's view. */
	private static View fromDataMenu(int item, String tag) {
		ItemListActivity menu = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		menu.findViewById(R.id.btn_menu_http).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Fires the popup's listener directly with the wanted menu item.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		return shownDialog(menu, tag);
	}

	private static View shownDialog(FragmentActivity activity, String tag) {
		// Waits until the fragment is both added and has a view, because it is attached
		// asynchronously.
		StandIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Base data without customers, then the customer search screen from the cust menu. */
	private static ActivityController<ItemDetailActivity> custSearchWithoutCustomers() throws Exception {
		StandIn.baseData();
		// Deletes every local customer after the base data load, so the search screen starts with
		// none.
		MobizDbAdapter db = new MobizDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.deleteData("CUST", null);
		db.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", R.id.sub_cust_search);
		ActivityController<ItemDetailActivity> screen = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
		comboBox emp = (comboBox) screen.get().findViewById(R.id.cbx_emp);
		// Waits for the employee combo to load its selection, so callers start from a ready
		// screen.
		StandIn.waitFor(() -> emp.getSelectedValue().equals("2001"));
		return screen;
	}

	private static int count(String table) {
		MobizDbAdapter db = new MobizDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Opens and closes its own adapter, so no database stays open between checks.
		int n = db.countData(table);
		db.close();
		return n;
	}
}
