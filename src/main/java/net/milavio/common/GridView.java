/*
 * Shows a table as a horizontally scrollable view, with a header of column titles and draggable
 * splitters above a ListView whose rows come from a GridAdapter. The column list, row maps, style
 * rules and the select and check modes are held here. reflesh replaces the adapter with a new one
 * built from them, which also clears selection and checks. Row taps go through onItemClick to the
 * selection, double-tap and check logic. Touches on a header splitter resize that column and push
 * the new width to both header and rows. Sizes are kept in dp and converted through a static
 * context set by the latest grid constructed.
 */
package net.milavio.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GridView extends HorizontalScrollView implements  AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener{
    /**
     * Shared by every instance; getDP and setDP read the display density from it, so a grid must
     * be constructed before either is called.
     */
    private static Context context = null;

    public interface GridVewDoubleClick{
    	public void onDoubleClick();
    }
    
    /**
     * A background rule for rows: rowName is the map key tested, state is the value compared, and
     * color is a string passed to Color.parseColor.
     */
    public static class RowColor{		
        public String color;
        public String rowName;
        public String state;
        public boolean isEqual = true;
        /**
         * The Boolean is unboxed into isEqual, so it must not be null.
         */
        public RowColor(String color, String row, String state, Boolean equal){
        	this.color = color;
        	this.rowName = row;
        	this.state = state;
        	this.isEqual = equal;
        }        
    };
    
    /**
     * Describes one column: columnId is the row-map key shown, columnName is the header text and
     * Width is in dp. Text is centered and black unless given.
     */
    public static class column{       
		public String columnId = null;
        public String columnName = null;
        public int Width = 0;        
        public int gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        public int color = Color.BLACK;
                        
        public column(String columnId, String columnName, int columnsize){
        	this.columnId = columnId;
            this.columnName = columnName;
            this.Width = columnsize;            
        }
        
        public column(String columnId, String columnName, int columnsize, int gravity){
        	this.columnId = columnId;
            this.columnName = columnName;
            this.Width = columnsize;
            this.gravity = gravity; 
        }
        
        public column(String columnId, String columnName, int columnsize, int gravity, int color){
        	this.columnId = columnId;
        	this.columnName = columnName;
        	this.Width = columnsize;
        	this.gravity = gravity;
        	this.color = color;
        }
    }

    /**
     * Header titles are tagged 1000+i and splitters 2000+i, so column 2 has tags 1002 and 2002;
     * onTouch maps a splitter tag back to both.
     */
    private static final int columnID = 1000;
    private static final int splitID = 2000;    
    
	private boolean selectList = true;
	private boolean checkList = false;

	ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	ArrayList<RowColor>  listStyles = new ArrayList<RowColor>();
	ArrayList<column> listColumns = null;
	GridAdapter listAdapter = null;
	
	private Context columnContext = null;
	private Context listContext = null;
	
	private ListView listview = null;
	private LinearLayout columnsHeader = null;
	
	/**
	 * Header height in dp.
	 */
	private int columnHeight = 30;
	
	@SuppressWarnings("unused")
	private boolean ableHorizontalScroll = true;
	
	GridVewDoubleClick doubleClick = null;
	GridViewClick itemClick = null;
	
	/**
	 * Drag state for a column resize, set on ACTION_DOWN and used until ACTION_UP: the header
	 * cell, its width in px at that moment, and the touch X at that moment.
	 */
	private TextView selectedView = null;
	private int selectedWidth = 0;
	private float positionSpl = 0;
	private boolean isTuch = false;
	/**
	 * Converts dp to px, truncating; e.g. 30dp at density 2.75 gives 82.
	 */
	public static int getDP(int dp){
		return (int)(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Converts px to dp, truncating; e.g. 245 px at density 2.0 gives 122.
	 */
	public static int setDP(int Ipixel){
		return (int)(Ipixel / GridView.context.getResources().getDisplayMetrics().density);
	}

	public GridView(Context context) { // xml에 정의되지 않은 view의 생성
        super(context);
        GridView.context = context;
        
        // Lets the inner layout stretch to the view's width when the columns are narrower than it.
        this.setFillViewport(true); 
        
        LinearLayout screen= new LinearLayout(context);
        this.addView(screen);
        
        screen.setLayoutParams(new FrameLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.FILL_PARENT));
        screen.setOrientation(LinearLayout.VERTICAL);


        columnsHeader = new LinearLayout(screen.getContext());
        columnsHeader.setOrientation(LinearLayout.HORIZONTAL);
        columnsHeader.setLayoutParams(new FrameLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		getDP(columnHeight), 1));
        columnsHeader.setBackgroundColor(0xffc60527);
        screen.addView(columnsHeader);
        
        columnContext = columnsHeader.getContext();
        
        listview = new ListView(screen.getContext());
        listview.setLayoutParams(new FrameLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.FILL_PARENT, 1));
        listview.setBackgroundColor(Color.WHITE);
        listview.setHeaderDividersEnabled(true);        
        listContext = listview.getContext();
        listview.setOnItemClickListener(this);
        screen.addView(listview);
        
        // listColumns is still null here, so the header stays empty until setColumns runs.
        // listData starts as an empty list, so an empty adapter is installed.
        if(listColumns != null) createColumnsView();
        if(listData != null)reflesh();
	}
	public GridView(Context context, AttributeSet attrs) { // xml로 정의된 View를 생성할 때
		super(context,attrs);
		GridView.context = context;            	   
        this.setFillViewport(true); 
		LinearLayout screen= new LinearLayout(context); // without attrs: the XML id stays the grid's own
        this.addView(screen, new FrameLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.FILL_PARENT));
        screen.setOrientation(LinearLayout.VERTICAL);
        
        columnsHeader = new LinearLayout(screen.getContext());
        columnsHeader.setOrientation(LinearLayout.HORIZONTAL);
        columnsHeader.setLayoutParams(new FrameLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		getDP(columnHeight), 1));
        columnsHeader.setBackgroundColor(0xff058dc6);
        screen.addView(columnsHeader);
        
        columnContext = columnsHeader.getContext();
        
        listview = new ListView(screen.getContext());
        listview.setLayoutParams(new FrameLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.FILL_PARENT, 1));
        listview.setBackgroundColor(Color.WHITE);
        listview.setHeaderDividersEnabled(true);
        listview.setFocusable(false);
        listview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        listContext = listview.getContext();
        
        listview.setOnItemClickListener(this);
        screen.addView(listview);
        
        // As in the other constructor, only the empty adapter is installed here.
        if(listColumns != null) createColumnsView();
        if(listData != null)reflesh();
	}
	
	/**
	 * Rebuilds the header only; the current adapter keeps its old column list until reflesh runs.
	 */
	public void setColumns(ArrayList<column> columns){
	    listColumns = columns;
	    createColumnsView();
	}
	
	public ArrayList<column> getColumns(){
	    return listColumns;
	}
	
	/**
	 * Clears the header and refills it from listColumns, which must be non-null; each title is
	 * followed by its splitter.
	 */
	public void createColumnsView(){
	    int nRealSize=0;
	    columnsHeader.removeAllViews();
        for( int i=0; i<listColumns.size() ; i++){       	
            TextView columnView = new TextView(columnsHeader.getContext());
            columnView.setLayoutParams(new FrameLayout.LayoutParams(
            		getDP(listColumns.get(i).Width),
            		LinearLayout.LayoutParams.FILL_PARENT));
            columnView.setText(listColumns.get(i).columnName);
            columnView.setTextColor(Color.WHITE);
            columnView.setTextSize(15);
            columnView.setSingleLine(true);
            columnView.setPadding(getDP(3), 0, getDP(3), 0);
            columnView.setGravity(Gravity.CENTER);
            columnView.setTag(i+columnID);
            columnsHeader.addView(columnView);
            
            // draggable splitter after each column, used to resize it
            FrameLayout spl = new FrameLayout(columnsHeader.getContext());
            LayoutParams splStyle = new FrameLayout.LayoutParams(21, LayoutParams.FILL_PARENT);                                                
            MarginLayoutParams  splStyleMa = new MarginLayoutParams(splStyle);  
            spl.setLayoutParams(splStyle);
            spl.setPadding(10, 0, 10, 0);
            spl.setTag(i+splitID);
            // Splitter touches are handled by the grid itself in onTouch.
            spl.setOnTouchListener(this);
            
            View spls = new View(spl.getContext());
            LayoutParams splsStyle = new FrameLayout.LayoutParams(1, LayoutParams.FILL_PARENT);  
            spls.setLayoutParams(splsStyle);
            spl.addView(spls);
            
            spls.setBackgroundColor(0xffb4b4b4);
            columnsHeader.addView(spl);            
            
            nRealSize = nRealSize + getDP(listColumns.get(i).Width)+1;
        }
	}
    
    /**
     * Creates a fresh adapter from the current fields, so selection, check flags and the layout
     * flag all start over, and the list redraws from scratch.
     */
    public void reflesh(){    
    	listAdapter = new GridAdapter(listContext, listColumns, listData);
    	listAdapter.setStyle(listStyles);
    	listAdapter.setSelectAble(selectList);
        listAdapter.setCheckAble(checkList);
        listAdapter.layoutChange =false;
        listview.setAdapter(listAdapter);
    }
    
    public void setData(ArrayList<HashMap<String, String>> data){
    	listData = data;
    	reflesh();
    }
    
    /**
     * Sets the rows and the check mode together, with one rebuild instead of two.
     */
    public void setDataWithCheck(ArrayList<HashMap<String, String>> data, boolean check){
		listData = data;
		checkList = check;
		reflesh();		
	}
    
    public void setCheckList(boolean check){
		checkList = check;
		reflesh();
	}
    
    /**
     * Toggles rather than sets the flag, and does nothing when checking is off.
     */
    public void setCheck(int position){
    	if(checkList){
    		listAdapter.setChecked(position);
    		listAdapter.notifyDataSetChanged();
    	}
    	
    }
    
    public void setSelectList(boolean set){
    	selectList = set;
    	reflesh();
    }
    /**
     * Only swaps the stored list; the current adapter keeps drawing with its old rules until
     * reflesh.
     */
    public void setStyle(ArrayList<RowColor> style){
    	listStyles = style;
    }
    
    /**
     * Appends to listStyles; reflesh hands that same list to the adapter, so the rule shows on the
     * next draw unless setStyle has swapped the list since.
     */
    public void addStyle(RowColor set){
		listStyles.add(set);
	}
    
    public HashMap<String, String> getSelectedItem() {
    	return listAdapter.getSelectedItem();    	
    }
    
    public int getSelectedPosition() {
    	return  listAdapter.getSelectedPosition();    	
    }
    
    /**
     * Gives 0 before any adapter exists.
     */
    public int getCount(){
    	return listAdapter != null ? listAdapter.getCount() :  0;
    }
    
    public HashMap<String, String> getItem(int position){
    	return listAdapter.getItem(position);
    }
    
    public ArrayList<HashMap<String, String>> getData(){
    	return listData;
    }
    
    /**
     * A rebuild is needed because the adapter takes its count from a list only when it is created
     * or given one. This also clears checks and selection.
     */
    public void insertItem(HashMap<String, String> item){
    	listData.add(item);
    	reflesh();
    }
    
    /**
     * position must be a valid index of listData; like insertItem, this rebuilds the adapter and
     * clears checks and selection.
     */
    public void deleteItem(int position){
    	listData.remove(position);
    	reflesh();
    }
    
    public boolean getChecked(int position){
		return  listAdapter.getChecked(position);
	}
	
    /**
     * In check mode a tap toggles that row's flag. Otherwise, a tap on the row already selected
     * fires the double-click listener before the click listener. E.g. tapping row 3 twice fires
     * onDoubleClick on the second tap, however long apart the taps are.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(checkList){
			listAdapter.setChecked(position);
		}else{
			if(listAdapter.getSelectedPosition() == position){
		    	if(doubleClick != null){
		    		doubleClick.onDoubleClick();
		    	}
		    }
			listAdapter.setSelectedItem(position);
			if(itemClick != null){
				itemClick.onClick();
			}
		}
		
    	// Redraws the rows and sets the adapter's layout flag, so rows are rebuilt with the new
    	// check or selection state.
    	listAdapter.notifyDataSetChanged();
		
	}
    
    public void setDoubleClickListener(GridVewDoubleClick listener){
    	doubleClick = listener;
    }
    
    /**
     * Returns null, not an empty list, when checking is off.
     */
    public ArrayList<HashMap<String, String>> getChecked(){
    	return checkList ? listAdapter.getChecked() : null;
    }
    
    public interface GridViewClick{
    	public void onClick();
    }
    
    public void setClickListener(GridViewClick listener){
    	itemClick = listener;
    }
    
    @Override
    public void onClick(View v) {
    }
    
    /**
     * Resizes a header column by dragging its splitter; returning true keeps the whole gesture on
     * the splitter.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i("GRID VIEW", ""+v.getTag().toString());
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.i("GRID VIEW", "ACTION_DOWN");
                // splitter tag minus 1000 is the tag of the column header it resizes
                selectedView = (TextView) columnsHeader.findViewWithTag(Integer.parseInt(v.getTag().toString())-1000);
                // Width in px at touch-down; later moves add the finger's horizontal travel to it.
                selectedWidth = selectedView.getWidth();
                positionSpl = event.getX();
                isTuch = true;
                // Keeps this scroll view and its parents from taking the drag as a horizontal
                // scroll.
                requestDisallowInterceptTouchEvent(true);
                Log.i("GRID VIEW", "ACTION_DOWN END");
                
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i("GRID VIEW", "ACTION_MOVE");
                if(isTuch){
                    // Travel since ACTION_DOWN; e.g. down at x 10 and now at x 50 gives +40, so a
                    // 200 px column becomes 240 px.
                    final int widthPM = (int)(event.getX() - positionSpl);
                    // The width change is posted to the view's handler and runs on the UI thread
                    // after this event.
                    this.getHandler().post(new Runnable(){
                        public void run(){
                            Log.i("GRID VIEW", String.format("SIZE CHANGE %d", selectedWidth + widthPM));
                            selectedView.setWidth(selectedWidth + widthPM);
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_UP:                
                Log.i("GRID VIEW", "ACTION_UP");
                requestDisallowInterceptTouchEvent(false);
                // Stores the final width back in dp on the column whose index is the splitter tag
                // minus 2000; e.g. 240 px at density 2.0 becomes Width 120.
                listColumns.get(Integer.parseInt(v.getTag().toString()) - splitID).Width = setDP(selectedWidth + (int)(event.getX() - positionSpl));
                // Rebuilds the header from the stored widths, then hands the columns to the
                // adapter and forces its rows to be rebuilt so the cells match the header.
                createColumnsView();
                listAdapter.columns = listColumns;
                listAdapter.notifyDataSetChanged();
                isTuch = false;
                break;        
        }
        return true;
    }
}
