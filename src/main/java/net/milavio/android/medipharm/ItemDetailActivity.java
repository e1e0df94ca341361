/*
 * Hosts one work screen, chosen by an int intent extra holding a menu id. On first creation
 * onCreate adds the matching fragment to a container, except for one id that starts a card payment
 * cancel in an external app instead. Afterwards the activity relays events to its fragments by
 * tag. Back presses go through the fragment found under WORK_VIEW_TAG, activity results for
 * request codes 1 and 2 go to fragments found by fixed tags, and HTTP completion callbacks go to
 * the fragment whose tag equals the method name. Fragments must therefore be added under the tags
 * these lookups use.
 */
package net.milavio.android.medipharm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import net.milavio.android.medipharm.business.BusinessCreditSaleStatus;
import net.milavio.android.medipharm.business.BusinessLastItemCustStatus;
import net.milavio.android.medipharm.business.BusinessLastItemInput;
import net.milavio.android.medipharm.business.BusinessLastSaleCollect;
import net.milavio.android.medipharm.business.BusinessPerioSalesStatus;
import net.milavio.android.medipharm.business.BusinessSaleCollectReturn;
import net.milavio.android.medipharm.business.BusinessStatus;
import net.milavio.android.medipharm.collect.CollectBank;
import net.milavio.android.medipharm.collect.CollectCardData;
import net.milavio.android.medipharm.collect.CollectCardSearch;
import net.milavio.android.medipharm.collect.CollectContantList;
import net.milavio.android.medipharm.collect.CollectNewCardFragment;
import net.milavio.android.medipharm.collect.CollectTotalList;
import net.milavio.android.medipharm.collect.CollectUnrReturnBillList;
import net.milavio.android.medipharm.collect.CustCollectStatusMst;
import net.milavio.android.medipharm.cust.CustListSearch;
import net.milavio.android.medipharm.ledger.LedgerCustBalanceStatus;
import net.milavio.android.medipharm.ledger.LedgerNowStockSearch;
import net.milavio.android.medipharm.ledger.LedgerTradeListSearch;
import net.milavio.android.medipharm.order.DayBusinessSearch;
import net.milavio.android.medipharm.order.OrderReceiptFragment;
import net.milavio.android.medipharm.order.OrderReturnFragment;
import net.milavio.android.medipharm.order.OrderStatusSearch;
import net.milavio.android.medipharm.order.ReApproveOrderMtl;
import net.milavio.android.medipharm.point.PointChargeStatus;
import net.milavio.android.medipharm.point.PointCustStatus;
import net.milavio.android.medipharm.point.PointIncentiveStatus;
import net.milavio.android.medipharm.schedule.VisitPlanFragment;
import net.milavio.android.medipharm.schedule.VisitPlanResult;
import net.milavio.android.medipharm.schedule.VisitResultFragment;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizHttpRequest;

/**
 * An activity representing a single Item detail screen. The work to show is
 * chosen by the {@link #ARG_WORK_ID} intent extra.
 */
public class ItemDetailActivity extends FragmentActivity implements MobizHttpRequest.MobizHttpRequestLisener{
	/**
	 * Tag that onBackPressed uses to find the fragment to consult. This class only reads it; it
	 * never assigns it.
	 */
	public String WORK_VIEW_TAG = "";
	
	Bundle savestate;
    /**
     * Preferences file CurrentUser, from which dataCancel reads the KsnetTID and KsnetPID entries.
     */
    private SharedPreferences mPrefs;
	/**
	 * Intent extra key holding the menu id of the work to show.
	 */
	public static final String ARG_WORK_ID = "WorkKind";

	/**
	 * Returns the {@link android.app.ActionBar} for this activity.
	 */
	@Override
	public ActionBar getActionBar() {
		return super.getActionBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain item_detail_container, which every fragment case below fills.
		setContentView(R.layout.activity_item_detail);
		savestate = savedInstanceState;

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mPrefs = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Only item_id is copied from the launching intent. The bundle is attached only to the
			// order receipt, order return and visit plan fragments, and the two order cases first
			// add blank customer fields to it.
			Bundle arguments = new Bundle();

			arguments.putString("item_id",
					getIntent().getStringExtra("item_id"));

			
			// fragment stays null for the card cancel id and for any id with no case. That
			// includes the default 0 used when the extra is missing, since resource ids are never
			// 0, and it leaves the container empty.
			Fragment fragment = null;
			switch( getIntent().getIntExtra(ARG_WORK_ID, 0) )
			{
			case  R.id.sub_businness_status:
				fragment = new BusinessStatus();
	        	// The tag chosen in each case matters: onActivityResult, onBackPressed and
	        	// onFinishMobizHttpRequest all find fragments only by tag.
	        	getSupportFragmentManager().beginTransaction()
	        		.add(R.id.item_detail_container, fragment, BusinessStatus.VIEW_TAG )
					.commit();
	        	break;
	        case R.id.sub_sale_collect_return_status:
	        	fragment = new BusinessSaleCollectReturn();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, BusinessSaleCollectReturn.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_credit_sale_status:
	        	fragment = new BusinessCreditSaleStatus();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, BusinessCreditSaleStatus.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_item_last_input_status:
	        	fragment = new BusinessLastItemInput();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, BusinessLastItemInput.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_last_sale_collect_status:
	        	fragment = new BusinessLastSaleCollect();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, BusinessLastSaleCollect.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_day_sale_status:
	        	fragment = new BusinessPerioSalesStatus();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, BusinessPerioSalesStatus.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_item_last_cust_status:
	        	fragment = new BusinessLastItemCustStatus();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, BusinessLastItemCustStatus.VIEW_TAG )
	    			.commit();
	        	break;
	        
	        case R.id.sub_cust_search:
	        	fragment = new CustListSearch();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, CustListSearch.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_trade_list_search:
	        	fragment = new LedgerTradeListSearch();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, LedgerTradeListSearch.VIEW_TAG )
	    			.commit();
	        	break;
	        	
	        case R.id.sub_cust_balance_status:
	        	fragment = new LedgerCustBalanceStatus();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, LedgerCustBalanceStatus.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_now_stock_search:
	        	fragment = new LedgerNowStockSearch();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, LedgerNowStockSearch.VIEW_TAG )
	    			.commit();
	        	break;
	        	
	        case R.id.sub_new_collect:
            	// Uses replace rather than add, under the literal tag CollectNewCardFragment,
            	// which onActivityResult needs in order to route request code 1 to this fragment.
            	fragment = new CollectNewCardFragment();
            	getSupportFragmentManager().beginTransaction()
	            	.replace(R.id.item_detail_container, fragment, "CollectNewCardFragment" )
	            	.commit();
            	break;
            case R.id.sub_new_card_cancel:
            	// No fragment is shown for this id; the screen stays empty while the external app
            	// handles the cancel.
            	dataCancel();
            	break;
	        case R.id.sub_collect_card:
	        	// Added under CollectCardSearch.VIEW_TAG, the tag onActivityResult looks up for
	        	// request code 2.
	        	fragment = new CollectCardSearch();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, CollectCardSearch.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_collect_contant:
	        	fragment = new CollectContantList();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, CollectContantList.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_collect_bank:
	        	fragment = new CollectBank();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, CollectBank.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_collect_total:
	        	fragment = new CollectTotalList();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, CollectTotalList.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_collect_unreturn_bill:
	        	fragment = new CollectUnrReturnBillList();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, CollectUnrReturnBillList.VIEW_TAG )
	    			.commit();
	        	break;
	        case R.id.sub_cust_collect_status:
	        	fragment = new CustCollectStatusMst();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, CustCollectStatusMst.VIEW_TAG )
	    			.commit();
	        	break;
	        // CollectCardData is no ItemDetailListner: its WORK_VIEW_TAG (the full class name) must
	        // find no fragment, so Back behaves normally.
	        case R.id.sub_card_data:
	        	fragment = new CollectCardData();
	        	getSupportFragmentManager().beginTransaction()
	    			.add(R.id.item_detail_container, fragment, "CollectCardData" )
	    			.commit();
	        	break;

	        case R.id.sub_non_visit_order:
	        	// The order receipt screen opened from here gets empty customer code, customer
	        	// name, pk and visit date, so it starts without any customer selected.
	        	arguments.putString("cust_code", "");
	        	arguments.putString("cust_name", "");
	        	arguments.putString("pk", "");
	        	arguments.putString("visit_date", "");
				fragment = new OrderReceiptFragment();
				fragment.setArguments(arguments);
	        	getSupportFragmentManager().beginTransaction()
	        	.add(R.id.item_detail_container, fragment, "OrderReceiptFragment" ).commit();
	        	break;
	        case R.id.sub_return_order:
				Log.d("GSSHIN", "CHECK 0");
	        	arguments.putString("cust_code", "");
	        	arguments.putString("cust_name", "");
	        	arguments.putString("pk", "");
	        	arguments.putString("visit_date", "");
				Log.d("GSSHIN", "CHECK 1");
				fragment = new OrderReturnFragment();
				fragment.setArguments(arguments);
				Log.d("GSSHIN", "CHECK 2");
	        	getSupportFragmentManager().beginTransaction()
	        	.add(R.id.item_detail_container, fragment, "OrderReturnFragment" ).commit();
	        	break;
	        case R.id.sub_day_business_search:
				Log.d("GSSHIN", "DAY CHECK 0");
				fragment = new DayBusinessSearch();
				Log.d("GSSHIN", "DAY CHECK 1");
				getSupportFragmentManager().beginTransaction()
						.add(R.id.item_detail_container, fragment, DayBusinessSearch.VIEW_TAG)
						.commit();
				Log.d("GSSHIN", "DAY CHECK 2");
				break;
			case R.id.sub_order_status_search:
				Log.d("GSSHIN", "ORD STATUS CHECK 0");
				fragment = new OrderStatusSearch();
				Log.d("GSSHIN", "ORD STATUS CHECK 1");
				getSupportFragmentManager().beginTransaction()
						.add(R.id.item_detail_container, fragment, OrderStatusSearch.VIEW_TAG)
						.commit();
				Log.d("GSSHIN", "ORD STATUS CHECK 2");
				break;
			case R.id.sub_reapprove_order:
				fragment = new ReApproveOrderMtl();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.item_detail_container, fragment, ReApproveOrderMtl.VIEW_TAG)
						.commit();
				break;

			// The point screens are tagged with literal class names rather than VIEW_TAG
			// constants.
			case R.id.sub_point_incentive_status:
				fragment = new PointIncentiveStatus();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.item_detail_container, fragment, "PointIncentiveStatus")
						.commit();
				break;

			case R.id.sub_point_charge_point_status:
				fragment = new PointChargeStatus();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.item_detail_container, fragment, "PointChargeStatus")
						.commit();
				break;

			case R.id.sub_point_cust_point_status:
				fragment = new PointCustStatus();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.item_detail_container, fragment, "PointCustStatus")
						.commit();
				break;

				//방문계획 추가 //계획설정
				case R.id.sub_visit_plan:
					fragment = new VisitPlanFragment();
					// Of the visit screens, only the plan screen receives the bundle, which here
					// carries just item_id.
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction()
							.add(R.id.item_detail_container, fragment, "VisitPlanFragment")
							.commit();
					break;

				//방문계획 추가 //결과등록
				case R.id.sub_visit_result:
					fragment = new VisitResultFragment();
					getSupportFragmentManager().beginTransaction()
							.add(R.id.item_detail_container, fragment, "VisitResultFragment")
							.commit();
					break;
				//방문계획 조회
				case R.id.sub_visit_search:
					fragment = new VisitPlanResult();
					getSupportFragmentManager().beginTransaction()
							.add(R.id.item_detail_container, fragment, VisitPlanResult.VIEW_TAG )
							.commit();
					break;

	        }	
			
		}
	}
	
	// 카드 결제 취소 요청
	private void dataCancel() {

		try {

			// A null intent means the package is not installed. In that case an install prompt is
			// shown instead of the cancel request.
			Intent intent = getPackageManager().getLaunchIntentForPackage( "com.bluecheck.ksnet" );

			if ( intent == null) {
				String title = getResources().getString(R.string.app_name);
				String message = "블루체크 앱이 설치되어있지 않습니다.\n블루체크 앱을 설치하여 주십시오.";
				String yes = "확인";

				new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener(){

					// 확인 버튼 클릭시 설정
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						// Sends the user to the store listing for the missing package through a
						// market: URI.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bluecheck.ksnet")));
					}
				}).show();

			} else {

				// TID 정보 불러옴
				if (mPrefs.getString("KsnetTID","").equals("")) {
					// An empty or missing KsnetTID stops the flow with a message; the PID check
					// runs only after the TID passes.
					MobizCommon.showMessage(this, "KSNET TID가 존재하지 않습니다.");
				} else {

					// PID 정보 불러옴
					if (mPrefs.getString("KsnetPID","").equals("")) {
						MobizCommon.showMessage(this, "KSNET PID가 존재하지 않습니다.");
					} else {

						// Names the target activity explicitly by package and class, so the custom
						// action string does not choose the receiver.
						ComponentName compName =
								new ComponentName(
										"com.bluecheck.ksnet",
										"com.bluecheck.ksnet.SharedActivity");



						// 블루체크 실행
						Intent bizLinkIntent = new Intent("BLUE_CHECK_APP");

						// Only the transaction type, the stored TID, zero tax and tip, and the
						// stored PID in TR_REQ_PHONE carry values; the amount, card and approval
						// fields are sent empty.
						bizLinkIntent.putExtra("TR_TYPE", "credit_cancel");
						bizLinkIntent.putExtra("TID", mPrefs.getString("KsnetTID",""));
						bizLinkIntent.putExtra("TOTAL_AMOUNT", "");
						bizLinkIntent.putExtra("TAX", "0");
						bizLinkIntent.putExtra("TIP", "0");
						bizLinkIntent.putExtra("CARD_NUM", "");
						bizLinkIntent.putExtra("CARD_NAME", "");
						bizLinkIntent.putExtra("APPROVAL_NUM", "");
						bizLinkIntent.putExtra("APPROVAL_DATE", "");
						bizLinkIntent.putExtra("TR_REQ_PHONE", mPrefs.getString("KsnetPID",""));
						bizLinkIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						bizLinkIntent.setComponent(compName);

						// 1004 is the request code that onActivityResult matches to show the
						// cancel outcome.
						startActivityForResult(bizLinkIntent, 1004);

					}

				}

			}

		} catch( Exception e ) {

		}

	}
	
	/**
	 * Handles only the Up button, which navigates to ItemListActivity. Every other item goes to
	 * the framework, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRtn = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this, ItemListActivity.class));
			bRtn = true;
			break;
		default:
			bRtn = super.onOptionsItemSelected(item);
			break;
		}

		return bRtn;
	}
	
	@Override
	public void onBackPressed() {
		Log.i("onBackPressed WORK_VIEW_TAG : ", WORK_VIEW_TAG );
		
		// The cast assumes that whatever fragment is found under WORK_VIEW_TAG implements
		// ItemDetailListner.
		ItemDetailListner listner = (ItemDetailListner)getSupportFragmentManager().findFragmentByTag(WORK_VIEW_TAG);

		Log.i("onBackPressed step", "1");
		if (listner != null )
		{
			Log.i("onBackPressed step", "1.1");
			// The fragment decides: true lets the default Back action run, and false consumes the
			// press so the activity stays as it is.
			if (listner.onFragmentBackPress() ) 
			{
				Log.i("onBackPressed step", "1.2");
				super.onBackPressed();
			}
		}
		else
		{
			// With no fragment under the tag, Back takes the default path.
			Log.i("onBackPressed step", "2");
			super.onBackPressed();
		}
		
		Log.i("onBackPressed WORK_VIEW_TAG : ", WORK_VIEW_TAG );
	}
	
	/**
	 * Implemented by fragments that want a say in Back presses; returning true from
	 * onFragmentBackPress allows the default Back action.
	 */
	public interface ItemDetailListner
	{
		public boolean onFragmentBackPress();
	}
	
	/**
	 * 인텐트 결과 처리 루틴
	 **/
	@Override
    protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		Log.e("GSSHIN", "ItemDetailActivity onActivityResult ===========================");

        // Without result data nothing is forwarded, not even for request codes 1 and 2.
        if (data == null) {

            Log.e("GSSHIN", "데이터가 빈 값이네...");

        } else {

        	Log.e("GSSHIN", "데이터가 있다...");
        	
			// When a support fragment starts an activity for a result, the library packs a
			// fragment index into the upper 16 bits of the request code, and masking recovers the
			// fragment's own code. This override does not call super, so the library's own
			// dispatch to fragments is skipped and the forwarding below is the only route.
			int request = requestCode&0xFFFF;

			Log.e("GSSHIN", "################################## MAIN ACTIVITY RESULT ##################################");
			Log.e("GSSHIN", "[request] : " + request);
			Log.e("GSSHIN", "[requestCode] : " + requestCode);
			Log.e("GSSHIN", "[resultCode] : " + resultCode);
			Log.e("GSSHIN", "################################## MAIN ACTIVITY RESULT ##################################");

            
			// request == 1 : CollectNewCardFragment 로 전달 =======================
			if (request == 1 && resultCode == RESULT_OK) {
				// Found by the literal tag used in onCreate, and called only for RESULT_OK.
				Fragment fragment = getSupportFragmentManager()
						.findFragmentByTag("CollectNewCardFragment");
				fragment.onActivityResult(request, resultCode, data);
			}

			// request == 2 : CollectCardSearch 로 전달 =======================
			if (request == 2 && resultCode == RESULT_OK) {
				// Found by the same VIEW_TAG that onCreate used to add the card search screen.
				Fragment fragment = getSupportFragmentManager()
						.findFragmentByTag(CollectCardSearch.VIEW_TAG);
				fragment.onActivityResult(request, resultCode, data);
			}

			// 결제취소 결과
			if( (request == 1004) && (resultCode == RESULT_OK) && (data != null) ) {

						// 응답 메시지가 성공인 경우..
						if("0".equals( data.getStringExtra("RESULT_CODE") ) ) {
							
							// Built only when the external app reports RESULT_CODE "0"; any other
							// code, or a result that is not OK, shows nothing.
							StringBuffer sbCancelMsg = new StringBuffer();
							sbCancelMsg.append("결제취소가 정상적으로 완료되었습니다." + "\n\n");
							sbCancelMsg.append("[카드번호] : " + data.getStringExtra("CARD_NUM") + "\n");
							sbCancelMsg.append("[카드사명] : " + data.getStringExtra("CARD_NAME") + "\n");
							
							String title = getResources().getString(R.string.app_name);
							String message = sbCancelMsg.toString();
							String yes = "확인";

							new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener(){

								// 확인 버튼 클릭시 설정
								@Override
								public void onClick(DialogInterface dialog, int whichButton){
									// Confirming the dialog runs the same Back logic as the
									// hardware key, so the fragment under WORK_VIEW_TAG can still
									// intercept it.
									ItemDetailActivity.this.onBackPressed();
								}
							} ).show();
							
						}
	        }
			
	        
        }
        
    }

	@Override
	public void onFinishMobizHttpRequest(boolean isSuccess, MobizHttpRequest.resultclass result,
			String methodname) {
		Log.i( "onFinishMobizHttpRequest", methodname);

		// Routes each finished HTTP call to the fragment whose tag equals methodname. A fragment
		// that issues a request must be registered under that same name and implement
		// MobizHttpRequestLisener, because nothing else here handles the result.
		MobizHttpRequest.MobizHttpRequestLisener act = (MobizHttpRequest.MobizHttpRequestLisener)getSupportFragmentManager().findFragmentByTag(methodname);
		act.onFinishMobizHttpRequest(isSuccess, result, methodname);
	}
	
}
