/*
 * Shows an array of FFTimeSlot as rows with an HH:MM label and a checkbox bound to each slot's
 * activated flag. Each getView call rebinds the label, the checkbox state and the click listener
 * to the slot at that position. A click first notifies the optional SchedulerListCallback. When
 * isEnabled is true, it then marks the SchedulerActivity as changed and copies the checkbox state
 * into the slot; when it is false, it flips the checkbox back.
 */
package com.pelbeza.app.android.ff.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelbeza.app.android.ff.R;
import com.pelbeza.app.android.ff.SchedulerActivity;
import com.pelbeza.app.android.ff.SchedulerActivity.FFTimeSlot;

public class SchedulerListAdapter extends BaseAdapter {
	private SchedulerListCallback callback;
	private FFTimeSlot[] collection;
	private Activity context;
	/**
	 * The boxed value is unboxed in the click handler's if, so it has to hold true or false by
	 * then.
	 */
	private Boolean isEnabled = true;
	
	private static LayoutInflater inflater = null;
	
	public SchedulerListAdapter(SchedulerListCallback callback, FFTimeSlot[] data, Activity context) {
		this.callback = callback;
		this.collection = data;
		this.context = context;
		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return collection.length;
	}

	@Override
	public FFTimeSlot getItem(int position) {
        return collection == null ? null : collection[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        FFTimeSlot item = getItem(position);
		ViewHolder holder;
		
        if(convertView == null) {
            vi = inflater.inflate(R.layout.scheduler_list_item, null);
            holder = new ViewHolder();
            
            holder.name = (TextView)vi.findViewById(R.id.scheduler_name);
            holder.checkTime = (CheckBox)vi.findViewById(R.id.scheduler_check);
            
            vi.setTag(holder);
        }else{
        	holder = (ViewHolder)vi.getTag();
        }
        
        // The listener is attached again on every bind because a recycled checkbox may still hold
        // a listener that captured another position's slot.
        setListeners(holder, item);
        
    	// The value is split after its first two characters. "0930" becomes "09" and "30" and is
    	// shown as "09:30"; a value shorter than two characters makes substring throw.
    	String name = item.getTimeSlot().getValue();
    	String hour = name.substring(0, 2);
    	String minute = name.substring(2);
    	name = hour + ":" + minute;
        
        holder.name.setText(name);
        
        // The state is set on every bind because a recycled row still shows the previous slot's
        // check state.
        if(item.isActivated())
        	holder.checkTime.setChecked(true);
        else
        	holder.checkTime.setChecked(false);
                
        return vi;
    }
	
	private void setListeners(final ViewHolder holder, final FFTimeSlot item){
		holder.checkTime.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(callback != null)
					callback.listItemClicked();
				
				if(isEnabled){
					((SchedulerActivity)context).setChanged(true);
					if(holder.checkTime.isChecked())
						item.setActivated(true);
					else
						item.setActivated(false);
				}else{
					// The checkbox has already flipped itself before the listener runs, so
					// toggling again undoes the click and leaves the slot unchanged.
					holder.checkTime.toggle();
				}
			}
       	});
	}
	
	public void forceReload() {
		notifyDataSetChanged();
	}

	public Boolean isEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public static class ViewHolder {
		public TextView name;
		public CheckBox checkTime;
	}
	
	/**
	 * Gets a notification on every checkbox click, whether or not the adapter is enabled.
	 */
	public interface SchedulerListCallback {
		public void listItemClicked();
	}
}
