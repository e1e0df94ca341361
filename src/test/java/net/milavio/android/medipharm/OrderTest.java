/*
 * Exercises the order screens against the server from StandIn.start: orders, exchange returns,
 * held-order re-approval, status and day-total searches, and the result form. Screens open from a
 * WorkKind intent and fragments are found by tag. Pickers are either driven through their dialogs
 * (pick) or skipped through the listener call with maps built by item and cust. A line is inserted
 * only after the allowance field fills, as the screen checks quantities against it. Results are
 * read from the ResultFormDialog grid and from server tables filtered by MobizCommon.getToday.
 */
package net.milavio.android.medipharm;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import net.milavio.android.medipharm.order.DayBusinessSearch;
import net.milavio.android.medipharm.order.OrderReceiptFragment;
import net.milavio.android.medipharm.order.OrderReturnFragment;
import net.milavio.android.medipharm.order.OrderStatusSearch;
import net.milavio.android.medipharm.order.ReApproveOrderDtl;
import net.milavio.android.medipharm.order.ReApproveOrderMtl;
import net.milavio.common.GridView;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.comboBox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.MedipharmServer;

/** A20..A24 orders, returns, order status, day totals and re-approval, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Read for the rows each order leaves in ORDERMST and ORDERDTL.
	 */
	private MedipharmServer server;

	@Before
	public void start() throws Exception {
		server = StandIn.start();
		StandIn.login("kim", "1234");
		StandIn.baseData();
	}

	@After
	public void settle() {
		StandIn.settle();
	}

	@Test
	public void orderOfTwoItemsIsRegisteredAndShownByTheStatusSearch() {
		ItemDetailActivity a = open(R.id.sub_non_visit_order);
		OrderReceiptFragment f = (OrderReceiptFragment) fragment(a, "OrderReceiptFragment");
		((comboBox) view(f, R.id.cbx_kind)).setSelectedName("정상주문");
		// Search texts that each match one customer or item, since pick waits for exactly one row.
		pick(a, view(f, R.id.tbx_cust_name), "custSearchDlg", "한빛");
		pick(a, view(f, R.id.tbx_item_name), "itemSearchDlg", "메디펜");
		// The quantity is typed only once the allowance field has filled.
		StandIn.waitFor(() -> text(f, R.id.tbx_item_able).length() > 0);
		((EditText) view(f, R.id.tbx_item_qty)).setText("5");
		view(f, R.id.btn_insert).performClick();
		addLine(f, item("5003", "코프시럽 120ml", "6000", "1"), "3");
		view(f, R.id.btn_send).performClick();
		// 100 marks an accepted line, as against 200 for a refused one in
		// quantityOverTheAllowanceIsRefused.
		assertEquals("100", resultRows(a).get(0).get("코드"));
		// the sent lines leave the grid, so a second send posts nothing
		assertEquals(0, ((GridView) view(f, R.id.grid_view)).getCount());
		assertEquals("전송할 데이터가 없습니다.", StandIn.messageAfter(() -> view(f, R.id.btn_send).performClick()));

		ItemDetailActivity s = open(R.id.sub_order_status_search);
		Fragment search = fragment(s, OrderStatusSearch.VIEW_TAG);
		view(search, R.id.btn_search).performClick();
		GridView grid = view(search, R.id.grid_view);
		// Waits for both lines to arrive after the click.
		StandIn.waitFor(() -> grid.getCount() == 2);
		assertEquals(Arrays.asList("한빛의원", "메디펜정 500mg", "5", "60,000"), row(grid, 0, "거래처", "제품", "수량", "금액"));
		assertEquals(Arrays.asList("한빛의원", "코프시럽 120ml", "3", "18,000"), row(grid, 1, "거래처", "제품", "수량", "금액"));
		// The first line is 60,000 for 5 and the second 3 × 6,000 = 18,000, together 78,000.
		assertEquals("78,000", text(search, R.id.tbx_sum_order));
	}

	@Test
	public void exchangeReturnIsRegisteredAndAlsoSendsTheOrder() throws Exception {
		ItemDetailActivity a = open(R.id.sub_return_order);
		OrderReturnFragment f = (OrderReturnFragment) fragment(a, "OrderReturnFragment");
		((comboBox) view(f, R.id.cbx_kind)).setSelectedName("교환반품");
		// Customer and item are handed over by the listener calls the pickers use.
		f.onFinishCustSearchDialog(cust("3001", "온누리약국"));
		f.onFinishItemSeachDialog(item("5004", "비타케어 60C", "15000", "0"));
		((EditText) view(f, R.id.tbx_item_qty)).setText("2");
		view(f, R.id.btn_insert).performClick();
		// a second line of the item, taken back by Modify: the first line stays
		f.onFinishItemSeachDialog(item("5004", "비타케어 60C", "15000", "0"));
		((EditText) view(f, R.id.tbx_item_qty)).setText("3");
		view(f, R.id.btn_insert).performClick();
		GridView lines = view(f, R.id.grid_view);
		assertEquals(2, lines.getCount());
		// The line with quantity 3 is chosen wherever it sits in the grid.
		lines.onItemClick(null, null, lines.getItem(0).get("QTY").equals("3") ? 0 : 1, 0);
		view(f, R.id.btn_modify).performClick();
		// After Modify the grid keeps the line of 2 and the quantity box holds the 3 taken back.
		assertEquals(Arrays.asList("2", "3"), Arrays.asList(lines.getItem(0).get("QTY"), text(f, R.id.tbx_item_qty)));
		assertEquals("교환주문을 입력하시겠습니까?", StandIn.messageAfter(() -> view(f, R.id.btn_send).performClick()));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm is held before clicking, so the message read is the one that follows it.
		assertEquals("정상 등록 되었습니다.", StandIn.messageAfter(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		// rows() binds today to ORDERDATE; sorting by DATAKIND puts the return R before the
		// exchange order S.
		String sql = "SELECT M.DATAKIND, M.ORDERKIND, M.APPROVED, D.ITEMSEQ, D.QTY FROM ORDERMST M JOIN ORDERDTL D ON D.IFSEQ = M.IFSEQ"
				+ " WHERE M.CUSTSEQ = '3001' AND M.ORDERDATE = ? ORDER BY M.DATAKIND";
		// Waits until both masters are present on the server before reading them.
		StandIn.waitFor(() -> rows(sql).size() == 2);
		// Both masters carry only the remaining line of 2; the 3 taken back by Modify was not
		// sent.
		assertEquals(Arrays.asList("R", "8022006", "Y", "5004", "2"), Arrays.asList(rows(sql).get(0)));
		assertEquals(Arrays.asList("S", "8022004", "Y", "5004", "2"), Arrays.asList(rows(sql).get(1)));
	}

	@Test
	public void dayTotalsAddSalesAndRegisteredOrders() {
		ItemDetailActivity a = open(R.id.sub_day_business_search);
		Fragment f = fragment(a, DayBusinessSearch.VIEW_TAG);
		((EditText) view(f, R.id.tbx_date)).setText("2026-12-15");
		view(f, R.id.btn_search).performClick();
		GridView grid = view(f, R.id.grid_view);
		StandIn.waitFor(() -> grid.getCount() == 1);
		// One employee row: 3 ordering customers for 420,000 and 1 returning for 44,000, matching
		// the sum boxes.
		assertEquals(Arrays.asList("3", "420,000", "1", "44,000", "김영수"), row(grid, 0, "주문처", "주문액", "반품처", "반품액", "담당자"));
		assertEquals("420,000", text(f, R.id.tbx_sum_order));
		assertEquals("44,000", text(f, R.id.tbx_sum_return));
	}

	@Test
	public void heldOrderIsMendedAndResent() throws Exception {
		ItemDetailActivity a = open(R.id.sub_reapprove_order);
		openHeldOrder(a);
		ReApproveOrderDtl d = (ReApproveOrderDtl) fragment(a, "ReApproveOrderDtl");
		GridView lines = view(d, R.id.grid_view);
		// Row 1 holds the allowance error; deleting it leaves the line later sent as 5001,
		// quantity 8.
		assertEquals("배수량 초과(가능 10)", lines.getItem(1).get("오류내용"));
		lines.onItemClick(null, null, 1, 0);
		view(d, R.id.btn_delete).performClick();
		assertEquals("96,000", text(d, R.id.tbx_total_amt));
		// a quantity past int's range adds no line
		d.onFinishItemSeachDialog(item("5003", "코프시럽 120ml", "6000", "1"));
		StandIn.waitFor(() -> text(d, R.id.tbx_item_able).length() > 0);
		((EditText) view(d, R.id.tbx_item_qty)).setText("99999999999");
		view(d, R.id.btn_insert).performClick();
		// Still one line, the held order's remaining one.
		assertEquals(1, lines.getCount());
		addLine(d, item("5003", "코프시럽 120ml", "6000", "1"), "5");
		// 96,000 + 5 × 6,000 = 126,000.
		assertEquals("126,000", text(d, R.id.tbx_total_amt));
		view(d, R.id.btn_send).performClick();
		assertEquals("100", resultRows(a).get(0).get("코드"));
		// The mended order, IFSEQ 3 on the server, is now approved and holds the two lines in
		// LINENO order.
		assertEquals("Y", server.one("SELECT APPROVED FROM ORDERMST WHERE IFSEQ = 3"));
		List<String[]> sent = server.query("SELECT ITEMSEQ, QTY, ISVAT FROM ORDERDTL WHERE IFSEQ = 3 ORDER BY LINENO");
		assertEquals(Arrays.asList("5001", "8", "1"), Arrays.asList(sent.get(0)));
		assertEquals(Arrays.asList("5003", "5", "1"), Arrays.asList(sent.get(1)));
	}

	/** A held order's detail is shown again, for the same order, when the screen is re-created (rotation). */
	@Test
	public void heldOrderDetailComesBackAfterRotation() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", R.id.sub_reapprove_order);
		// Built with a controller so recreate can rebuild the same screen.
		ActivityController<ItemDetailActivity> screen = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
		StandIn.waitFor(() -> true);
		openHeldOrder(screen.get());
		// Kept to compare after the detail fragment is rebuilt.
		String cust = text(fragment(screen.get(), "ReApproveOrderDtl"), R.id.tbx_cust_name);
		screen.recreate();
		// Looked up from the re-created activity, as the old fragment's views are gone.
		Fragment d = fragment(screen.get(), "ReApproveOrderDtl");
		GridView lines = view(d, R.id.grid_view);
		// Waits for the detail's two lines to load again.
		StandIn.waitFor(() -> lines.getCount() == 2);
		assertEquals(cust, text(d, R.id.tbx_cust_name));
	}

	/** Over the allowance the screen refuses the line; lines over it together are refused by the server, line by line. */
	@Test
	public void quantityOverTheAllowanceIsRefused() throws Exception {
		ItemDetailActivity a = open(R.id.sub_non_visit_order);
		OrderReceiptFragment f = (OrderReceiptFragment) fragment(a, "OrderReceiptFragment");
		((comboBox) view(f, R.id.cbx_kind)).setSelectedName("정상주문");
		f.onFinishCustSearchDialog(cust("3002", "한빛의원"));
		HashMap<String, String> capsule = item("5005", "항생엠캡슐 30C", "22000", "1");
		f.onFinishItemSeachDialog(capsule);
		StandIn.waitFor(() -> text(f, R.id.tbx_item_able).length() > 0);
		// The allowance for item 5005 and customer 3002 is 10.
		assertEquals("10", text(f, R.id.tbx_item_able));
		((EditText) view(f, R.id.tbx_item_qty)).setText("11");
		// 11 exceeds it, so the screen answers with a message and adds no line.
		assertEquals("배수량 초과항목은 입력이 불가능 합니다.", StandIn.messageAfter(() -> view(f, R.id.btn_insert).performClick()));
		((EditText) view(f, R.id.tbx_item_qty)).setText("99999999999");
		view(f, R.id.btn_insert).performClick();
		assertEquals(0, ((GridView) view(f, R.id.grid_view)).getCount());
		((EditText) view(f, R.id.tbx_item_qty)).setText("6");
		// 6 and then 5 each pass alone, but together they make 11, over the allowance.
		view(f, R.id.btn_insert).performClick();
		addLine(f, capsule, "5");
		// Modify takes back only the picked line of the item; Insert puts it back
		GridView lines = view(f, R.id.grid_view);
		// The line of 5 is picked wherever it sits.
		lines.onItemClick(null, null, lines.getItem(0).get("QTY").equals("5") ? 0 : 1, 0);
		view(f, R.id.btn_modify).performClick();
		assertEquals(1, lines.getCount());
		StandIn.waitFor(() -> text(f, R.id.tbx_item_able).length() > 0);
		// Insert puts the same quantity back once the allowance has reloaded.
		view(f, R.id.btn_insert).performClick();
		assertEquals(2, lines.getCount());
		view(f, R.id.btn_send).performClick();
		List<HashMap<String, String>> result = resultRows(a);
		// The slip is read from the order that stays unapproved because one line was refused.
		String slip = "전표 : " + server.one("SELECT SLIPNO FROM ORDERMST WHERE CUSTSEQ = '3002' AND APPROVED = 'N' AND ORDERDATE = ?", MobizCommon.getToday());
		assertEquals(Arrays.asList("100", slip, "항생엠캡슐 30C 6개"), Arrays.asList(result.get(0).get("코드"), result.get(0).get("결과"), result.get(0).get("메세지")));
		// Row 2 refuses the line of 5, and row 3 gives the reason: 10 − 6 = 4 left after the
		// accepted line.
		assertEquals(Arrays.asList("200", slip, "항생엠캡슐 30C 5개"), Arrays.asList(result.get(2).get("코드"), result.get(2).get("결과"), result.get(2).get("메세지")));
		assertEquals(Arrays.asList("결과내용", "배수량 초과(가능 4)"), Arrays.asList(result.get(3).get("결과"), result.get(3).get("메세지")));
	}

	/** A master row that can't be saved locally (its table gone) doesn't keep the order screen from closing. */
	@Test
	public void orderScreenClosesWhenItsMasterRowCannotBeSaved() {
		// Passes if the screen reaches destroy without an exception; there is no assertion.
		ActivityController<ItemDetailActivity> c = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", R.id.sub_non_visit_order)).setup();
		MobizDbAdapter db = new MobizDbAdapter(c.get()).open();
		// The table is dropped under the open screen, so its master row cannot be saved while the
		// screen is taken down.
		db.execQuery("DROP TABLE ORDERMASTER");
		db.close();
		c.pause().stop().destroy();
	}

	private static ItemDetailActivity open(int workKind) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", workKind);
		ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
		// Gives work queued during setup a turn before fragments are looked up.
		StandIn.waitFor(() -> true);
		return a;
	}

	/** The first held order of 2026-12-15, searched in the re-approval list and opened in its detail. */
	private static void openHeldOrder(ItemDetailActivity a) {
		Fragment list = fragment(a, ReApproveOrderMtl.VIEW_TAG);
		((EditText) view(list, R.id.tbx_date)).setText("2026-12-15");
		view(list, R.id.btn_search).performClick();
		GridView held = view(list, R.id.grid_view);
		// Two held orders that day; the first is selected.
		StandIn.waitFor(() -> held.getCount() == 2);
		held.onItemClick(null, null, 0, 0);
		// The list's send button opens the selected order's detail.
		view(list, R.id.btn_send).performClick();
		// the detail's own load ends before the test goes on, so no answer reaches a screen already gone
		StandIn.waitFor(() -> fragment(a, "ReApproveOrderDtl") != null && fragment(a, "ReApproveOrderDtl").getView() != null
				&& ((GridView) view(fragment(a, "ReApproveOrderDtl"), R.id.grid_view)).getCount() == 2);
	}

	private static Fragment fragment(ItemDetailActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(Fragment f, int id) {
		// Unchecked: the caller's target type decides the cast, so a wrong type fails where the
		// result is assigned.
		return (T) f.getView().findViewById(id);
	}

	private static String text(Fragment f, int id) {
		return ((EditText) view(f, id)).getText().toString();
	}

	/** Opens a picker by clicking its field, searches for the text and selects the one row found. */
	private static void pick(ItemDetailActivity a, View field, String tag, String search) {
		field.performClick();
		StandIn.waitFor(() -> fragment(a, tag) != null && fragment(a, tag).getView() != null);
		// The customer dialog searches by tbx_cust_name, every other tag by tbx_item_name.
		Fragment dlg = fragment(a, tag);
		((EditText) view(dlg, tag.equals("custSearchDlg") ? R.id.tbx_cust_name : R.id.tbx_item_name)).setText(search);
		view(dlg, R.id.btn_search).performClick();
		GridView grid = view(dlg, R.id.grid_view);
		// Exactly one row must match, so the search text has to be specific.
		StandIn.waitFor(() -> grid.getCount() == 1);
		grid.onItemClick(null, null, 0, 0);
		view(dlg, R.id.btn_select).performClick();
	}

	/** Hands the item to the screen as its picker does, waits for the allowance and inserts the line. */
	private static void addLine(Fragment f, HashMap<String, String> item, String qty) {
		((net.milavio.android.medipharm.popdlg.ItemSeachDialog.ItemSeachDialogLitener) f).onFinishItemSeachDialog(item);
		// The quantity is typed only once the allowance has filled.
		StandIn.waitFor(() -> text(f, R.id.tbx_item_able).length() > 0);
		((EditText) view(f, R.id.tbx_item_qty)).setText(qty);
		GridView grid = view(f, R.id.grid_view);
		int before = grid.getCount();
		view(f, R.id.btn_insert).performClick();
		// Each call must add exactly one line, so a refused insert fails the test here.
		assertEquals(before + 1, grid.getCount());
	}

	private static List<HashMap<String, String>> resultRows(ItemDetailActivity a) {
		// Both the dialog and its view must exist before its grid is read.
		StandIn.waitFor(() -> fragment(a, "ResultFormDialog") != null && fragment(a, "ResultFormDialog").getView() != null);
		return ((GridView) view(fragment(a, "ResultFormDialog"), R.id.grid_view)).getData();
	}

	private static List<String> row(GridView grid, int index, String... keys) {
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) values[i] = grid.getItem(index).get(keys[i]);
		return Arrays.asList(values);
	}

	private List<String[]> rows(String sql) {
		try {
			// Binds today to the single placeholder in sql; checked exceptions become
			// AssertionError so the call can run inside waitFor's lambda.
			return server.query(sql, MobizCommon.getToday());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Same keys as the map the item picker hands to onFinishItemSeachDialog.
	 */
	private static HashMap<String, String> item(String seq, String name, String price, String isVat) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("ITEMSEQ", seq);
		row.put("ITEMNAME", name);
		row.put("STDPRICE", price);
		row.put("ISVAT", isVat);
		return row;
	}

	/**
	 * Same keys as the map the customer picker hands to onFinishCustSearchDialog.
	 */
	private static HashMap<String, String> cust(String seq, String name) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("CUSTSEQ", seq);
		row.put("CUSTNAME", name);
		return row;
	}

	/** The order's result form is shown again, with its title and rows, when the screen is re-created (rotation). */
	@Test
	public void resultFormComesBackAfterRotation() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", R.id.sub_non_visit_order);
		org.robolectric.android.controller.ActivityController<ItemDetailActivity> screen = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
		StandIn.waitFor(() -> true);
		OrderReceiptFragment f = (OrderReceiptFragment) fragment(screen.get(), "OrderReceiptFragment");
		((comboBox) view(f, R.id.cbx_kind)).setSelectedName("정상주문");
		f.onFinishCustSearchDialog(cust("3002", "한빛의원"));
		addLine(f, item("5003", "코프시럽 120ml", "6000", "1"), "3");
		view(f, R.id.btn_send).performClick();
		List<HashMap<String, String>> shown = resultRows(screen.get());
		screen.recreate();
		// After recreate the dialog is found again by tag and must show the same rows as before.
		assertEquals(shown, resultRows(screen.get()));
		android.app.Dialog dlg = ((android.support.v4.app.DialogFragment) fragment(screen.get(), "ResultFormDialog")).getDialog();
		// The rebuilt dialog must also keep its title.
		assertEquals("주문 등록", org.robolectric.Shadows.shadowOf(dlg).getTitle());
	}
}
