/*
 * Supplies row views for a ListView from a list of string maps, with one map per row and one text
 * cell per GridView.column. getView either builds a row from scratch or refills a recycled row,
 * finding its cells by small integer tags. The recycled path is used only when a recycled view is
 * given and no layout change is pending. Per-row check flags live in an array sized to the row
 * count. The selected position and the RowColor rules decide each row's background. The count and
 * the flag array are set only by the constructors and setData, so a changed row list has to come
 * through one of them.
 */
package net.milavio.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.R;

public class GridAdapter extends BaseAdapter{
    /**
     * Row height in dp, turned into pixels with GridView.getDP for every cell; e.g. 30 at density
     * 2.0 gives 60 px.
     */
    int columnHeight = 30;
    
    /**
     * Taken from the table in the constructors and in setData.
     */
    public int listCount =0;
	Context mContext;
	ArrayList<HashMap<String, String>> datatable = null;
	ArrayList<GridView.column> columns = null;
	LayoutInflater inflater;
	String mWorkKind;
	Resources res;
	Activity act;
	/**
	 * -1 means no row is selected; a non-negative value is a row index recorded by
	 * setSelectedItem.
	 */
	int selectedPosition = -1;
	/**
	 * When false, getView never touches a row's background, so neither the selection color nor
	 * style colors show.
	 */
	boolean selectAble = true;
	/**
	 * Adds a leading checkbox to each built row, and lets getChecked(int) report the flags.
	 */
	boolean checkable = false;
    /**
     * One flag per row position, sized at construction and in setData. It is empty when the table
     * is null or empty.
     */
    boolean[] isCheckedConfrim = null;
	/**
	 * Background rules tried in list order; the first whose test passes colors the row.
	 */
	ArrayList<GridView.RowColor> Styles = new ArrayList<GridView.RowColor>();
	
	/**
	 * Set by notifyDataSetChanged; while true, getView ignores recycled views and builds new ones,
	 * so changed column widths or a toggled checkbox take effect.
	 */
	boolean layoutChange = false;
		
	/**
	 * Keeps references to the given lists; a null table gives a count of 0 and an empty flag
	 * array.
	 */
	public GridAdapter(Context tContext, ArrayList<GridView.column> col, ArrayList<HashMap<String, String>> dtable){
	    mContext = tContext;	    
        datatable = dtable;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = tContext.getResources();  
        
        if(datatable != null){
        	listCount = datatable.size();
        }
        columns = col;
        
        isCheckedConfrim = new boolean[listCount];
        
	}
	
    /**
     * Same as the three-argument constructor, but with a row height in dp instead of 30.
     */
    public GridAdapter(Context tContext, ArrayList<GridView.column> col, ArrayList<HashMap<String, String>> dtable, int height){
        mContext = tContext;        
        datatable = dtable;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = tContext.getResources();  
        
        if(datatable != null){
        	listCount = datatable.size();
        }
        columns = col;
        
        isCheckedConfrim = new boolean[listCount];
        
        columnHeight = height;
        
    }
	
	/**
	 * Replaces the rows and resets every check flag to false; a null table is taken as empty. The
	 * selected position is left as it was.
	 */
	public void setData(ArrayList<HashMap<String, String>> dtable){
		datatable = dtable;	
		listCount = dtable != null ? dtable.size() : 0;
		isCheckedConfrim = new boolean[listCount];
	}

	/**
	 * Keeps the caller's list by reference, so rules the caller adds later show on the next draw;
	 * null keeps the current rules.
	 */
	public void setStyle(ArrayList<GridView.RowColor> style){
		if(style != null) Styles = style;
	}
	
	/**
	 * Appends to the end of the current rule list, so it is tried last.
	 */
	public void addStyle(GridView.RowColor set){
		Styles.add(Styles.size(), set);
	}
	
	/**
	 * Reports false whenever checking is off, even for a flag toggled earlier; position must lie
	 * within the flag array.
	 */
	public boolean getChecked(int position){
		return  checkable ?  isCheckedConfrim[position] : false;	
	}
	
	public void setCheckAble(boolean set){
		checkable = set;
	}	
	
	public void setSelectAble(boolean set){
		selectAble = set;
	}
		
	/**
	 * Toggles rather than sets, so calling it twice for one row restores the flag.
	 */
	public void setChecked(int position) {
		isCheckedConfrim[position] = !isCheckedConfrim[position]; 
	}
	
	/**
	 * Returns the row maps whose flags are set, in row order, whether or not checking is on; e.g.
	 * flags {false,true,true} give rows 1 and 2.
	 */
	public ArrayList<HashMap<String, String>> getChecked() {
        int tempSize = isCheckedConfrim.length;
        ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String,String>>();
        int i=0;
        for(i=0;i<tempSize;i++){
        	if(isCheckedConfrim[i]) mArrayList.add(datatable.get(i));	
        }
        return mArrayList;        
    }
	
	@Override
	public int getCount() {
		return listCount;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return datatable.get(position);
	}
	/**
	 * Needs a selection first: with selectedPosition still at its starting -1, the list lookup
	 * throws.
	 */
	public HashMap<String, String> getSelectedItem() {
		 return datatable.get(selectedPosition);
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only records the index; the row background changes the next time rows are drawn.
	 */
	public void setSelectedItem(int position) {
		selectedPosition = position;
	}

	/**
	 * Builds or refills the row at position, then paints its background from the selection and the
	 * style rules.
	 */
	@Override
	public View getView(int position,  View convertView,  ViewGroup parent){
		LinearLayout frame;
		LinearLayout row;
		WindowManager.LayoutParams rowStyle;
		LinearLayout columnsPane;
		TextView col;
		WindowManager.LayoutParams colStyle;

		int i=0;
		
		// A pending layout change forces a fresh row even when a recycled one is offered.
		if(convertView == null || layoutChange == true){		
			frame = new LinearLayout(parent.getContext());
			row = new LinearLayout(parent.getContext());
			row.setTag("row");
			rowStyle = new WindowManager.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  GridView.getDP(columnHeight));
			row.setLayoutParams(rowStyle);
			
			columnsPane = new LinearLayout(mContext);
			columnsPane.setOrientation(LinearLayout.HORIZONTAL);
			
			frame.addView(columnsPane);			
			// child views are tagged in order: checkbox first (if any), then one tag per column
			int checkTag = 0;
			
            if(checkable){
                CheckBox cbk = new CheckBox(parent.getContext());                    
                // The checkbox is 30dp square; the first column is narrowed by the same amount
                // below, so the row cells stay under the header columns.
                WindowManager.LayoutParams cbkStyle = new WindowManager.LayoutParams(GridView.getDP(30), GridView.getDP(30),0,0,0);                                                
                ViewGroup.MarginLayoutParams  cbkStyleMa = new ViewGroup.MarginLayoutParams(cbkStyle);  
                cbkStyleMa.setMargins(0,0,0,0);
                cbk.setLayoutParams(cbkStyle);
            	// Not clickable or focusable, so a tap reaches the ListView row and onItemClick
            	// toggles the flag instead.
            	cbk.setClickable(false);
	            cbk.setFocusable(false);
	            cbk.setChecked(isCheckedConfrim[position]);
                cbk.setTag(checkTag++);
                columnsPane.addView(cbk);
            }
			for( i=0; i<columns.size() ; i++){
		        if(i == 0 && checkable){
		            // Example: a first column of 100dp at density 1.5 gives 150 - 45 = 105 px for
		            // its text.
		            colStyle = new WindowManager.LayoutParams(GridView.getDP(columns.get(i).Width)-GridView.getDP(30),  GridView.getDP(columnHeight), 0,0,0);  
		        }else{
		            colStyle = new WindowManager.LayoutParams(GridView.getDP(columns.get(i).Width),  GridView.getDP(columnHeight), 0,0,0);  
		        }
                
                col = new TextView(parent.getContext());
                col.setLayoutParams(colStyle);
                col.setTextColor(columns.get(i).color);
                
                col.setPadding(GridView.getDP(3), 0, GridView.getDP(3), 0);
                col.setGravity(columns.get(i).gravity);                
                col.setFocusable(false);
                col.setSingleLine(true);
                
                // Tags run 0, 1, 2 and so on in child order, so with a checkbox the cells take 1
                // to n; the refill branch counts the same way.
                col.setTag(checkTag++);
                
                // A row without this key leaves the cell empty.
                if(datatable.get(position).containsKey(columns.get(i).columnId)){
                    col.setText(datatable.get(position).get(columns.get(i).columnId).toString());	
                }               
                columnsPane.addView(col);
                col.bringToFront();	
                
                // A 21 px frame with 10 px padding on each side centers a 1 px grey line. This
                // matches the header splitter, so the cells line up with the header titles.
                FrameLayout spl = new FrameLayout(parent.getContext());
                WindowManager.LayoutParams splStyle = new WindowManager.LayoutParams(21, ViewGroup.LayoutParams.MATCH_PARENT,0,0,0);                                                
                new ViewGroup.MarginLayoutParams(splStyle);  
                spl.setLayoutParams(splStyle);
                spl.setPadding(10, 0, 10, 0);
                
                View spls = new View(spl.getContext());
                WindowManager.LayoutParams splsStyle = new WindowManager.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT,0,0,0);  
                spls.setLayoutParams(splsStyle);
                spl.addView(spls);
                spls.setBackgroundColor(0xffb4b4b4);
                columnsPane.addView(spl);
                spl.bringToFront();
			}			
			// The outer frame becomes the row view, wrapping the horizontal pane of cells.
			convertView = frame;			
		}else{
            // Refill path: the view was built with the same checkable setting and column list, so
            // the tags match.
            int checkTag = 0;
            if(checkable){
                ((CheckBox)convertView.findViewWithTag(checkTag++)).setChecked(isCheckedConfrim[position]);
            }          
			for( i=0; i<columns.size() ; i++){
				if(datatable.get(position).containsKey(columns.get(i).columnId)){
				    ((TextView)convertView.findViewWithTag(checkTag++)).setText(datatable.get(position).get(columns.get(i).columnId).toString());
				}else{
				    // A column the row lacks is cleared; the tag still advances so later columns find
				    // their own view.
				    ((TextView)convertView.findViewWithTag(checkTag++)).setText("");
				}
			}			
		}
		

		
		if(selectAble){
			 // The selected row takes the selection color ahead of any style rule.
			 if(selectedPosition >= 0 && selectedPosition == position){
	            	convertView.setBackgroundColor(res.getColor(R.color.grid_row_sel));
	             }
			else{
				boolean unstyled = true;
				for(int j=0; j<Styles.size(); j++){
					if(datatable.get(position).containsKey(Styles.get(j).rowName)){
						// A rule matches when (value equals state) equals isEqual; e.g. isEqual
						// false with state "done" colors every row whose value is not "done". Rows
						// without the key skip the rule.
						if(datatable.get(position).get(Styles.get(j).rowName).toString().equals(Styles.get(j).state) == Styles.get(j).isEqual){
							convertView.setBackgroundColor(Color.parseColor(Styles.get(j).color));
							unstyled = false;
							break;
						}
					}
				}
				// Resets to transparent so a recycled view does not keep another row's color.
				if(unstyled)convertView.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
		}
		
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		layoutChange = true;
		super.notifyDataSetChanged();
	}
}
