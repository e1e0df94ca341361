/*
 * Asks for a new customer's name in a content-sized, centered dialog. When the input button is
 * pressed, it passes the typed text to the fragment registered under the parent tag and closes.
 * The tag is kept both in a field and in the arguments Bundle for onCreate.
 */
package net.milavio.android.medipharm.popdlg;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import net.milavio.android.medipharm.R;

public class  NewCustInputDialog extends DialogFragment
{
    /**
     * Must be implemented by the fragment registered under parentTAG; it receives the typed text
     * as is, which may be empty.
     */
    public interface NewCustInputDialogListener{
        public void onFinishNewCustInputDialog(String custName);
    }

    EditText custName = null;
    Button btnInput = null;

    String parentTAG = "";

    public NewCustInputDialog(){
    }

    public NewCustInputDialog(String parentTag){
        parentTAG = parentTag;
        Bundle args = new Bundle();
        args.putString("parentTag", parentTag);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A dialog the system re-creates (rotation) finds its parent's tag in its arguments.
        if(parentTAG.equals("") && getArguments() != null) parentTAG = getArguments().getString("parentTag");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_new_cust_input,
                container);

        getDialog().setTitle(R.string.title_new_cust);
        getDialog().getWindow().setGravity(Gravity.CENTER);



        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        // Sizes the window to its content, keeps the keyboard visible and lets a touch outside
        // cancel without calling the listener.
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        getDialog().getWindow().setAttributes(p);
        getDialog().setCanceledOnTouchOutside(true);

        custName = (EditText)rootView.findViewById(R.id.tbx_cust_name);
        btnInput = (Button) rootView.findViewById(R.id.btn_input);

        btnInput.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The lookup and cast assume the parent exists and implements
                // NewCustInputDialogListener; otherwise the click throws before dismiss runs.
                NewCustInputDialogListener listener = (NewCustInputDialogListener)getFragmentManager().findFragmentByTag(parentTAG);

                listener.onFinishNewCustInputDialog(custName.getText().toString());

                dismiss();
            }
        });

        return rootView;
    }
}
