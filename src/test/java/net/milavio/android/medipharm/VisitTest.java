/*
 * Drives ItemDetailActivity's visit screens, chosen by the work id in its intent, against a local
 * server that each test starts fresh, after a login and a copy of the base tables into the device
 * database. The tests act only through views, dialogs found by their fragment tag, comboBox
 * selections and grid row clicks. After each step they wait with StandIn.waitFor, which runs the
 * main looper until the screen reaches the expected state. Some steps rebuild a fragment or the
 * whole activity to prove the screens keep their state across a rotation. SQLite triggers that
 * abort writes make the device's storage fail on demand.
 */
package net.milavio.android.medipharm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.bixolon.android.library.BxlService;

import java.util.ArrayList;
import java.util.Arrays;

import net.milavio.android.medipharm.collect.CollectCardFragment;
import net.milavio.common.GridView;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizGlobal;
import net.milavio.common.comboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import standin.server.MedipharmServer;

/** A25 visit plan, A26 visit result, A27 plans against results, A32 collection entry of a visit. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {
	private MedipharmServer server;
	/**
	 * The alert shown when the server refuses one collection row; two tests bring it on by
	 * changing a customer's number on the server.
	 */
	private static final String REFUSED = "수금내역 1건의 등록이 실패 하였습니다.\n다시 전송하여 주십시오.";

	@Before
	public void loginWithBaseData() throws Exception {
		// Order matters: login needs the server's address, and baseData reads the user that login
		// stored.
		server = StandIn.start();
		StandIn.login("kim", "1234");
		StandIn.baseData();
	}

	@After
	public void settle() {
		StandIn.settle();
	}

	@Test
	public void dayPlanOfTwoVisitsIsSentAndFoundByTheResultSearch() {
		ItemDetailActivity a = open(R.id.sub_visit_plan);
		TabWidget tabs = ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget();
		// Switching to the second tab and back must leave only the first tab's content visible,
		// which depends on TabHost running its own code.
		tabs.getChildTabViewAt(1).performClick();
		tabs.getChildTabViewAt(0).performClick();
		assertEquals(View.VISIBLE + " " + View.GONE, a.findViewById(R.id.tab1).getVisibility() + " " + a.findViewById(R.id.tab2).getVisibility());
		// The first plan's customer comes from the search dialog and the second's from the
		// new-customer dialog, at another hour, because plans at the same hour are refused.
		addPlan(a, "10", "1000452001", () -> pickCust(a, R.id.tbxCust, "온누리약국"));
		addPlan(a, "15", "1000452002", () -> {
			a.findViewById(R.id.btn_new_cust).performClick();
			View dlg = dialog(a, "newCustInputDlg");
			((EditText) dlg.findViewById(R.id.tbx_cust_name)).setText("행복약국");
			dlg.findViewById(R.id.btn_input).performClick();
		});
		// Sending uploads the day's plans and then empties the plan list.
		assertEquals("방문일정 업로드가 완료되었습니다.", StandIn.messageAfter(() -> a.findViewById(R.id.btn_send).performClick()));
		assertEquals(0, grid(a, R.id.grid_view).getCount());

		ItemDetailActivity r = open(R.id.sub_visit_result);
		r.findViewById(R.id.btn_search).performClick();
		GridView plans = grid(r, R.id.grid_view);
		// The result screen finds both plans on the server; the customer that was entered by name
		// has customer number 0.
		StandIn.waitFor(() -> plans.getCount() == 2);
		assertEquals("온누리약국 10:00 판매", row(plans, 0, "CUSTNAME", "TIME", "PURNAME"));
		assertEquals("행복약국 15:00 수금 0", row(plans, 1, "CUSTNAME", "TIME", "PURNAME", "CUSTSEQ"));
	}

	/** Also: the plan sent from the result screen marks only itself sent, not an unsent plan of its time. */
	@Test
	public void resultIsRecordedAfterAGpsFix() throws Exception {
		// An unsent plan is placed at 16:00, so the send below has another plan at its own time to
		// leave alone.
		ItemDetailActivity a = open(R.id.sub_visit_plan);
		addPlan(a, "16", "1000452001", () -> pickCust(a, R.id.tbxCust, "온누리약국"));
		ItemDetailActivity r = open(R.id.sub_visit_result);
		// Insert on the result screen opens a plan entry of its own; its time field appears once
		// that entry is ready.
		r.findViewById(R.id.btn_insert).performClick();
		StandIn.waitFor(() -> r.findViewById(R.id.tbx_visit_time) != null);
		pickCust(r, R.id.tbx_cust_name, "푸른내과");
		((EditText) r.findViewById(R.id.tbx_visit_time)).setText("16:00");
		check(grid(r, R.id.grid_view_pur), "MINERSEQ", "1000452001");
		r.findViewById(R.id.btn_insert).performClick();
		// confirm answers the send question, and the completion message is the alert that follows.
		assertEquals("전송이 완료 되었습니다.", StandIn.messageAfter(() -> confirm()));
		MobizDbAdapter db = new MobizDbAdapter(r).open();
		// Only the plan sent here is marked ISUP Y; the earlier plan at the same hour stays N.
		assertEquals("N Y", db.selectOneStrColumn("ISUP", "SCHEDULE", "CUSTNAME = '온누리약국'") + " " + db.selectOneStrColumn("ISUP", "SCHEDULE", "CUSTNAME = '푸른내과'"));
		db.close();
		// Closes the completion message before the search.
		confirm();

		// Today's search finds the new plan, and a simulated GPS position is delivered before its
		// result input opens; the server stores those coordinates on the plan.
		resultInput(r, MobizCommon.getToday(), "푸른내과");
		assertEquals("37.5551,126.9368", server.one("SELECT LAT || ',' || LON FROM VISITPLAN WHERE CUSTSEQ = '3004'"));
		check(grid(r, R.id.grid_view), "MINERSEQ", "1000452001");
		// The order screen is opened and popped again, and the wait below confirms the result
		// input comes back.
		r.findViewById(R.id.btn_order).performClick();
		StandIn.waitFor(() -> r.getSupportFragmentManager().findFragmentByTag("OrderReceiptFragment") != null);
		r.getSupportFragmentManager().popBackStack();
		StandIn.waitFor(() -> r.findViewById(R.id.btn_order) != null);
		r.findViewById(R.id.btn_close).performClick();
		// Closing asks whether to record the result; answering brings the completion message,
		// which the next confirm dismisses.
		assertEquals("방문 결과 등록이 완료되었습니다.", StandIn.messageAfter(() -> confirm()));
		confirm();
		// The search list refreshes to the single plan, now marked ISRESULT Y, and the server
		// holds the checked purpose as RESULTPUR.
		StandIn.waitFor(() -> r.findViewById(R.id.btn_result) != null && grid(r, R.id.grid_view).getCount() == 1
				&& "Y".equals(grid(r, R.id.grid_view).getItem(0).get("ISRESULT")));
		assertEquals("1000452001", server.one("SELECT RESULTPUR FROM VISITPLAN WHERE CUSTSEQ = '3004'"));
	}

	@Test
	public void cashBillAndCardCollectionsOfAVisitAreSentAndMarkedSent() throws Exception {
		// Printer output is cleared, so only this test's slips are counted below.
		BxlService.clearPrinted();
		ItemDetailActivity r = collections();

		// Each kind is picked on the receipt screen and then waited for through a view that only
		// its entry screen has.
		kind(r, "8017001", R.id.tbx_col_type);
		// The entry screen is rebuilt from its arguments, as after a rotation, before it is
		// filled, so the save proves it needs no more state than that.
		remake(r, "CollectCashFragment");
		((EditText) r.findViewById(R.id.tbx_col_amt)).setText("50000");
		save(r);

		kind(r, "8017004", R.id.tbx_bill_no);
		remake(r, "CollectCashFragment"); // the bill entry's tag
		((EditText) r.findViewById(R.id.tbx_bill_no)).setText("B1234");
		((EditText) r.findViewById(R.id.tbx_col_amt)).setText("120000");
		save(r);
		// The bill list's first row shows the number entered, the visit's customer as issuer and
		// today as the issue date.
		assertEquals("B1234 한빛의원 " + MobizCommon.getToday(), row(grid(r, R.id.grid_view), 0, "어음번호", "발행인", "발행일자"));
		// Closes the bill entry back to the receipt screen before the card entry.
		r.findViewById(R.id.btn_close).performClick();

		View sign = signedCardRow(r);
		MobizDbAdapter db = new MobizDbAdapter(r).open();
		// the reading's log keeps the card number masked, not the track
		assertEquals(1, db.countData("CARD", "COL_DATA = '94101234xxxx1234'"));
		// Only the card row is listed on the card screen.
		assertEquals(1, grid(r, R.id.grid_view).getCount());
		// Sending from the signing approves the card: an eight-character approval number is stored
		// and the row's full card data is emptied.
		sign.findViewById(R.id.btn_send).performClick();
		String applNo = db.selectOneStrColumn("APPLNO", "COLLECTMASTER", "COLTYPE = '신용카드'");
		assertEquals(8, applNo.length());
		assertEquals("", db.selectOneStrColumn("CARDFULLDATA", "COLLECTMASTER", "COLTYPE = '신용카드'"));
		// The wait holds until the last slip, carrying the head-office copy line, has printed and
		// no alert is showing.
		StandIn.waitFor(() -> BxlService.printed().contains("<본사용>\n") && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String slips = String.join("", BxlService.printed());
		// Slips are counted by splitting on their title with a limit of -1, which keeps trailing
		// empty pieces: a text holding the title three times and ending with it splits into four
		// pieces, giving 3.
		assertEquals(3, slips.split("카드승인전표", -1).length - 1);
		assertTrue(slips.contains("[승인번호] " + applNo) && slips.contains("[image /sdcard/kicc/sign.bmp]"));
		// Exactly one read loop runs while the reader is on.
		assertEquals(1, StandIn.readLoops(CollectCardFragment.class));
		// The reader off before leaving: its read loop posts to the screen until it has stopped.
		r.findViewById(R.id.rb_reader_n).performClick();
		long stopped = System.currentTimeMillis() + 1500;
		StandIn.waitFor(() -> System.currentTimeMillis() > stopped);
		// the card screen's own send, refused while the head office lacks the customer, keeps the row
		server.update("UPDATE CUST SET CUSTSEQ = 'X3002' WHERE CUSTSEQ = '3002'");
		// With the customer's number changed on the server, the card screen's own send is refused;
		// the number is put back before the screen is left.
		assertEquals(REFUSED, StandIn.messageAfter(() -> r.findViewById(R.id.btn_send).performClick()));
		server.update("UPDATE CUST SET CUSTSEQ = '3002' WHERE CUSTSEQ = 'X3002'");
		r.findViewById(R.id.btn_close).performClick();

		// Back on the list, all three collections are shown.
		StandIn.waitFor(() -> r.findViewById(R.id.tbx_cust_name) != null && grid(r, R.id.grid_view).getCount() == 3);
		// the card screen, left, holds the screen on no longer and reads no card
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The read loop can take a moment to end after the card screen is left, so its end is
		// waited for rather than asserted at once.
		StandIn.waitFor(() -> StandIn.readLoops(CollectCardFragment.class) == 0);
		// The list's send uploads every row and leaves none with ISUP N.
		assertEquals("수금내역 등록이 완료되었습니다.", StandIn.messageAfter(() -> r.findViewById(R.id.btn_send).performClick()));
		assertEquals(0, db.countData("COLLECTMASTER", "ISUP = 'N'"));
		db.close();
	}

	/** Entries the device cannot store stay open and say so; a send the server refuses keeps its row unsent. */
	@Test
	public void collectionsNotStoredOrRefusedAreNotReportedAsDone() throws Exception {
		ItemDetailActivity r = collections();
		MobizDbAdapter db = new MobizDbAdapter(r).open();
		// A trigger that aborts every insert into COLLECTMASTER makes each save fail the way a
		// full disk would.
		db.execQuery("CREATE TRIGGER FULL BEFORE INSERT ON COLLECTMASTER BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
		kind(r, "8017004", R.id.tbx_bill_no);
		((EditText) r.findViewById(R.id.tbx_bill_no)).setText("B1234");
		((EditText) r.findViewById(R.id.tbx_col_amt)).setText("120000");
		// Each kind is tried in turn (bill, then a card typed by hand, then the first kind), and
		// each reports the failure instead of success.
		assertEquals("저장에 실패하였습니다.", StandIn.messageAfter(() -> r.findViewById(R.id.btn_insert).performClick()));
		r.findViewById(R.id.btn_close).performClick();
		kind(r, "8017002", R.id.rb_reader_y);
		comboBox cardKind = (comboBox) r.findViewById(R.id.cbx_kind);
		// The card-kind combo may fill after the screen appears, so the fields are set only once
		// it shows 0.
		StandIn.waitFor(() -> cardKind.getSelectedValue().equals("0"));
		pickCust(r, R.id.tbx_cust_name, "한빛의원");
		((EditText) r.findViewById(R.id.tbx_card_no)).setText("9410123412341234");
		((EditText) r.findViewById(R.id.tbx_exp_date)).setText("2812");
		((EditText) r.findViewById(R.id.tbx_col_amt)).setText("55000");
		((EditText) r.findViewById(R.id.tbx_appl_no)).setText("30012345");
		assertEquals("저장에 실패하였습니다.", StandIn.messageAfter(() -> r.findViewById(R.id.btn_insert).performClick()));
		r.findViewById(R.id.btn_close).performClick();
		kind(r, "8017001", R.id.tbx_col_type);
		((EditText) r.findViewById(R.id.tbx_col_amt)).setText("50000");
		assertEquals("저장에 실패하였습니다.", StandIn.messageAfter(() -> r.findViewById(R.id.btn_insert).performClick()));
		// With the trigger dropped, the same entry saves.
		db.execQuery("DROP TRIGGER FULL");
		save(r);

		// A changed customer number on the server makes the server refuse the row.
		server.update("UPDATE CUST SET CUSTSEQ = 'X3002' WHERE CUSTSEQ = '3002'");
		StandIn.waitFor(() -> r.findViewById(R.id.btn_send) != null && grid(r, R.id.grid_view).getCount() == 1);
		assertEquals(REFUSED, StandIn.messageAfter(() -> r.findViewById(R.id.btn_send).performClick()));
		// The refused row stays listed and still unsent.
		assertEquals(1, grid(r, R.id.grid_view).getCount());
		assertEquals(1, db.countData("COLLECTMASTER", "ISUP = 'N'"));
		db.close();
	}

	/** A card approved while the device cannot store its row: the approval number is shown and the signing closes. */
	@Test
	public void anApprovalTheDeviceCannotStoreIsShownWithItsNumber() throws Exception {
		ItemDetailActivity r = collections();
		View sign = signedCardRow(r);
		MobizDbAdapter db = new MobizDbAdapter(r).open();
		// This trigger fails only updates, so the row saves and the card is approved, but writing
		// the approval onto the row fails.
		db.execQuery("CREATE TRIGGER FULL BEFORE UPDATE ON COLLECTMASTER BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
		// The message must carry the eight-character approval number, so the approval is not lost.
		assertTrue(StandIn.messageAfter(() -> sign.findViewById(R.id.btn_send).performClick())
				.matches("카드 승인은 완료되었으나 결제내역 저장에 실패하였습니다.\n\\[승인번호\\] : \\w{8}"));
		// The signing dialog closes even though the row was not updated.
		StandIn.waitFor(() -> r.getSupportFragmentManager().findFragmentByTag("signPopDlg") == null);
		db.execQuery("DROP TRIGGER FULL");
		db.close();
		// The reader is turned off, so its read loop ends before the @After settle waits for app
		// threads.
		r.findViewById(R.id.rb_reader_n).performClick();
	}

	@Test
	public void plansAreShownAgainstTheirResults() {
		ItemDetailActivity a = open(R.id.sub_visit_search);
		((EditText) a.findViewById(R.id.tbx_date)).setText("2026-12-14");
		comboBox dept = (comboBox) a.findViewById(R.id.cbx_dept), emp = (comboBox) a.findViewById(R.id.cbx_emp);
		// The department and employee combos fill from the logged-in user; the search runs only
		// after that.
		StandIn.waitFor(() -> dept.getSelectedName().equals("영업1팀") && emp.getSelectedName().equals("김영수"));
		a.findViewById(R.id.btn_search).performClick();
		GridView g = grid(a, R.id.grid_view);
		// Three plans of that day; rows 0 and 2 set the planned time and purpose against the
		// result time and purpose.
		StandIn.waitFor(() -> g.getCount() == 3);
		assertEquals("온누리약국 09:00 09:40 판매/수금 판매/수금 김영수", row(g, 0, "CUSTNAME", "TIME", "RTIME", "OBJECT", "RESULTOBJECT", "담당자"));
		assertEquals("새봄약국 서울 종로구 종로 33 14:00 14:30 수금/학술 학술", row(g, 2, "CUSTNAME", "ADDR", "TIME", "RTIME", "OBJECT", "RESULTOBJECT"));
	}

	@Test
	public void noGpsFixRefusesTheResult() {
		ItemDetailActivity r = open(R.id.sub_visit_result);
		search(r, "2026-12-14", "한빛의원");
		// This is the dialog left by the search; the refused click must not bring a new one.
		AlertDialog searching = ShadowAlertDialog.getLatestAlertDialog();
		r.findViewById(R.id.btn_result).performClick();
		assertSame(searching, ShadowAlertDialog.getLatestAlertDialog());
		// One looper idle lets anything the click posted run before the check.
		StandIn.waitFor(() -> true);
		// With no simulated GPS position, no result input fragment is added.
		assertNull(r.getSupportFragmentManager().findFragmentByTag("VisitResultInputFragment2"));
	}

	@Test
	public void aSecondPlanAtTheSameTimeIsRefused() {
		ItemDetailActivity a = open(R.id.sub_visit_plan);
		addPlan(a, "10", "1000452001", () -> pickCust(a, R.id.tbxCust, "온누리약국"));
		// A second plan at the same hour is refused, and only the first stays listed.
		assertEquals("같은 시간에 등록된예정이 있습니다.",
				StandIn.messageAfter(() -> addPlan(a, "10", "1000452002", () -> pickCust(a, R.id.tbxCust, "한빛의원"))));
		assertEquals(1, grid(a, R.id.grid_view).getCount());
	}

	/** Without visit-purpose codes, a plan from the result screen asks for a purpose. */
	@Test
	public void noPurposeCodesAskForAPurpose() {
		MobizDbAdapter db = new MobizDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Only the purpose codes are removed from the local CODE table, before the screen loads
		// them.
		db.deleteData("CODE", "MAJORSEQ = '" + MobizGlobal.PurposeMS + "'");
		db.close();
		ItemDetailActivity r = open(R.id.sub_visit_result);
		r.findViewById(R.id.btn_insert).performClick();
		StandIn.waitFor(() -> r.findViewById(R.id.tbx_visit_time) != null);
		pickCust(r, R.id.tbx_cust_name, "푸른내과");
		((EditText) r.findViewById(R.id.tbx_visit_time)).setText("16:00");
		assertEquals("방문목적을 입력하세요.", StandIn.messageAfter(() -> r.findViewById(R.id.btn_insert).performClick()));
	}

	/** A plan taken into the inputs by modify stays listed until insert saves the edit in its place. */
	@Test
	public void modifiedPlanStaysUntilItIsInsertedAgain() {
		ItemDetailActivity a = open(R.id.sub_visit_plan);
		addPlan(a, "10", "1000452001", () -> pickCust(a, R.id.tbxCust, "온누리약국"));
		GridView plans = grid(a, R.id.grid_view);
		// Selects the only plan, and modify then copies it into the inputs.
		plans.onItemClick(null, null, 0, 0);
		a.findViewById(R.id.btn_modify).performClick();
		EditText date = (EditText) a.findViewById(R.id.tbxSceduleDate);
		String day = date.getText().toString();
		// Moving the date away and back must not drop the plan being edited.
		date.setText("2026-12-31");
		date.setText(day);
		assertEquals(1, plans.getCount());
		select(a, R.id.cbxSceduleHour, "10");
		((EditText) a.findViewById(R.id.tbx_sale_plan)).setText("70000");
		// Insert replaces the plan instead of adding one, which shows as a single row whose sale
		// plan is formatted with a thousands separator.
		a.findViewById(R.id.btn_insert).performClick();
		assertEquals("1 70,000", plans.getCount() + " " + plans.getItem(0).get("SALEPLAN"));
	}

	/** The purpose and new-customer dialogs, re-created by a rotation, still fill the plan: the earlier purpose stays checked. */
	@Test
	public void planDialogsComeBackAfterRotation() {
		// The controller is kept so the activity can be recreated as a rotation would do it.
		ActivityController<ItemDetailActivity> c = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra(ItemDetailActivity.ARG_WORK_ID, R.id.sub_visit_plan)).setup();
		ItemDetailActivity a = c.get();
		a.findViewById(R.id.btn_visit_purpose).performClick();
		// A purpose is checked and entered, the purpose dialog is opened again, and the
		// new-customer dialog is left open across the recreate.
		check(grid(dialog(a, "VisitPurposeDlg"), R.id.grid_view), "MINERSEQ", "1000452002");
		dialog(a, "VisitPurposeDlg").findViewById(R.id.btn_input).performClick();
		a.findViewById(R.id.btn_visit_purpose).performClick();
		a.findViewById(R.id.btn_new_cust).performClick();
		dialog(a, "newCustInputDlg");
		c.recreate();
		ItemDetailActivity b = c.get();
		// The new activity finds both dialogs again by tag, and their buttons still write into its
		// views.
		dialog(b, "VisitPurposeDlg").findViewById(R.id.btn_input).performClick();
		View dlg = dialog(b, "newCustInputDlg");
		((EditText) dlg.findViewById(R.id.tbx_cust_name)).setText("행복약국");
		dlg.findViewById(R.id.btn_input).performClick();
		// Both the customer's name and the purpose chosen before the recreate reach the new
		// screen's plan.
		assertEquals("행복약국 1000452002", ((EditText) b.findViewById(R.id.tbxCust)).getText() + " " + grid(b, R.id.grid_view_pur).getItem(0).get("MINERSEQ"));
	}

	/** The result input, re-created by a rotation, keeps its plan: the result is recorded on that plan. */
	@Test
	public void resultInputComesBackAfterRotation() throws Exception {
		ActivityController<ItemDetailActivity> c = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra(ItemDetailActivity.ARG_WORK_ID, R.id.sub_visit_result)).setup();
		// The result input is opened before the recreate, so it must be rebuilt with the same
		// plan.
		resultInput(c.get(), "2026-12-14", "한빛의원");
		c.recreate();
		ItemDetailActivity r = c.get();
		StandIn.waitFor(() -> r.findViewById(R.id.btn_money) != null);
		// The planned purpose shows as preselected in the third row.
		assertEquals("판매 O", row(grid(r, R.id.grid_view), 2, "MINERNAME", "PRESEL"));
		check(grid(r, R.id.grid_view), "MINERSEQ", "1000452001");
		r.findViewById(R.id.btn_close).performClick();
		assertEquals("방문 결과 등록이 완료되었습니다.", StandIn.messageAfter(() -> confirm()));
		// The result lands on the server's plan with SEQNO 2 of that day.
		assertEquals("1000452001", server.one("SELECT RESULTPUR FROM VISITPLAN WHERE PLANDATE = '2026-12-14' AND SEQNO = 2"));
	}

	/** Searches the day's plans and selects the customer's. */
	private static void search(ItemDetailActivity r, String date, String cust) {
		// The search screen is ready once its result button exists.
		StandIn.waitFor(() -> r.findViewById(R.id.btn_result) != null);
		((EditText) r.findViewById(R.id.tbx_date)).setText(date);
		r.findViewById(R.id.btn_search).performClick();
		GridView plans = grid(r, R.id.grid_view);
		StandIn.waitFor(() -> plans.getCount() > 0);
		check(plans, "CUSTNAME", cust);
	}

	/** From the visit-result search to the result input of the customer's plan, after a GPS fix. */
	private static void resultInput(ItemDetailActivity r, String date, String cust) {
		search(r, date, cust);
		// The position is stamped with the current time and delivered through the location
		// manager's shadow; one looper idle passes it on to listeners.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5551);
		fix.setLongitude(126.9368);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) r.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		StandIn.waitFor(() -> true);
		r.findViewById(R.id.btn_result).performClick();
		// btn_money exists only on the result input.
		StandIn.waitFor(() -> r.findViewById(R.id.btn_money) != null);
	}

	/** The collection list of 한빛의원's visit on 2026-12-14, opened from its result input. */
	private static ItemDetailActivity collections() {
		ItemDetailActivity r = open(R.id.sub_visit_result);
		resultInput(r, "2026-12-14", "한빛의원");
		// A purpose is checked, and the collections button then opens the receipt list.
		check(grid(r, R.id.grid_view), "MINERSEQ", "1000452002");
		r.findViewById(R.id.btn_money).performClick();
		return r;
	}

	/**
	 * The fragment under tag as the framework makes it again after a rotation or a restore (the rest of the
	 * visit's screens are not made again here): a new one of its class, with its arguments.
	 */
	private static Fragment remade(FragmentActivity a, String tag) {
		Fragment shown = a.getSupportFragmentManager().findFragmentByTag(tag);
		// A new instance with the same arguments and no saved state, built the way the framework
		// builds it.
		return Fragment.instantiate(a, shown.getClass().getName(), shown.getArguments());
	}

	/** The entry screen under tag replaced by the one made again, as the user finds it after turning the device. */
	private static void remake(ItemDetailActivity r, String tag) {
		Fragment again = remade(r, tag);
		// The shown entry is popped before its replacement is added to the back stack, so the
		// depth of the back stack stays the same.
		r.getSupportFragmentManager().popBackStackImmediate();
		r.getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, again, tag).addToBackStack(null).commit();
		StandIn.waitFor(() -> true);
	}

	/** Picks the collection kind on the receipt screen and waits for its entry screen (a view of it). */
	private static void kind(ItemDetailActivity r, String kind, int entryView) {
		// The receipt screen is the one with delete but without insert, while entry screens have
		// insert.
		StandIn.waitFor(() -> r.findViewById(R.id.btn_delete) != null && r.findViewById(R.id.btn_insert) == null);
		select(r, R.id.cbx_kind, kind);
		StandIn.waitFor(() -> r.findViewById(entryView) != null);
	}

	/** On the card entry: a row of 55000 for 한빛의원 read by the reader, selected for payment and signed; the signing's view. */
	private static View signedCardRow(ItemDetailActivity r) {
		kind(r, "8017002", R.id.rb_reader_y);
		remake(r, "CollectCardFragment");
		comboBox cardKind = (comboBox) r.findViewById(R.id.cbx_kind);
		StandIn.waitFor(() -> cardKind.getSelectedValue().equals("0"));
		pickCust(r, R.id.tbx_cust_name, "한빛의원");
		// A swiped track is handed to the reader before it is switched on; the read loop then
		// fills in the formatted card number.
		BxlService.swipe("9410123412341234=28121010000000000000");
		r.findViewById(R.id.rb_reader_y).performClick();
		EditText cardNo = (EditText) r.findViewById(R.id.tbx_card_no);
		StandIn.waitFor(() -> cardNo.getText().toString().equals("9410-1234-1234-1234"));
		((EditText) r.findViewById(R.id.tbx_col_amt)).setText("55000");
		save(r);
		// Selects the new row by its card number; payment then opens the signing dialog.
		check(grid(r, R.id.grid_view), "ADMINNO", "9410-1234-1234-1234");
		r.findViewById(R.id.btn_payment).performClick();
		dialog(r, "signPopDlg");
		// The signing dialog is swapped for a rebuilt instance with the same arguments, and the
		// old one must be gone before the new one is shown under the same tag.
		DialogFragment again = (DialogFragment) remade(r, "signPopDlg");
		((DialogFragment) r.getSupportFragmentManager().findFragmentByTag("signPopDlg")).dismiss();
		StandIn.waitFor(() -> r.getSupportFragmentManager().findFragmentByTag("signPopDlg") == null);
		again.show(r.getSupportFragmentManager(), "signPopDlg");
		View sign = dialog(r, "signPopDlg");
		// A three-point stroke gives the signature pad something to save.
		Gesture g = new Gesture();
		g.addStroke(new GestureStroke(new ArrayList<GesturePoint>(Arrays.asList(new GesturePoint(10, 10, 1),
				new GesturePoint(60, 40, 2), new GesturePoint(120, 20, 3)))));
		((GestureOverlayView) sign.findViewById(R.id.gov)).setGesture(g);
		return sign;
	}

	/** Saves the entry; a collection is keyed by the second it is saved in (MobizCommon.getPK), so the next waits for another. */
	private static void save(ItemDetailActivity r) {
		assertEquals("저장되었습니다.", StandIn.messageAfter(() -> r.findViewById(R.id.btn_insert).performClick()));
		// Keys come from the current second, so the next save waits until the second changes,
		// which takes at most about a second.
		String second = MobizCommon.getPK();
		StandIn.waitFor(() -> !MobizCommon.getPK().equals(second));
	}

	private static void confirm() {
		// Presses the positive button of the newest alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static ItemDetailActivity open(int workKind) {
		Intent i = new Intent(Intent.ACTION_MAIN).putExtra(ItemDetailActivity.ARG_WORK_ID, workKind);
		ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class, i).setup().get();
		// One looper idle lets the screen's posted start-up work run.
		StandIn.waitFor(() -> true);
		return a;
	}

	/** A plan at hour:00 with one purpose, its customer chosen by pick. */
	private static void addPlan(ItemDetailActivity a, String hour, String purpose, Runnable pick) {
		// The customer, hour and purpose are all set before insert is pressed.
		pick.run();
		select(a, R.id.cbxSceduleHour, hour);
		a.findViewById(R.id.btn_visit_purpose).performClick();
		View dlg = dialog(a, "VisitPurposeDlg");
		check(grid(dlg, R.id.grid_view), "MINERSEQ", purpose);
		dlg.findViewById(R.id.btn_input).performClick();
		a.findViewById(R.id.btn_insert).performClick();
	}

	/** Picks the customer through the search dialog the field opens. */
	private static void pickCust(FragmentActivity a, int field, String name) {
		a.findViewById(field).performClick();
		View dlg = dialog(a, "CustSeachDialog");
		comboBox emp = (comboBox) dlg.findViewById(R.id.cbx_emp);
		// Waits until the employee combo holds a value before the search runs.
		StandIn.waitFor(() -> !emp.getSelectedValue().equals(""));
		((EditText) dlg.findViewById(R.id.tbx_cust_name)).setText(name);
		dlg.findViewById(R.id.btn_search).performClick();
		GridView found = grid(dlg, R.id.grid_view);
		// Takes the first row found.
		found.onItemClick(null, null, 0, 0);
		dlg.findViewById(R.id.btn_select).performClick();
		StandIn.waitFor(() -> true);
	}

	private static View dialog(FragmentActivity a, String tag) {
		StandIn.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
		// Returns the dialog fragment's root view, where callers find its controls.
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	private static void select(FragmentActivity a, int id, String value) {
		comboBox cbx = (comboBox) a.findViewById(id);
		cbx.setSelectedValue(value);
		// A selection can replace the screen and detach the combo, which also ends the wait.
		StandIn.waitFor(() -> cbx.getSelectedValue().equals(value) || !cbx.isAttachedToWindow());
	}

	/** Checks (or selects) the row whose key holds value. */
	private static void check(GridView g, String key, String value) {
		// Every matching row is clicked, not only the first; if no row matches, the grid is left
		// untouched.
		for (int i = 0; i < g.getCount(); i++)
			if (value.equals(g.getItem(i).get(key))) g.onItemClick(null, null, i, 0);
	}

	private static GridView grid(FragmentActivity a, int id) {
		return (GridView) a.findViewById(id);
	}

	private static GridView grid(View v, int id) {
		return (GridView) v.findViewById(id);
	}

	/** Row i's values under these column titles, or these keys of its data. */
	private static String row(GridView g, int i, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			String key = name;
			// A name that matches a column title is swapped for that column's id; otherwise the
			// name is used directly as the data key, and a missing key appends null.
			for (GridView.column c : g.getColumns()) if (c.columnName.equals(name)) key = c.columnId;
			sb.append(sb.length() > 0 ? " " : "").append(g.getItem(i).get(key));
		}
		return sb.toString();
	}
}
