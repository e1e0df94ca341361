package net.milavio.android.medipharm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;

public class MainMenuFragment extends Fragment implements View.OnClickListener {
    /*************************************************************************************
     * VARIABLE DEFINITION
     *************************************************************************************/
	public SharedPreferences mPrefs;
	Button btnScedule = null;
	Button btnCustomer = null;
    
    MobizDbAdapter DBadapters = null;
    
    /**
     * The fragment's current callback object, which is notified of sub menu
     * requests.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of sub menu
     * requests.
     */
    public interface Callbacks {
        /**************************************************************************
         * Callback for showing a sub menu for the given view.
         * @param View view
         * @param int id
         **************************************************************************/
       
        void popupSubMenu(View view, int id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
		public void popupSubMenu(View view, int id) {
            // dummy
        	
		}
    };

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreateView for the login label; a missing DeptName or EmpName gives an empty
		// string, so with neither set the label shows "()".
		mPrefs = getActivity().getSharedPreferences("CurrentUser", Activity.MODE_PRIVATE);
	}

	/**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment.
     */
    public MainMenuFragment() {
    	
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time rather than later, when a menu request would need the host.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Not attached to the container here; the fragment manager adds the returned view.
    	View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
    	
    	Button btn = (Button)rootView.findViewById(R.id.btn_menu_scedule);
    	btn.setOnClickListener(this);
    	btn = (Button)rootView.findViewById(R.id.btn_menu_customer);
    	btn.setOnClickListener(this);
    	btn = (Button)rootView.findViewById(R.id.btn_menu_order);
    	btn.setOnClickListener(this);
    	btn = (Button)rootView.findViewById(R.id.btn_menu_bill);
    	btn.setOnClickListener(this);
    	btn = (Button)rootView.findViewById(R.id.btn_menu_business);
    	btn.setOnClickListener(this);
    	btn = (Button)rootView.findViewById(R.id.btn_menu_money);
    	btn.setOnClickListener(this);
    	btn = (Button)rootView.findViewById(R.id.btn_menu_point);
    	btn.setOnClickListener(this);
    	btn = (Button)rootView.findViewById(R.id.btn_menu_http);
    	btn.setOnClickListener(this);
    	
    	TextView tv = (TextView)rootView.findViewById(R.id.login_info);
    	tv.setText(mPrefs.getString("DeptName", "") + "(" + mPrefs.getString("EmpName", "") + ")");
    	tv.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View view) {
				// Passes the label's own view id, not a menu resource id as onClick does.
				mCallbacks.popupSubMenu(view, view.getId());
				
				// Returning false leaves the long click unconsumed.
				return false;
			}
    		
    	});
    	
        return rootView;
    }
    
	@Override
	public void onClick(View view) {
		// The local-data check runs before any menu opens; the http button skips it so that common
		// data can still be synced while the EMP table is empty. Each button opens its sub menu.
		if (isUseableLocalData() || view.getId() == R.id.btn_menu_http) {
	    	switch(view.getId()) {
	    		case R.id.btn_menu_scedule:
	    			mCallbacks.popupSubMenu(view, R.menu.schedule);
	    			break;
	    		case R.id.btn_menu_customer:
	    			mCallbacks.popupSubMenu(view, R.menu.cust);
	    			break;
	    		case R.id.btn_menu_order:
	    			mCallbacks.popupSubMenu(view, R.menu.order);
	    			break;
	    		case R.id.btn_menu_bill:
	    			mCallbacks.popupSubMenu(view, R.menu.ledger);
	    			break;
	    		case R.id.btn_menu_business:
	    			mCallbacks.popupSubMenu(view, R.menu.business);
	    			break;
	    		case R.id.btn_menu_point:
	    			mCallbacks.popupSubMenu(view, R.menu.point);
	    			break;
	    		case R.id.btn_menu_money:
	    			mCallbacks.popupSubMenu(view, R.menu.money);
	    			break;
	    		case R.id.btn_menu_http:
	    			mCallbacks.popupSubMenu(view, R.menu.data);
	    			break;
	    	}
		}else {
			MobizCommon.showMessage(getActivity(), "기초정보가 존재하지 않습니다.\n공통정보를 동기화하여 주십시오.");
		}
	}
	
	/**
	 * True only when the EMP table holds at least one row; any exception while opening or counting
	 * yields false. A new adapter is created on every call.
	 */
	private boolean isUseableLocalData() {
		boolean result = false;
		try {
			DBadapters = new MobizDbAdapter(getActivity());
			DBadapters.open();
			int dataCount = DBadapters.countData("EMP");
			DBadapters.close();
			if (dataCount > 0) result = true;
		}catch (Exception e) {
			DBadapters.close();
			Log.d("GSSHIN", e.getMessage());
		}
		
		return result;
	}
}
