/*
 * Takes one collection row, given through the constructor and saved in the arguments, and shows
 * its card number, installment and amount. Send draws the gesture into a small bitmap and saves it
 * with KiccSaveBmp. It then asks MobizKicc for approval, writes the approval fields into
 * COLLECTMASTER, dismisses the dialog and passes the row's PK to the parent fragment. A failure at
 * either the bitmap or the approval step leaves the dialog open with the database unchanged.
 */
package net.milavio.android.medipharm.collect;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;

import kr.co.zendero.KiccSaveBmp.KiccSaveBmp;

import net.milavio.android.medipharm.R;
import net.milavio.common.MobizCommon;
import net.milavio.common.MobizDbAdapter;
import net.milavio.common.MobizKicc;

/**
 * Full-screen dialog that captures a signature and saves it as a bitmap for KICC. It then requests
 * card approval, marks the COLLECTMASTER row paid (its track data, needed only for the approval, is
 * cleared), and notifies the parent fragment found by tag.
 */
public class SignPopDialog extends DialogFragment{
	/**
	 * Static, so it is loaded from gestFile only once per process and shared by every dialog.
	 */
	private static GestureLibrary gestLib;
	private static String VIEW_TAG = "SignPopFragment";
	private SharedPreferences mPrefs;
	private final File gestFile = new File(Environment.getExternalStorageDirectory(), "gestureData");

	/**
	 * Keys read: ADMINNO, HALBUNAME and COLAMT for display; CARDFULLDATA, EXPDATE, HALBU and
	 * COLAMT for approval; PK for the update and the callback.
	 */
	HashMap<String, String> target = null;
	private MobizDbAdapter dbadapter = null;
	/**
	 * The tag of the fragment to notify; that fragment must implement SignPopDialogListener.
	 */
	private String m_parentTAG = "";
	
	EditText tbxCardNo = null;
    EditText tbxHalbu = null;
	EditText tbxColAmt = null;
	ImageView imgSign = null;
    GestureOverlayView gov = null;
    Button btnSend = null;
    Button btnClose = null;
    
	  public interface SignPopDialogListener {
	        /**
	         * Receives the PK of the row that was just paid.
	         */
	        void onFinishSignPopDialog(String param);
	    }
	
	public SignPopDialog()
	{
	}

	public SignPopDialog(HashMap<String, String> row,String ParentTag)
	{
		target = row;
		m_parentTAG = ParentTag;
		// Kept in the arguments too, so a dialog the framework makes again (rotation, restore)
		// signs for the same row.
		Bundle args = new Bundle();
		args.putSerializable("target", row);
		args.putString("parentTag", ParentTag);
		setArguments(args);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a dialog re-created by the framework through the no-argument constructor reaches
        // here with a null target.
        if (target == null && getArguments() != null) {
        	target = (HashMap<String, String>) getArguments().getSerializable("target");
        	m_parentTAG = getArguments().getString("parentTag");
        }
        
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
        mPrefs = getActivity().getSharedPreferences("CurrentUser", getActivity().MODE_PRIVATE);
        dbadapter = new MobizDbAdapter(getActivity());
	}
	    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sign_pop, container);	
        
        getDialog().getWindow().setGravity(Gravity.CENTER);
        
        //크기 지정
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // MATCH_PARENT in both directions makes the dialog cover the whole screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
   
        getDialog().getWindow().setAttributes(params);
        
        tbxCardNo = (EditText) rootView.findViewById(R.id.tbx_card_no);
        tbxHalbu = (EditText) rootView.findViewById(R.id.tbx_halbu);
        tbxColAmt = (EditText) rootView.findViewById(R.id.tbx_col_amt);
        
        if(target != null)
        {
        	tbxCardNo.setText(target.get("ADMINNO"));
            tbxHalbu.setText(target.get("HALBUNAME"));
            tbxColAmt.setText(target.get("COLAMT"));        	
        }
                
        if (gestLib == null) {
            gestLib = GestureLibraries.fromFile(gestFile);
            gestLib.load();
        }          
                
        
        gov = (GestureOverlayView) rootView.findViewById(R.id.gov);
        btnSend = (Button) rootView.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a drawn gesture the click is ignored.
				if(gov.getGesture() == null) return;
				
				File targetFolder = new File("/sdcard/kicc/");
				if(!targetFolder.exists()){
					targetFolder.mkdirs();
				}

				// The gesture is drawn at 64x64 with stroke width 8, then stretched into the 96x64
				// area from x=32 to 128, which leaves the left 32 pixels white.
				Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
			    bitmap.eraseColor(Color.WHITE);
			    Canvas can = new Canvas(bitmap);
			    can.drawBitmap(gov.getGesture().toBitmap(64, 64, 8, Color.BLACK), null,  new RectF(32, 0, 128, 64), null);
			    
			    // A nonzero return means the file was not written. The message is shown and the
			    // dialog stays open for a retry.
			    if(KiccSaveBmp.Image2Kiccbmp(bitmap, "/sdcard/kicc/sign.bmp") != 0)
			    {
			    	MobizCommon.showMessage(getActivity(),"사인 저장실패. 다시 시도하세요.");
			    }else
			    {
			    	// A short fade offset makes the animated clear finish quickly; the long offset
			    	// is then restored so the strokes of a new signature stay on screen.
			    	gov.setFadeOffset(100);
                	gov.clear(true);
                	gov.setFadeOffset(10000);
			    	
		    		Log.i(getTag(),mPrefs.getString("TID", ""));
		    		Log.i(getTag(),mPrefs.getString("CellPhone", ""));
		        	// Commas are removed from the amount and dashes from the phone number. A null
		        	// result means no approval, so nothing is saved and the dialog stays open.
		        	HashMap<String, String> result_param = MobizKicc.KICC_Main_Kicc(getActivity(),1, true,target.get("CARDFULLDATA"), target.get("EXPDATE"), mPrefs.getString("TID", ""), mPrefs.getString("EmpHP", "").replace("-", ""), target.get("HALBU"),target.get("COLAMT").replace(",", ""), "","");
		        	if(result_param != null)
		        	{
		        		//성공
		        		try {
		        			dbadapter.open();
		        			
		        			// Marks the row paid and stores the R12, R10, R08, R18, R15 and R16
		        			// results in the approval columns; PK is quoted with sqlEscapeString.
		        			dbadapter.updateData("COLLECTMASTER",
		        					new String[] {"ISPAYMENT", "APPLNO","RESAPPLDATE","RESCARDCROPCODE","RESCARDCROPNAME","CARDDIV","CARDCROPNAME","CARDFULLDATA"},
		        					new String[] {"Y",result_param.get("R12"),result_param.get("R10"),result_param.get("R08"),result_param.get("R18"),result_param.get("R15"),result_param.get("R16"),""}, 
		        					"PK = " + DatabaseUtils.sqlEscapeString(String.valueOf(target.get("PK"))));
		        			dbadapter.close();
		        			
		        		}catch(SQLException se)
		        		{
		        			Log.e(getTag(),se.getMessage());
		        			// On a database error the card is charged but the row is not marked paid:
		        			// the approval number is shown and the dialog closes, so the same signature
		        			// is not sent again; the parent is not notified.
		        			MobizCommon.showMessage(getActivity(), "카드 승인은 완료되었으나 결제내역 저장에 실패하였습니다.\n[승인번호] : " + result_param.get("R12"));
		        			dismiss();
		        			return;
		        		}		        	
		        		
		        		dismiss(); 
		        		
		        		Log.i(getTag(),result_param.get("R12"));
		        		try {
		        			// The parent is found by tag. If it is missing or is not a listener,
		        			// the exception is only logged, and the row stays marked paid.
		        			SignPopDialogListener activity = (SignPopDialogListener) getFragmentManager().findFragmentByTag(m_parentTAG);
		        			activity.onFinishSignPopDialog(target.get("PK"));
		        		}catch(Exception e)
		        		{
		        			Log.e("Exception :",e.getMessage());
		        		}
		        	}
			    }
			} 
			
        });
	             
         btnClose = (Button) rootView.findViewById(R.id.btn_close);
         btnClose.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v)
        	 {
        		 dismiss(); 
        	 }
         });
        
		return rootView;
	}
}
