/*
 * Shows ContactMaster entries as list rows with a name, a personalized message and a friend star,
 * and narrows them by a name filter. Three list references cooperate: originalCollection is the
 * list given at construction, filteredCollection is a reusable list that each published filter
 * result refills, and collection points at whichever of the two the rows are read from. The filter
 * from getFilter builds matches from originalCollection. publishResults then points collection at
 * filteredCollection, or back at originalCollection through resetFilter, and calls
 * notifyDataSetChanged. getCount, getItem and getView all read collection, so they follow the
 * current filter.
 */
package com.pelbeza.app.android.ff.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbeza.app.android.ff.R;
import com.pelbeza.ff.api.model.ContactMaster;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<ContactMaster> {
	/**
	 * Rows are read from this reference, which is switched between originalCollection and
	 * filteredCollection by assignment rather than by copying.
	 */
	private ArrayList<ContactMaster> collection;
	private ArrayList<ContactMaster> filteredCollection;
	private ArrayList<ContactMaster> originalCollection;
	private Activity context;
	
	private LayoutInflater inflater = null;
	 
	public ContactListAdapter(ArrayList<ContactMaster> collection, Activity context) {
		super(context, android.R.layout.simple_list_item_1, collection);

		this.collection = collection;
		this.originalCollection = collection;
		this.context = context;
		
		// Each adapter keeps the inflater of its own activity.
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created once, then cleared and refilled on each published result, so collection can keep
		// pointing at the same object across filters.
		filteredCollection = new ArrayList<ContactMaster>();
	}
	
	@Override
	public int getCount() {
		return collection.size();
	}

	@Override
	public ContactMaster getItem(int position) {
        return collection == null ? null : collection.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so the same contact gets a different id when the filter changes
		// its place.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ContactMaster item = getItem(position);
		ViewHolder holder;
		
        // A newly inflated row looks up its child views once and stores them in a ViewHolder set
        // as its tag. A recycled row reads that tag and skips the lookups.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.contacts_list_item, null);
            holder = new ViewHolder();
            
            holder.title = (TextView)vi.findViewById(R.id.contacts_name);
            holder.detail = (TextView)vi.findViewById(R.id.contacts_message);
            holder.star = (ImageView)vi.findViewById(R.id.star_icon);
            vi.setTag(holder);
        }else{
        	holder = (ViewHolder)vi.getTag();
        }
        
        holder.title.setText(item.getName());
        holder.detail.setText(item.getMasterPersonalizedMsg());
        
        // 1 shows the star, 2 shows the pending star, and any other value hides it. INVISIBLE
        // keeps the icon's space in the row.
        if(item.getMasterIsFriend()==1){
        	holder.star.setImageResource(R.drawable.star);
        	holder.star.setVisibility(View.VISIBLE);
        }else if(item.getMasterIsFriend()==2){
        	holder.star.setImageResource(R.drawable.star_pending);
        	holder.star.setVisibility(View.VISIBLE);
	    }else{
        	holder.star.setVisibility(View.INVISIBLE);
        }
        
        return vi;
    }

	@Override 
	public Filter getFilter() {
	    return new Filter() {                
	        @SuppressWarnings("unchecked")
			@Override   
	        protected void publishResults(CharSequence constraint, FilterResults results) {         
	            Log.d("filter", "**** PUBLISHING RESULTS for: " + constraint);
	            if(results != null) {
		        	filteredCollection.clear();
		            filteredCollection.addAll((ArrayList<ContactMaster>)results.values);
		            // From here on, rows come from the filtered list until resetFilter or an empty
		            // constraint points collection back at the full list.
		            collection = filteredCollection;
		            forceReload();
	            }else{
	            	resetFilter();
	            }
	        }            
	 
	        @Override            
	        protected FilterResults performFiltering(CharSequence constraint) {                
	            Log.d("filter", "**** PERFORM FILTERING for: " + constraint);
	            FilterResults results = null;
	 
	            // An empty constraint leaves results null, and publishResults treats null as a
	            // request to show the full list.
	            if(constraint.length() != 0) {
		            ArrayList<ContactMaster> filtered = getFilteredResults(constraint);
		            results = new FilterResults();
		            results.values = filtered;
	            } 
	            
	            return results;
	        }
	    };
	}
	
	private ArrayList<ContactMaster> getFilteredResults(CharSequence constraint) {
		ArrayList<ContactMaster> res = new ArrayList<ContactMaster>();
		// Matching is a case-insensitive substring test. For "An", compare is "an"; a name
		// "Joanna" lowercases to "joanna", where indexOf finds it at 2, so that contact is kept.
		String compare = constraint.toString().toLowerCase();
		String nick;
		// Searching originalCollection every time means a longer constraint does not depend on
		// what the previous filter left in collection.
		for(ContactMaster cMaster : originalCollection) {
			nick = cMaster.getName().toLowerCase();
			if(nick.indexOf(compare) != -1) {
				res.add(cMaster);
			}
		}
		
		return res;
	}
	
	/**
	 * Points the rows back at the unfiltered list and redraws.
	 */
	public void resetFilter(){
		collection = originalCollection;
		forceReload();
	}

	public void forceReload() {
		notifyDataSetChanged();
	}

	/**
	 * Holds the child views found once per inflated row, which is stored as that row's tag.
	 */
	public static class ViewHolder {
		public TextView title;
		public TextView detail;
		public ImageView star;
	}	
}
