/*
 * Shows Friend entries as list rows with a nick, detail text, a photo, the last traced location
 * and, for OkFriend, a blocked overlay, and narrows them by nick. originalCollection is the list
 * given at construction, filteredCollection is refilled by each published filter result, and
 * collection points at whichever one getCount, getItem and getView read. The filter always
 * searches originalCollection, and publishResults either switches to the filtered list or calls
 * resetFilter; both paths end in notifyDataSetChanged. Photos go through the shared ImageLoader,
 * and a non-empty contact picture URI takes precedence over the user's image URL.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbeza.app.android.ff.R;
import com.pelbeza.app.android.ff.util.ImageLoader;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.OkFriend;

import java.util.ArrayList;

public class FriendFinderListAdapter extends ArrayAdapter<Friend> {
	/**
	 * Rows are read from this reference, which is switched between originalCollection and
	 * filteredCollection by assignment rather than by copying.
	 */
	private ArrayList<Friend> collection;
	private ArrayList<Friend> filteredCollection;
	private ArrayList<Friend> originalCollection;
	
	private Activity context;
	
	private LayoutInflater inflater = null;
	 
	public FriendFinderListAdapter(ArrayList<Friend> collection, Activity context) {
		super(context, android.R.layout.simple_list_item_1, collection);

		this.collection = collection;
		this.originalCollection = collection;
		this.context = context;
		
		// Each adapter keeps the inflater of its own activity.
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created once, then cleared and refilled on each published result, so collection can keep
		// pointing at the same object.
		filteredCollection = new ArrayList<Friend>();
	}
	
	@Override
	public int getCount() {
		return collection.size();
	}

	@Override
	public Friend getItem(int position) {
        return collection == null ? null : collection.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they shift whenever the filter changes which friends are
		// shown.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
		ViewHolder holder;
        Friend item = getItem(position);

		
		// A new row stores its looked-up child views in a ViewHolder set as its tag, and recycled
		// rows reuse that tag instead of searching again.
		if(convertView == null){
			vi = inflater.inflate(R.layout.friends_list_item, null);
			holder = new ViewHolder();
			
			holder.title = (TextView)vi.findViewById(R.id.friends_name);
			holder.detail = (TextView)vi.findViewById(R.id.friends_message);
			holder.picture = (ImageView)vi.findViewById(R.id.friends_photo);
			
			holder.photoHolder = (FrameLayout)vi.findViewById(R.id.friends_photo_holder);
			holder.blockedHolder = (RelativeLayout)vi.findViewById(R.id.friends_blocked_holder);
			
			holder.location = (TextView)vi.findViewById(R.id.friends_location);
			holder.locationTime = (TextView)vi.findViewById(R.id.friends_location_time);
			vi.setTag(holder);
		}else{
			holder = (ViewHolder)vi.getTag();
		}
		
		ImageView pic = holder.picture;
		
		// Clearing the drawable first keeps a recycled row from showing the previous friend's
		// photo.
		pic.setImageDrawable(null);
        holder.title.setText(item.getUser().getNick());
        holder.detail.setText(item.getUser().getDetail());
        
        // A null contact picture URI is replaced with "" on the user object itself, so the equals
        // call below has a non-null receiver.
        if (item.getUser().getContactPicUri() == null) {
			item.getUser().setContactPicUri("");
		}
		
		String contactPicId = item.getUser().getContactPicUri();
		String imageUrl = item.getUser().getImageUrl();
        
        // The contact picture URI wins only when it is non-empty. With "" the image URL is used,
        // and if that is also null, the default photo drawable is shown instead.
        if(!contactPicId.equals(""))
        	imageUrl = contactPicId;
        
        
        if(imageUrl != null){
        	// The ImageView is tagged with the chosen URL before the loader is called.
        	pic.setTag(imageUrl);
			// The loader instance is requested with the application context, while the activity is
			// passed to DisplayImage.
			ImageLoader.getInstance(context.getApplicationContext()).DisplayImage(imageUrl, context, pic);
        }else{
        	pic.setImageResource(R.drawable.photo);
        }
        
        // Without a location result both texts are INVISIBLE, which keeps their space, so row
        // height does not change.
        if(item.getLocResult()!= null){
        	holder.location.setText(item.getLocResult().getAddress());
        	holder.locationTime.setText(item.getLocResult().getTracedTimeStr());
        	holder.location.setVisibility(View.VISIBLE);
        	holder.locationTime.setVisibility(View.VISIBLE);
        }else{
        	holder.location.setVisibility(View.INVISIBLE);
        	holder.locationTime.setVisibility(View.INVISIBLE);
        }
        
        // Only OkFriend has a blocked state. 0 hides the overlay with GONE and shows the green
        // background, and any other value shows the overlay. Other Friend types only get the plain
        // background.
        if(item instanceof OkFriend){
        	OkFriend okFriend = (OkFriend) item;
        	// Only 0 counts as not blocked; any other value shows the overlay.
        	if(okFriend.getIsBlocked() == 0){ // is NOT Blocked
                holder.blockedHolder.setVisibility(View.GONE);
                holder.photoHolder.setBackgroundResource(R.drawable.image_background_green);
        	}else{
                holder.blockedHolder.setVisibility(View.VISIBLE);
                holder.photoHolder.setBackgroundResource(R.drawable.image_background);
        	}
        }else{
        	holder.photoHolder.setBackgroundResource(R.drawable.image_background);
        }

        return vi;
    }
	
	public void forceReload() {
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
	    return new Filter() {                
	        @SuppressWarnings("unchecked")
			@Override   
	        protected void publishResults(CharSequence constraint, FilterResults results) {         
	            Log.d("filter", "**** PUBLISHING RESULTS for: " + constraint);
	            // Results whose values are null also fall back to the full list.
	            if(results != null && results.values != null) {
		        	filteredCollection.clear();
		            filteredCollection.addAll((ArrayList<Friend>)results.values);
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
	 
	            // An empty constraint returns null results, which publishResults turns into a
	            // reset to the full list.
	            if(constraint.length() != 0) {
		            ArrayList<Friend> filtered = getFilteredResults(constraint);
		            results = new FilterResults();
		            results.values = filtered;
	            } 
	            
	            return results;
	        }
	    };
	}
	
	private ArrayList<Friend> getFilteredResults(CharSequence constraint) {
		ArrayList<Friend> res = new ArrayList<Friend>();
		// Matching is a case-insensitive substring test on the user's nick. For "Bo", compare is
		// "bo"; the nick "Robert" lowercases to "robert", and indexOf finds "bo" at 2, so that
		// friend is kept.
		String compare = constraint.toString().toLowerCase();
		String nick;
		// Searching the full list each time makes every result independent of the filter that ran
		// before it.
		for(Friend f : originalCollection) {
			nick = f.getUser().getNick().toLowerCase();
			if(nick.indexOf(compare) != -1) {
				res.add(f);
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

	/**
	 * Holds the child views found once per inflated row, which is stored as that row's tag.
	 */
	public static class ViewHolder{
		public TextView title;
		public TextView detail;
		public ImageView picture;
		public FrameLayout photoHolder;
		public RelativeLayout blockedHolder;
		public TextView location;
		public TextView locationTime;
	}	
}
