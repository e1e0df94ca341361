package net.milavio.android.medipharm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import net.milavio.common.GridView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.MedipharmServer;

/** A7..A13 business reports, from their menu item to the stand-in's answer for kim (2001, 영업1팀). */
@RunWith(RobolectricTestRunner.class)
public class BusinessReportsTest {
	private MedipharmServer server;

	@Before
	public void logIn() throws Exception {
		server = StandIn.start();
		StandIn.login("kim", "1234");
		// Base data is loaded locally so that the pickers can search customers and items.
		StandIn.baseData();
	}

	@After
	public void settle() {
		StandIn.settle();
	}

	@Test
	public void businessStatusTotalsTheEmployeesPeriod() {
		ItemDetailActivity a = open(R.id.sub_businness_status);
		dates(a, "2026-12-01", "2026-12-15");
		assertRow(search(a), 0, "판매처,판매액,반품처,반품액,매출처,매출액,수금처,수금액,담당자",
				"4|6,457,750|2|245,000|4|6,212,750|3|2,590,000|김영수");
		// The sales box repeats the row's sales total, and the collect box repeats its collected
		// total.
		assertEquals("6,212,750", text(a, R.id.tbx_sum_sales));
		assertEquals("2,590,000", text(a, R.id.tbx_sum_collect));
	}

	@Test
	public void saleCollectReturnShowsDayAndMonthToDate() {
		ItemDetailActivity a = open(R.id.sub_sale_collect_return_status);
		// A null end date leaves that box untouched, for screens that take a single day.
		dates(a, "2026-12-15", null);
		assertRow(search(a), 0, "담당자,판매일계,판매누계,반품일계,반품누계,수금일계,수금누계",
				"김영수|292,000|6,457,750|0|245,000|380,000|2,590,000");
	}

	@Test
	public void creditSaleStatusFillsTheCustomersMonth() throws Exception {
		ItemDetailActivity a = open(R.id.sub_credit_sale_status);
		dates(a, "2026-12-15", null);
		pick(a, R.id.tbx_cust_name, "CustSeachDialog", "새봄");
		a.findViewById(R.id.btn_search).performClick();
		// Results arrive asynchronously; the balance box filling marks the end of the search.
		StandIn.waitFor(() -> text(a, R.id.tbx_now_balance).length() > 0);
		int[] boxes = { R.id.tbx_pre_balance, R.id.tbx_month_sale_amt, R.id.tbx_month_sale_vat, R.id.tbx_day_sale_amt,
				R.id.tbx_day_sale_return, R.id.tbx_month_collect_amt, R.id.tbx_day_collect_amt, R.id.tbx_now_balance };
		String[] shown = new String[boxes.length];
		for (int i = 0; i < boxes.length; i++) shown[i] = text(a, boxes[i]);
		// The eight boxes in screen order, from the previous balance to the current balance.
		assertArrayEquals("585,150|1,620,000|61,500|262,000|0|540,000|0|1,726,650".split("\\|"), shown);

		// a customer opened this month has no balances: the record ends in an empty field
		server.update("INSERT INTO CUST (CUSTSEQ, CUSTNAME, EMPSEQ, TRANSOPENDATE) VALUES ('3009', '새싹약국', '2001', '2026-12-05')");
		// Reloads base data so that the local picker can find the new customer.
		StandIn.baseData();
		pick(a, R.id.tbx_cust_name, "CustSeachDialog", "새싹");
		a.findViewById(R.id.btn_search).performClick();
		StandIn.waitFor(() -> text(a, R.id.tbx_now_balance).isEmpty());
		for (int i = 0; i < boxes.length; i++) shown[i] = text(a, boxes[i]);
		// The -1 limit keeps the empty first and last fields, giving eight values: two blanks
		// around six zeros.
		assertArrayEquals("|0|0|0|0|0|0|".split("\\|", -1), shown);
	}

	@Test
	public void lastItemInputListsEachItemsLastDelivery() {
		ItemDetailActivity a = open(R.id.sub_item_last_input_status);
		dates(a, "2026-11-01", "2026-12-15");
		pick(a, R.id.tbx_cust_name, "CustSeachDialog", "온누리");
		GridView grid = search(a);
		assertEquals(6, grid.getCount());
		// Row 0 is the latest delivery and row 5 the earliest, so rows run newest first.
		assertRow(grid, 0, "일자,제품명,수량,금액", "2026-12-15|파스쿨 10매|10|30,000");
		assertRow(grid, 5, "일자,제품명,수량,금액", "2026-11-18|메디펜정 500mg|25|300,000");
	}

	@Test
	public void lastItemCustListsWhoGotTheItem() {
		ItemDetailActivity a = open(R.id.sub_item_last_cust_status);
		dates(a, "2026-11-01", "2026-12-15");
		pick(a, R.id.tbx_item_name, "ItemSeachDialog", "비타케어");
		GridView grid = search(a);
		assertEquals(4, grid.getCount());
		assertRow(grid, 0, "일자,거래처명,수량,금액", "2026-12-15|새봄약국|5|75,000");
		assertRow(grid, 3, "일자,거래처명,수량,금액", "2026-11-19|푸른내과|25|375,000");
	}

	@Test
	public void lastSaleCollectFiltersByCustomerAndShowsAPickedRowsAmounts() {
		ItemDetailActivity a = open(R.id.sub_last_sale_collect_status);
		dates(a, "2026-12-15", null);
		GridView grid = search(a);
		assertEquals(4, grid.getCount());
		// Without a customer, every customer's row is listed; the last one shows 10 rotation days.
		assertRow(grid, 3, "거래처명,최종판매일,최종수금일,회전일", "한빛의원|2026-12-14|2026-12-15|10");
		pick(a, R.id.tbx_cust_name, "CustSeachDialog", "한빛");
		a.findViewById(R.id.btn_search).performClick();
		// Picking a customer narrows the grid to that customer's single row.
		StandIn.waitFor(() -> grid.getCount() == 1);
		assertRow(grid, 0, "거래처명", "한빛의원");
		// Clicking the row fills the six amount boxes from it.
		list(grid).performItemClick(null, 0, 0);
		assertEquals("4,239,550 1,969,500 1,590,000 360,000 0 0", text(a, R.id.tbx_pre_balance) + " " + text(a, R.id.tbx_sales) + " "
				+ text(a, R.id.tbx_cash_collect) + " " + text(a, R.id.tbx_bank_bill) + " " + text(a, R.id.tbx_discount) + " " + text(a, R.id.tbx_etc));
	}

	@Test
	public void periodSalesCountsAndSumsTheRows() {
		ItemDetailActivity a = open(R.id.sub_day_sale_status);
		dates(a, "2026-12-01", "2026-12-15");
		GridView grid = search(a);
		assertEquals(23, grid.getCount());
		assertRow(grid, 3, "일자,거래처명,금액,거래처코드", "2026-12-02|온누리약국|-3,000|3001");
		// The count box repeats the grid's 23 rows, and the sum box equals the status screen's
		// sales total.
		assertEquals("23", text(a, R.id.tbx_cust_cnt));
		assertEquals("6,212,750", text(a, R.id.tbx_sum_amt));
	}

	@Test
	public void screensRefuseToSearchWithoutTheirCustomerOrItem() {
		// Each screen refuses to search with no customer or item chosen, and says so in its own
		// message.
		assertEquals("조회 대상 거래처를 선택하세요", refusal(R.id.sub_credit_sale_status));
		assertEquals("거래처를 선택하여 주십시오", refusal(R.id.sub_item_last_input_status));
		assertEquals("제품을 선택하여 주십시오", refusal(R.id.sub_item_last_cust_status));
	}

	private static String refusal(int workKind) {
		ItemDetailActivity a = open(workKind);
		return StandIn.messageAfter(() -> a.findViewById(R.id.btn_search).performClick());
	}

	private static ItemDetailActivity open(int workKind) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", workKind);
		ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
		// Waits with a condition that is already true before handing back the screen.
		StandIn.waitFor(() -> true);
		return a;
	}

	private static void dates(ItemDetailActivity a, String from, String to) {
		((EditText) a.findViewById(R.id.tbx_date_from)).setText(from);
		if (to != null) ((EditText) a.findViewById(R.id.tbx_date_to)).setText(to);
	}

	/** Opens the picker from its box, searches the text and selects the first row, as the user does. */
	private static void pick(ItemDetailActivity a, int box, String dialogTag, String text) {
		a.findViewById(box).performClick();
		StandIn.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
		View dlg = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(dialogTag)).getView();
		((EditText) dlg.findViewById(box)).setText(text);
		dlg.findViewById(R.id.btn_search).performClick();
		GridView grid = (GridView) dlg.findViewById(R.id.grid_view);
		StandIn.waitFor(() -> grid.getCount() > 0);
		list(grid).performItemClick(null, 0, 0);
		dlg.findViewById(R.id.btn_select).performClick();
		// Waits until the chosen row's name reaches the screen's box.
		StandIn.waitFor(() -> text(a, box).length() > 0);
	}

	private static GridView search(ItemDetailActivity a) {
		GridView grid = (GridView) a.findViewById(R.id.grid_view);
		a.findViewById(R.id.btn_search).performClick();
		// Waits for at least one row, so it suits only searches that find something.
		StandIn.waitFor(() -> grid.getCount() > 0);
		return grid;
	}

	private static ListView list(GridView grid) {
		// The rows are in the ListView that is the second child of the GridView's first child.
		return (ListView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1);
	}

	private static void assertRow(GridView grid, int index, String keys, String values) {
		HashMap<String, String> row = grid.getItem(index);
		String[] k = keys.split(","), shown = new String[k.length];
		for (int i = 0; i < k.length; i++) shown[i] = row.get(k[i]);
		// The values are split on '|' without a limit, so trailing empty strings are dropped; a
		// row whose last column is empty would not match.
		assertArrayEquals(values.split("\\|"), shown);
	}

	private static String text(ItemDetailActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}
}
