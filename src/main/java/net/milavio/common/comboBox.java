/*
 * Wraps a Spinner in a FrameLayout so that it can be filled from a list of string maps.
 * setComboBox shows each row's nameId entry as a label in list order, so spinner position i always
 * maps to row i of the list. Selections come back through onItemSelected, which copies that row's
 * valueId and nameId entries into the public selected fields and forwards the event to an optional
 * listener. setComboBox must run before setSelectedName or setSelectedValue can find anything.
 */
package net.milavio.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.android.medipharm.R;

public class comboBox extends FrameLayout implements AdapterView.OnItemSelectedListener{
	public String valueId = "";
	public String nameId = "";
	
	public String selectedValue = "";
	public String selectedName = "";
	public int selectedPosition = 0;
	
	public Spinner spinner = null;
	
	/**
	 * The rows behind both the labels and the selected fields; they are held by reference, not
	 * copied.
	 */
	private ArrayList<HashMap<String, String>> comboData = null;
	private OnItemSelectedListener listener = null;
	
	
	
	/**
	 * Only this XML-inflation constructor sets the frame colour and the spinner background
	 * drawable; the code-only constructor keeps the defaults.
	 */
	public comboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(0xff058DC6); 
		this.setPadding(0, 0, 0, 0);
		
		if(spinner == null){
			Log.i("COMBOBOX", "create spinner");
			spinner = new Spinner(context);
			spinner.setBackgroundResource(R.drawable.combobox);
			this.addView(spinner);
		}
	}
	public comboBox(Context context){
		super(context);
		this.setPadding(0, 0, 0, 0);
		
		if(spinner == null){
			Log.i("COMBOBOX", "create spinner");
			spinner = new Spinner(context);
			this.addView(spinner);
		}
	}
	
	/**
	 * The selection fields are reset here, but they only get new values when the spinner reports a
	 * selection from the new adapter.
	 */
	public void setComboBox(String valueId, String nameId, ArrayList<HashMap<String, String>> data){
		Log.i("comboBox", "setComboBox 1");

		this.valueId = valueId;
		this.nameId = nameId;
		
		this.comboData = data;
		// A new list drops the old selection; the spinner selects again from the new list.
		this.selectedValue = "";
		this.selectedName = "";
		this.selectedPosition = 0;
		
		
		Log.i("comboBox", "setComboBox 2");

		String[] kindDataString = new String[comboData.size()];
		for (int i = 0; i < comboData.size(); i++) {
			kindDataString[i] = comboData.get(i).get(nameId);
		}
		
		Log.i("comboBox", "setComboBox 3");

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, kindDataString);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);

		Log.i("comboBox", "setComboBox 4");

		spinner.setOnItemSelectedListener(this);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Events that arrive with no rows are ignored, so the selected fields keep their reset
		// values.
		if(this.comboData != null && this.comboData.size() > 0){
			this.selectedPosition = position;
			this.selectedValue = this.comboData.get(position).get(valueId);
			this.selectedName = this.comboData.get(position).get(nameId);
			
			Log.i("onItemSelected", selectedValue + "," + selectedName);
			
			if(listener != null){
				// The comboBox itself is passed as the view instead of the row view, so one
				// listener can tell several combo boxes apart.
				listener.onItemSelected(parent, this, position, id);
			}
		}
		
	}
	@Override
	public void setEnabled(boolean enabled) {
		// Disabling the frame does not disable its child, so the spinner is switched as well.
		super.setEnabled(enabled);
		spinner.setEnabled(enabled);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public String getSelectedValue(){
		return selectedValue;
	}
	public String getSelectedName(){
		return selectedName;
	}
	
	public int getItemCount(){
		return comboData == null ? 0 : comboData.size();
	}
	public void setSelection(int position){
		spinner.setSelection(position);
	}
	/**
	 * Selects the first row whose nameId entry equals name. If nothing matches, the selection
	 * stays as it was. The selected fields change later, through onItemSelected.
	 */
	public void setSelectedName(String name){
		if(comboData != null){
			for(int i=0; i<comboData.size(); i++){
				if(comboData.get(i).get(nameId).equals(name)){
					spinner.setSelection(i);
					return;
				}
			}
		}
	}
	

	/**
	 * Works like setSelectedName, but matches on the valueId entry.
	 */
	public void setSelectedValue(String value){
		if(comboData != null){
			for(int i=0; i<comboData.size(); i++){
				if(comboData.get(i).get(valueId).equals(value)){
					spinner.setSelection(i);
					return;
				}
			}
		}
	}
	
	/**
	 * A separate listener type, so callers receive the comboBox as the view.
	 */
	public static interface OnItemSelectedListener{
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);
	}
	
}
