/*
 * Opens ledger and point screens straight from an ItemDetailActivity intent carrying the menu
 * item's id as WorkKind. Each test fills date and customer or item fields, searches, and compares
 * grid rows and sum boxes with fixed figures. Log-in and base data are loaded before every test.
 * Pickers are either driven through their dialog or skipped by calling the screen's listener
 * method with the map a picker returns. Row values are read by column key, so each expected array
 * follows the order of the keys passed.
 */
package net.milavio.android.medipharm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import net.milavio.android.medipharm.ledger.LedgerCustBalanceStatus;
import net.milavio.android.medipharm.ledger.LedgerNowStockSearch;
import net.milavio.common.GridView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.MedipharmServer;

/** A14..A19 ledger and point screens, from their menu item to the stand-in's computed answer. */
@RunWith(RobolectricTestRunner.class)
public class LedgerPointTest {
	/**
	 * Used to add a customer part-way through a test.
	 */
	private MedipharmServer server;

	@Before
	public void loggedInWithBaseData() throws Exception {
		server = StandIn.start();
		StandIn.login("kim", "1234");
		StandIn.baseData();
	}

	@After
	public void settle() {
		StandIn.settle();
	}

	/** The screen ItemDetailActivity shows for the menu item. */
	private static Fragment open(int workKind, String tag) {
		// Built without the menu; the tag names the fragment ItemDetailActivity shows for that
		// WorkKind, and the wait returns once it is attached.
		ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("WorkKind", workKind)).setup().get();
		StandIn.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void set(Fragment f, int id, String text) {
		((EditText) f.getView().findViewById(id)).setText(text);
	}

	private static String text(Fragment f, int id) {
		return ((EditText) f.getView().findViewById(id)).getText().toString();
	}

	/** Clicks search, waits for the grid's rows and returns the grid. */
	private static GridView search(Fragment f) {
		// Unlike CollectTest's search, no row is selected; a grid that already holds rows meets
		// the wait at once.
		GridView grid = (GridView) f.getView().findViewById(R.id.grid_view);
		f.getView().findViewById(R.id.btn_search).performClick();
		StandIn.waitFor(() -> grid.getCount() > 0);
		return grid;
	}

	private static String[] row(GridView grid, int i, String... keys) {
		String[] values = new String[keys.length];
		// Values come back in the order of the keys given.
		for (int k = 0; k < keys.length; k++) values[k] = grid.getItem(i).get(keys[k]);
		return values;
	}

	private static HashMap<String, String> pick(String... keyValues) {
		HashMap<String, String> row = new HashMap<String, String>();
		// Entries are taken two at a time; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < keyValues.length; i += 2) row.put(keyValues[i], keyValues[i + 1]);
		return row;
	}

	@Test
	public void tradeListShowsThePickedCustomersLedger() {
		Fragment f = open(R.id.sub_trade_list_search, "LedgerTradeListSearch");
		set(f, R.id.tbx_date_from, "2026-12-01");
		set(f, R.id.tbx_date_to, "2026-12-31");
		f.getView().findViewById(R.id.tbx_cust_name).performClick();
		StandIn.waitFor(() -> f.getFragmentManager().findFragmentByTag("custSearchDlg") != null);
		// Clicking the field adds the customer dialog under custSearchDlg in the fragment's own
		// manager.
		DialogFragment dlg = (DialogFragment) f.getFragmentManager().findFragmentByTag("custSearchDlg");
		dlg.getView().findViewById(R.id.btn_search).performClick();
		GridView custs = (GridView) dlg.getView().findViewById(R.id.grid_view);
		// An empty search lists all four customers; 3003 is found by scanning, so the choice does
		// not rely on row order.
		StandIn.waitFor(() -> custs.getCount() == 4);
		for (int i = 0; i < custs.getCount(); i++) if (custs.getItem(i).get("CUSTSEQ").equals("3003")) custs.onItemClick(null, null, i, i);
		dlg.getView().findViewById(R.id.btn_select).performClick();
		assertEquals("새봄약국", text(f, R.id.tbx_cust_name));

		String[] keys = { "일자", "제품", "수량", "단가", "합계", "수금액", "잔고", "담당자" };
		GridView grid = search(f);
		// 14 December rows: row 0 is the carried-over balance, row 11 a cash collection, and the
		// last holds the closing balance.
		assertEquals(14, grid.getCount());
		assertArrayEquals(new String[] { "2026-12-01", "전기이월", "0", "0", "0", "0", "585150", "김영수" }, row(grid, 0, keys));
		assertArrayEquals(new String[] { "2026-12-14", "현금 수금", "0", "0", "0", "540000", "1464650", "김영수" }, row(grid, 11, keys));
		assertEquals("1726650", grid.getItem(13).get("잔고"));
	}

	@Test
	public void custBalanceRefusesWithoutCustomerThenShowsBalancesAndLastMonth() throws Exception {
		LedgerCustBalanceStatus f = (LedgerCustBalanceStatus) open(R.id.sub_cust_balance_status, "LedgerCustBalanceStatus");
		set(f, R.id.tbx_date, "2026-12-15");
		// The search is refused while no customer is chosen.
		assertEquals("거래처를 선택하여 주십시오.", StandIn.messageAfter(() -> f.getView().findViewById(R.id.btn_search).performClick()));

		// Hands over the customer as the dialog would.
		f.onFinishCustSearchDialog(pick("CUSTSEQ", "3002", "CUSTNAME", "한빛의원"));
		GridView grid = search(f);
		assertEquals(1, grid.getCount());
		// 4259050 + 890000 = 5149050: the total balance is the ledger balance plus open bills.
		assertArrayEquals(new String[] { "한빛의원", "4259050", "890000", "5149050", "51" }, row(grid, 0, "거래처명", "원장잔고", "미결어음", "총잔고", "DSO"));
		grid.onItemClick(null, null, 0, 0);
		// Tapping the row fills the boxes with the previous month's figures, which add up the same
		// way: 4239550 + 530000 = 4769550.
		assertArrayEquals(new String[] { "4239550", "530000", "4769550", "61" }, new String[] { text(f, R.id.tbx_balance), text(f, R.id.tbx_mido_bill),
				text(f, R.id.tbx_total_balance), text(f, R.id.tbx_dso) });

		// a customer opened this month has no previous-month fields: its record ends in four empty ones
		server.update("INSERT INTO CUST (CUSTSEQ, CUSTNAME, EMPSEQ, TRANSOPENDATE) VALUES ('3009', '새싹약국', '2001', '2026-12-05')");
		f.onFinishCustSearchDialog(pick("CUSTSEQ", "3009", "CUSTNAME", "새싹약국"));
		f.getView().findViewById(R.id.btn_search).performClick();
		// The grid already has a row, so search() would return at once; this wait watches for the
		// new customer's name instead.
		StandIn.waitFor(() -> grid.getItem(0).get("거래처명").equals("새싹약국"));
		grid.onItemClick(null, null, 0, 0);
		// Joined so a single check proves all four boxes empty.
		assertEquals("", text(f, R.id.tbx_balance) + text(f, R.id.tbx_mido_bill) + text(f, R.id.tbx_total_balance) + text(f, R.id.tbx_dso));
	}

	@Test
	public void nowStockShowsTheItemsLots() {
		LedgerNowStockSearch f = (LedgerNowStockSearch) open(R.id.sub_now_stock_search, "LedgerNowStockSearch");
		f.onFinishItemSeachDialog(pick("ITEMSEQ", "5001", "ITEMNAME", "메디펜정 500mg"));
		GridView grid = search(f);
		// Four lots of item 5001, each with its own stock, expiry and team-and-lot label.
		assertEquals(4, grid.getCount());
		assertArrayEquals(new String[] { "메디펜정 500mg", "156", "2028-06-30", "영업1팀 L5001A" }, row(grid, 0, "품목명", "현재고", "유효일자", "구분"));
		assertArrayEquals(new String[] { "메디펜정 500mg", "75", "2028-06-30", "영업2팀 L5001B" }, row(grid, 3, "품목명", "현재고", "유효일자", "구분"));
	}

	/**
	 * Column keys in the order the employee rows' expected arrays use.
	 */
	private static final String[] PER_EMPLOYEE = { "담당자", "인센티브", "매출액", "매출포인트", "반품액", "반품포인트", "매출인센티브",
			"수금액", "수금포인트", "회수율", "수금인센티브" };

	@Test
	public void incentiveStatusShowsTheMonthPerEmployee() {
		Fragment f = open(R.id.sub_point_incentive_status, "PointIncentiveStatus");
		set(f, R.id.tbx_date, "2026-11");
		GridView grid = search(f);
		assertEquals(2, grid.getCount());
		// The figures hang together. The incentive is 142,171 = 99,446 + 42,725. The sales
		// incentive 99,446 is half of 208,299 − 9,408, rounded, and 42,725 is half of 85,450. The
		// rate is 6,470,000 / (11,546,250 − 590,400) ≈ 59.1%.
		assertArrayEquals(new String[] { "김영수", "142,171", "11,546,250", "208,299", "590,400", "9,408", "99,446", "6,470,000", "85,450",
				"59.1%", "42,725" }, row(grid, 0, PER_EMPLOYEE));
		// Same relations: 45,294 + 20,625 = 65,919, and 2,860,000 / (5,025,500 − 118,800) ≈ 58.3%.
		assertArrayEquals(new String[] { "이민정", "65,919", "5,025,500", "92,436", "118,800", "1,848", "45,294", "2,860,000", "41,250",
				"58.3%", "20,625" }, row(grid, 1, PER_EMPLOYEE));
	}

	@Test
	public void chargePointStatusShowsTheMonthPerEmployee() {
		Fragment f = open(R.id.sub_point_charge_point_status, "PointChargeStatus");
		set(f, R.id.tbx_date, "2026-10");
		GridView grid = search(f);
		assertEquals(2, grid.getCount());
		// The collection incentive is 0, so the incentive equals the sales incentive (286,737 −
		// 8,487) / 2 = 139,125; the rate is 6,220,000 / (15,687,750 − 523,200) ≈ 41.0%.
		assertArrayEquals(new String[] { "김영수", "139,125", "15,687,750", "286,737", "523,200", "8,487", "139,125", "6,220,000", "70,950",
				"41.0%", "0" }, row(grid, 0, PER_EMPLOYEE));
	}

	@Test
	public void custPointStatusShowsCustomersAndSumsEachPointKindInItsBox() {
		Fragment f = open(R.id.sub_point_cust_point_status, "PointCustStatus");
		set(f, R.id.tbx_date_from, "2026-10");
		set(f, R.id.tbx_date_to, "2026-11");
		GridView grid = search(f);
		assertEquals(4, grid.getCount());
		// Total points 162,186 = 143,802 − 3,166 + 21,550, and 2,030,000 / (7,193,500 − 239,200) ≈
		// 29.2%.
		assertArrayEquals(new String[] { "온누리약국", "162,186", "7,193,500", "143,802", "239,200", "3,166", "2,030,000", "21,550", "29.2%" }, row(grid, 0, "거래처명", "총포인트", "매출액", "매출포인트", "반품액", "반품포인트", "수금액", "수금포인트", "회수율"));
		// The sum boxes follow the same rule over all rows: 495,036 − 17,895 + 156,400 = 633,541.
		assertArrayEquals(new String[] { "633,541", "495,036", "17,895", "156,400" }, new String[] { text(f, R.id.tbx_sum_total), text(f, R.id.tbx_sum_sale),
				text(f, R.id.tbx_sum_return), text(f, R.id.tbx_sum_collect) });
	}
}
