/*
 * Drives the collection screens through Robolectric. Each test logs in, loads base data and opens
 * ItemDetailActivity from a money-menu item. It then acts on the screen's views and checks the
 * result on screen, in the device database and in the server that StandIn.start returns. The card
 * app's activity is never really started: its request intent is read from the screen's shadow and
 * its answer is handed back with receiveResult. open sets the screen and controller fields and
 * rotate replaces them, so views must be looked up again after a rotation. nextSecond keeps two
 * sends from sharing a record key.
 */
package net.milavio.android.medipharm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import com.bixolon.android.library.BxlService;

import net.milavio.common.GridView;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizKicc;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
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
import org.robolectric.shadows.ShadowToast;

import standin.server.MedipharmServer;

/** A28..A31 and A33..A37: card payments and cancels, collections and their searches. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	/**
	 * Kept per test so SQL can change and read the server's tables directly.
	 */
	private MedipharmServer server;
	/**
	 * The current ItemDetailActivity; open sets it and rotate swaps it for the re-created
	 * instance.
	 */
	private ItemDetailActivity screen;
	/**
	 * Held from open so rotate can re-create the same screen.
	 */
	private ActivityController<ItemDetailActivity> controller;

	@Before
	public void startServer() throws Exception {
		server = StandIn.start();
	}

	@After
	public void settle() {
		StandIn.settle();
	}

	/** Logs in, fills the base tables and picks the money menu's item as the user does. */
	private View open(String id, String password, int item) throws Exception {
		// Log-in and base data come before the menu is built, so every screen opened afterwards
		// starts from that user and those tables.
		StandIn.login(id, password);
		StandIn.baseData();
		ItemListActivity menu = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		menu.findViewById(R.id.btn_menu_money).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the wanted item, as a tap on that entry
		// would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		// The detail screen is built from the intent the menu started, so it carries whatever
		// extras that menu choice put there; the controller is kept for rotate.
		controller = Robolectric.buildActivity(ItemDetailActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		screen = controller.get();
		// A condition already true; as in ok(), the call gives work queued by setup a turn before
		// views are read.
		StandIn.waitFor(() -> true);
		return screen.findViewById(R.id.item_detail_container);
	}

	/** Turns the device: the screen is made again from its saved state, its fragments with it. */
	private void rotate() {
		// recreate destroys the old instance, so screen is reassigned; views taken from the old
		// instance no longer belong to the shown screen.
		screen = controller.recreate().get();
		StandIn.waitFor(() -> true);
	}

	/** Waits for the next second: a record sent is keyed by its second (MobizCommon.getPK), and the server takes a key again as a resend. */
	private static void nextSecond() {
		String second = MobizCommon.getPK();
		// Returns once getPK no longer matches the value read just before.
		StandIn.waitFor(() -> !MobizCommon.getPK().equals(second));
	}

	/** Whether this process holds the file open: one of its descriptors links to it. */
	private static boolean heldOpen(File file) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to what that descriptor has open; a
		// match with the file's canonical path means the file is still open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// A descriptor can close between the listing and reading its link; that failure is
			// ignored and the loop goes on.
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) return true;
			} catch (Exception closedMeanwhile) {
			}
		}
		return false;
	}

	/** The external card app, installed with its launcher activity. */
	private static void installCardApp() {
		// Registering the component and a launcher filter makes the package manager report the app
		// as installed; without this the screens take the missing-app path, as
		// cardAppMissingOrWithoutTidStartsNoPayment shows.
		ComponentName app = new ComponentName("com.bluecheck.ksnet", "com.bluecheck.ksnet.SharedActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, launcher);
	}

	/** Picks the customer in the CustSeachDialog that clicking the box opens. */
	private void pickCust(View box, String name) {
		box.performClick();
		// The dialog is added as a fragment tagged CustSeachDialog, so it is looked up only after
		// the click has added it.
		StandIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("CustSeachDialog") != null);
		View dialog = screen.getSupportFragmentManager().findFragmentByTag("CustSeachDialog").getView();
		((EditText) dialog.findViewById(R.id.tbx_cust_name)).setText(name);
		// Row 0 of the search result is taken as the wanted customer; btn_select then hands it to
		// the screen.
		dialog.findViewById(R.id.btn_search).performClick();
		((GridView) dialog.findViewById(R.id.grid_view)).onItemClick(null, null, 0, 0);
		dialog.findViewById(R.id.btn_select).performClick();
	}

	private static String text(View v, int id) {
		return ((EditText) v.findViewById(id)).getText().toString();
	}

	private static void setText(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	/** Clicks the button, waits for the grid's rows and selects the first. */
	private static GridView search(View v, int button) {
		// Looked up before the click so the wait can watch its row count.
		GridView grid = (GridView) v.findViewById(R.id.grid_view);
		v.findViewById(button).performClick();
		StandIn.waitFor(() -> grid.getCount() > 0);
		// Row 0 becomes the selected item that later getSelectedItem calls read; a search that
		// finds no rows leaves the wait unmet.
		grid.onItemClick(null, null, 0, 0);
		return grid;
	}

	/** Confirms the latest alert and lets its button's handler run. */
	private static void ok() {
		// Acts on the most recent alert only; an earlier alert still open is left untouched.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> true);
	}

	private void back() {
		// Tests check afterwards whether this went back one level or began finishing the screen.
		screen.onBackPressed();
		StandIn.waitFor(() -> true);
	}

	/** Pays 55000 for 온누리 through the card app from the card-payment screen, approved as 30012345 at date. */
	private View paidThroughTheCardApp(String date) throws Exception {
		installCardApp();
		View v = open("kim", "1234", R.id.sub_new_collect);
		pickCust(v.findViewById(R.id.tbx_cust_name), "온누리");
		v.findViewById(R.id.btn_payment).performClick();
		// The payment request is the latest activity started for result; its extras are what the
		// screen asks of the card app.
		Intent pay = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("credit", pay.getStringExtra("TR_TYPE"));
		assertEquals("KS2001", pay.getStringExtra("TID"));
		// The answer is an approval with result code 0 and amount 55000. Its approval number ends
		// in a space, which the caller expects to find trimmed.
		shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("TR_TYPE", "credit")
				.putExtra("RESULT_CODE", "0").putExtra("RESULT_MSG", "정상승인").putExtra("TOTAL_AMOUNT", "55000")
				.putExtra("INSTALLMENT", "0").putExtra("CARD_NUM", "9410-12**-****-3456").putExtra("CARD_NAME", "신한카드")
				.putExtra("APPROVAL_NUM", "30012345 ").putExtra("APPROVAL_DATE", date));
		return v;
	}

	@Test
	public void cardPaymentApprovedByTheCardAppIsRegistered() throws Exception {
		// Now, in the same two-digit-year form the answer uses, e.g. 261215093000 for 2026-12-15
		// 09:30:00.
		View v = paidThroughTheCardApp(new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
		assertEquals("30012345", text(v, R.id.tbx_payment_res_appl_no));
		// Exactly one COLLECTMASTER row must hold the trimmed approval number for customer 3001.
		MobizDbAdapter db = new MobizDbAdapter(screen).open();
		assertEquals(1, db.countData("COLLECTMASTER", "APPLNO = '30012345' AND CUSTSEQ = '3001'"));
		db.close();
		// An approval not sent yet keeps Close from leaving.
		assertEquals("결제 정보가 전송되지 않았습니다.\n[전송] 버튼을 눌러 자료를 전송하여 주십시오.",
				StandIn.messageAfter(() -> v.findViewById(R.id.btn_close).performClick()));
		// refused while the head office lacks the customer, then sent again
		server.update("UPDATE CUST SET CUSTSEQ = 'X3001' WHERE CUSTSEQ = '3001'");
		// With the customer's key changed on the server the send is refused, and the same record
		// must stay sendable.
		assertEquals("수금내역 1건의 등록이 실패 하였습니다.\n다시 전송하여 주십시오.",
				StandIn.messageAfter(() -> v.findViewById(R.id.btn_send).performClick()));
		server.update("UPDATE CUST SET CUSTSEQ = '3001' WHERE CUSTSEQ = 'X3001'");
		assertEquals("수금내역 등록이 완료되었습니다.", StandIn.messageAfter(() -> v.findViewById(R.id.btn_send).performClick()));
		// The approval is joined to its collection by SLIPNO; the amount read back must be the
		// 55000 the card app approved.
		assertEquals("55000", server.one("SELECT C.AMT FROM CARDAPPROVAL A JOIN COLLECTION C ON C.SLIPNO = A.SLIPNO"
				+ " WHERE A.APPLNO = '30012345' AND C.CUSTSEQ = '3001' AND C.COLDIV = '8017002' AND A.COLKIND = '1'"));
		// Confirming the success alert ends the screen, which the earlier Close attempt could not.
		ok();
		assertTrue(screen.isFinishing());
	}

	/**
	 * The device's own history shows the card app's payment with its card company and date, and cancels it through the
	 * app; a second cancel of it, refused by the server, is said to have failed.
	 */
	@Test
	public void localCardHistoryCancelsACardAppPaymentThroughTheApp() throws Exception {
		// Formatted once so the same date can be compared with the history row and with the cancel
		// request.
		String date = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		View paid = paidThroughTheCardApp(date);
		// The approval is sent first; its message is not checked here.
		StandIn.messageAfter(() -> paid.findViewById(R.id.btn_send).performClick());
		// The records made on the next screen must not reuse the key of the one just sent.
		nextSecond();
		View v = open("kim", "1234", R.id.sub_collect_card);
		((RadioButton) v.findViewById(R.id.rb_pda)).setChecked(true);
		GridView grid = search(v, R.id.btn_search);
		grid.onItemClick(null, null, 0, 0); // a second tap on the selected row: the grid's double click
		// Card company and approval date come from the answer the card app gave when paying.
		assertEquals("신한카드 " + date, grid.getSelectedItem().get("종류") + " " + grid.getSelectedItem().get("승인일자"));
		v.findViewById(R.id.btn_card_cancel).performClick();
		// The cancel goes back through the card app, carrying the original approval number and
		// date.
		Intent cancel = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("30012345 " + date, cancel.getStringExtra("APPROVAL_NUM") + " " + cancel.getStringExtra("APPROVAL_DATE"));
		// Only result code 0 and the card name are sent back; the same answer is reused for the
		// second cancel.
		Intent cancelled = new Intent().putExtra("RESULT_CODE", "0").putExtra("CARD_NAME", "신한카드");
		assertEquals("카드취소내역 등록이 완료되었습니다.",
				StandIn.messageAfter(() -> shadowOf(screen).receiveResult(cancel, Activity.RESULT_OK, cancelled)));
		// A new second before the repeat, so the refusal comes from the cancel itself and not from
		// a reused key.
		nextSecond();
		v.findViewById(R.id.btn_card_cancel).performClick();
		Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("카드취소내역 등록이 실패 하였습니다.\n 재전송 버튼을 눌러 주십시오.",
				StandIn.messageAfter(() -> shadowOf(screen).receiveResult(again, Activity.RESULT_OK, cancelled)));
	}

	@Test
	public void menuCardCancelShowsTheCancelledPayment() throws Exception {
		installCardApp();
		// This menu item starts the cancel request as soon as the screen opens, without a button
		// press.
		open("kim", "1234", R.id.sub_new_card_cancel);
		Intent cancel = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("credit_cancel", cancel.getStringExtra("TR_TYPE"));
		assertEquals("01012345678", cancel.getStringExtra("TR_REQ_PHONE"));
		// The message lists the card number and card name taken from the answer extras.
		assertEquals("결제취소가 정상적으로 완료되었습니다.\n\n[카드번호] : 9410-12**-****-3456\n[카드사명] : 신한카드\n",
				StandIn.messageAfter(() -> shadowOf(screen).receiveResult(cancel, Activity.RESULT_OK, new Intent()
						.putExtra("RESULT_CODE", "0").putExtra("CARD_NUM", "9410-12**-****-3456").putExtra("CARD_NAME", "신한카드"))));
		ok();
		assertTrue(screen.isFinishing());
	}

	/** Without the card app the store page is offered; a user without KSNET TID is refused. */
	@Test
	public void cardAppMissingOrWithoutTidStartsNoPayment() throws Exception {
		// Without installCardApp an alert is shown; confirming it starts a view of the card app's
		// store page.
		open("kim", "1234", R.id.sub_new_card_cancel);
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ok();
		assertEquals("market://details?id=com.bluecheck.ksnet", shadowOf(screen).getNextStartedActivity().getData().toString());
		installCardApp();
		// The app is now installed, so the refusal for this second user comes from the missing TID
		// alone.
		open("park", "0000", R.id.sub_new_card_cancel);
		assertEquals("KSNET TID가 존재하지 않습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A card collection approved by the card module as CollectCardFragment registers it. */
	private HashMap<String, String> registeredKiccPayment(Activity context) throws Exception {
		// The card module approves 55000 on this card, expiry 2812, for T2001. Its result map
		// supplies the R10, R12, R15 and R16 values reused below.
		HashMap<String, String> ok = MobizKicc.KICC_Main_Kicc(context, MobizKicc.CARD_PAYMENT, false, "9410123456781234",
				"2812", "T2001", "01012345678", "00", "55000", "", "");
		// Fields are joined with one separator and closed with an end mark. The date field is 20
		// plus R10's first six characters, e.g. 261215 becomes 20261215.
		String record = String.join("●", "P1", "2001", "T2001", "3001", "20" + ok.get("R10").substring(0, 6),
				"9410123456781234", "00", "55000", ok.get("R12"), "Y", "1", ok.get("R16"), ok.get("R15"), ok.get("R16")) + "◈";
		// Posted straight to the server's registration page without the app's send screen, so the
		// card history search finds a server-side record.
		HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("medipharm.real.url")
				+ "/Collect/CollectRegistration.jsp").openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// One ms_string form field, URL-encoded as UTF-8 so the separator characters survive.
			out.write(("ms_string=" + URLEncoder.encode(record, "UTF-8")).getBytes("UTF-8"));
		}
		// Reading the input stream sends the request and takes the reply; the trimmed reply must
		// be the success line for record P1.
		assertEquals("100●100●P1▣", new String(post.getInputStream().readAllBytes(), "UTF-8").trim());
		return ok;
	}

	@Test
	public void cardHistoryFromTheServerIsCancelledThroughTheCardModule() throws Exception {
		View v = open("kim", "1234", R.id.sub_collect_card);
		// The card module takes the open screen as its context, so it is called only after open.
		HashMap<String, String> approval = registeredKiccPayment(screen);
		GridView grid = search(v, R.id.btn_search);
		assertEquals(approval.get("R12"), grid.getSelectedItem().get("승인번호"));
		assertEquals("온누리약국", grid.getSelectedItem().get("거래처"));
		v.findViewById(R.id.btn_card_cancel).performClick();
		// The cancel form is a fragment; it is rotated while open, and is looked up again
		// afterwards because the old view is gone.
		StandIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("CollectCardCancel") != null);
		rotate();
		View cancel = screen.getSupportFragmentManager().findFragmentByTag("CollectCardCancel").getView();
		setText(cancel, R.id.tbx_exp_date, "2812");
		// Clears the printer output so the count below covers this cancel only.
		BxlService.clearPrinted();
		assertTrue(StandIn.messageAfter(() -> cancel.findViewById(R.id.btn_cancel).performClick()).endsWith("55000원 결제취소를 진행 하시겠습니까?"));
		// Held now, because the next message may belong to a newer alert.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("카드취소내역 등록이 완료되었습니다.",
				StandIn.messageAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		// The cancel slip heading must appear three times in the printed output.
		assertEquals(3, Collections.frequency(BxlService.printed(), "카드취소전표\n"));
		// Approval and cancel offset each other, so the amounts for this card and customer sum to
		// 0.
		assertEquals("0", server.one("SELECT SUM(C.AMT) FROM CARDAPPROVAL A JOIN COLLECTION C ON C.SLIPNO = A.SLIPNO"
				+ " WHERE A.CARDNO = '9410123456781234' AND C.CUSTSEQ = '3001'"));
		// An empty result means no approval is left without a cancel slip.
		assertEquals("", server.one("SELECT SLIPNO FROM CARDAPPROVAL WHERE ISAPPROVAL = 'Y' AND CANCELSLIP IS NULL"));
	}

	@Test
	public void receivablesLedgerOfACustomer() throws Exception {
		View v = open("kim", "1234", R.id.sub_collect_contant);
		pickCust(v.findViewById(R.id.tbx_cust_name), "온누리");
		setText(v, R.id.tbx_date_from, "2026-11-01");
		setText(v, R.id.tbx_date_to, "2026-11-30");
		GridView grid = search(v, R.id.btn_search);
		// 24 rows, the last of which is the total row.
		assertEquals(24, grid.getCount());
		assertEquals("1549300", grid.getItem(0).get("잔액"));
		HashMap<String, String> total = grid.getItem(23);
		assertEquals("합계", total.get("일자"));
		assertEquals("4105000", total.get("발생금액"));
		assertEquals("730000", total.get("수금금액"));
		// The figures agree: the first row's balance 1549300 plus 4105000 raised minus 730000
		// collected gives 4924300.
		assertEquals("4924300", total.get("잔액"));
	}

	@Test
	public void bankDepositIsReceiptedForACustomer() throws Exception {
		View v = open("kim", "1234", R.id.sub_collect_bank);
		setText(v, R.id.tbx_date_from, "2026-12-01");
		setText(v, R.id.tbx_date_to, "2026-12-31");
		// The first deposit found is selected; btn_send opens it for receipt.
		GridView grid = search(v, R.id.btn_search);
		assertEquals("정온누", grid.getSelectedItem().get("Remark"));
		v.findViewById(R.id.btn_send).performClick();
		StandIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("CollectBankReceipt") != null);
		// The receipt form is rotated before use and looked up again from the re-created screen.
		rotate();
		View receipt = screen.getSupportFragmentManager().findFragmentByTag("CollectBankReceipt").getView();
		// The deposit's amount arrives prefilled in the receipt form.
		assertEquals("250000", text(receipt, R.id.tbx_in_amt));
		pickCust(receipt.findViewById(R.id.tbx_cust_name), "온누리");
		// refused while the head office lacks the customer, then sent again
		server.update("UPDATE CUST SET CUSTSEQ = 'X3001' WHERE CUSTSEQ = '3001'");
		assertEquals("은행입금내역 등록이 실패 하였습니다.\n다시 전송하여 주십시오.",
				StandIn.messageAfter(() -> receipt.findViewById(R.id.btn_send).performClick()));
		server.update("UPDATE CUST SET CUSTSEQ = '3001' WHERE CUSTSEQ = 'X3001'");
		assertEquals("정상 등록 되었습니다.", StandIn.messageAfter(() -> receipt.findViewById(R.id.btn_send).performClick()));
		ok();
		// Confirming the success alert returns to the deposit list, which still has its search
		// button.
		assertTrue(screen.findViewById(R.id.btn_search) != null);
		// The deposit's RECEIPTNO must join a collection for customer 3001 of 250000 on the
		// deposit date.
		assertEquals("3001", server.one("SELECT C.CUSTSEQ FROM BANKDEPOSIT B JOIN COLLECTION C ON C.SLIPNO = B.RECEIPTNO"
				+ " WHERE B.NOTIFYSEQ = 'N20261211001' AND C.AMT = 250000 AND C.COLDIV = '8017003' AND C.COLDATE = '2026-12-11'"));
		GridView again = (GridView) screen.findViewById(R.id.grid_view);
		screen.findViewById(R.id.btn_search).performClick();
		// The list is searched again from the screen shown now; the wait ends once the first row
		// carries the expected employee name.
		StandIn.waitFor(() -> again.getCount() > 0 && "김영수".equals(again.getItem(0).get("EmpName")));
		back();
		// Back from the list finishes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void collectionTotalsPerCustomer() throws Exception {
		View v = open("kim", "1234", R.id.sub_collect_total);
		setText(v, R.id.tbx_date_from, "2026-10-01");
		setText(v, R.id.tbx_date_to, "2026-10-31");
		// Four customer rows. The sum boxes use thousands separators: 2,320,000 + 2,080,000 +
		// 1,820,000 = 6,220,000.
		assertEquals(4, search(v, R.id.btn_search).getCount());
		assertEquals("2,320,000", text(v, R.id.tbx_sum_cash));
		assertEquals("2,080,000", text(v, R.id.tbx_sum_card));
		assertEquals("1,820,000", text(v, R.id.tbx_sum_bill));
		assertEquals("6,220,000", text(v, R.id.tbx_sum_total));
		back();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void billsNotYetDue() throws Exception {
		View v = open("kim", "1234", R.id.sub_collect_unreturn_bill);
		setText(v, R.id.tbx_date, "2026-12-16");
		// Bills as of 2026-12-16: ten rows, with their total in the sum box.
		assertEquals(10, search(v, R.id.btn_search).getCount());
		assertEquals("3,050,000", text(v, R.id.tbx_sum));
		back();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void collectionsPerCustomerWithTheirDetail() throws Exception {
		View v = open("kim", "1234", R.id.sub_cust_collect_status);
		setText(v, R.id.tbx_date_from, "2026-12-01");
		setText(v, R.id.tbx_date_to, "2026-12-16");
		// Seven customers for the first half of December; the total box includes the 460,000 in
		// bills.
		assertEquals(7, search(v, R.id.btn_search).getCount());
		assertEquals("460,000", text(v, R.id.tbx_sum_bill));
		assertEquals("2,590,000", text(v, R.id.tbx_sum_total));
		v.findViewById(R.id.btn_detail).performClick();
		StandIn.waitFor(() -> screen.findViewById(R.id.tbx_bill_no) != null);
		// The detail has replaced the list; after rotating it must still show the selected bill's
		// number and bank.
		rotate();
		assertEquals("B000077", ((EditText) screen.findViewById(R.id.tbx_bill_no)).getText().toString());
		assertEquals("국민은행", ((EditText) screen.findViewById(R.id.tbx_bank_name)).getText().toString());
		back();
		// The first back returns to the list, the second finishes the screen.
		assertTrue(screen.findViewById(R.id.btn_detail) != null);
		back();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cardReadingsLoggedOnTheDevice() throws Exception {
		View v = open("kim", "1234", R.id.sub_card_data);
		MobizDbAdapter db = new MobizDbAdapter(screen).open();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Two readings go into the device table, one dated today and one in 2020.
		db.insertData("CARD", new String[] { today + " 09:10:00", "94101234xxxx1234" });
		db.insertData("CARD", new String[] { "2020-01-01 09:10:00", "53101234xxxx1234" });
		db.close();
		GridView grid = search(v, R.id.btn_search);
		// Only today's reading is listed, not the 2020 one.
		assertEquals(1, grid.getCount());
		assertEquals("94101234xxxx1234", grid.getItem(0).get("COL_DATA"));
		// saved to a file (under the device's working folder, here this one), which is closed once written
		v.findViewById(R.id.btn_filesave).performClick();
		// The file name is the toast's first word; the folder path is relative to the working
		// directory.
		File log = new File("sdcard/Android/data/" + screen.getPackageName() + "/log", ShadowToast.getTextOfLatestToast().split(" ")[0]);
		// A header row, then today's row only, each field followed by a comma.
		assertEquals("시간,카드정보,\n" + today + " 09:10:00,94101234xxxx1234,\n", new String(Files.readAllBytes(log.toPath())));
		// The file must have been closed after writing.
		assertFalse(heldOpen(log));
		// Deletes the file, then each parent up to sdcard, which goes last; File.delete leaves a
		// folder that still holds anything.
		for (File f = log; !f.getPath().equals("sdcard"); f = f.getParentFile()) f.delete();
		new File("sdcard").delete();
		back();
		assertTrue(screen.isFinishing());
	}
}
