/*
 * Shows result rows under a given title in a content-sized dialog, in a grid with 결과 and 메세지
 * columns. The title and rows are kept in fields and also in the arguments Bundle, so onCreate can
 * rebuild them when the fields are empty. The close button dismisses the dialog and then triggers
 * the host activity's back handling.
 */
package net.milavio.android.medipharm.popdlg;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.R;
import net.milavio.common.GridView;

public class  ResultFormDialog extends DialogFragment
{
    public final static String VIEW_TAG = "ResultFormDialog";


    public interface NewCustInputDialogListener{
        public void onFinishNewCustInputDialog(String custName);
    }
    public final static String[] inputCols = {"코드","결과","메세지"};

    Button btnClose = null;

    String title = "";
    ArrayList<HashMap<String, String>> listData = null;
    ArrayList<GridView.column> columns = null;
    GridView grid = null;

    public ResultFormDialog(){
    }

    /**
     * The list goes into the Bundle through putSerializable, so the row maps must hold
     * serializable values; HashMap and String meet that.
     */
    public ResultFormDialog(String title, ArrayList<HashMap<String, String>> data){
        this.title = title;
        this.listData = data;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("data", data);
        setArguments(args);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A dialog the system re-creates (rotation) takes its title and rows from its arguments.
        if(listData == null && getArguments() != null){
            title = getArguments().getString("title");
            listData = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("data");
        }

        columns = new ArrayList<GridView.column>();
        // Results are left-aligned and messages right-aligned.
        columns.add(new GridView.column("결과", "결과",90, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        columns.add(new GridView.column("메세지","메세지",200, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        Log.i(getTag(), "onCreate step3");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_result_form,
                container);

        getDialog().setTitle(title);
        getDialog().getWindow().setGravity(Gravity.CENTER);



        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        getDialog().getWindow().setAttributes(p);
        getDialog().setCanceledOnTouchOutside(true);

        btnClose = (Button) rootView.findViewById(R.id.btn_close);

        btnClose.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses first, then calls the activity's onBackPressed, so closing also
                // performs the host's back action.
                ResultFormDialog.this.dismiss();

                getActivity().onBackPressed();
            }
        });

        grid = (GridView)rootView.findViewById(R.id.grid_view);
        grid.setColumns(columns);
        grid.addStyle(new GridView.RowColor("#11ff0000","코드","200",true) );

        // Null data, with none passed and none in the arguments, leaves the grid without rows.
        if(listData != null)
        {
            grid.setData(listData);
        }

        return rootView;
    }
}
