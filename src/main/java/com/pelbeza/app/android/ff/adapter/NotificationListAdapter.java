/*
 * Shows Notification objects as rows of a ListView, reusing row views through a ViewHolder stored
 * as each row's tag. For each row, getView picks a background by read status and resolves a sender
 * name through getMsisdnNick, then the device contacts, then the raw number. It then fills the
 * title, detail and time. Location-result notifications carry a JSON body that is parsed into a
 * LocResult, which supplies the detail text. The adapter keeps the caller's list, so forceReload
 * redraws the rows after that list is changed.
 */
package com.pelbeza.app.android.ff.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbeza.app.android.ff.FriendFinderApplication;
import com.pelbeza.app.android.ff.R;
import com.pelbeza.app.android.ff.util.ContactUtil;
import com.pelbeza.app.android.ff.util.ValidationUtil;
import com.pelbeza.ff.api.common.ActionType;
import com.pelbeza.ff.api.common.Constants;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.common.SubActionType;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.LocResult;
import com.pelbeza.ff.api.model.Notification;
import com.google.gson.Gson;

import java.util.ArrayList;

public class NotificationListAdapter extends ArrayAdapter<Notification>
{
	private Activity context;
	private ArrayList<Notification> collection;
	/**
	 * Static and reassigned by every constructor, so all instances inflate with the inflater of
	 * the most recently built adapter.
	 */
	private static LayoutInflater inflater = null;
	
	
	public NotificationListAdapter(ArrayList<Notification> collection, Activity context)
	{
		super(context, android.R.layout.simple_list_item_1 ,collection);
		this.collection	= collection;
		this.context	= context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount(){
		// Counts the same list handed to super, so items the caller adds or removes show up once
		// forceReload runs.
		return collection.size();
	}
	
	@Override
	public Notification getItem(int position){
		return collection == null ? null : collection.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// The position is the id, so an id follows the slot rather than the notification when the
		// list changes.
		return position;
	}
	
	public static class ViewHolder{
		public TextView title;
		public TextView detail;
		public TextView time;
		public RelativeLayout container;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		Notification item = getItem(position);
		
		ViewHolder viewHolder;
		
		// A null convertView means no recycled row exists, so one is inflated and its child
		// lookups are cached in a holder set as its tag. Later calls fetch the holder through
		// getTag and skip findViewById.
		if (rowView == null)
		{
			rowView = inflater.inflate(R.layout.notification_list_item, null);
			viewHolder = new ViewHolder();
            viewHolder.title	= (TextView) rowView.findViewById(R.id.notification_name);
            viewHolder.detail	= (TextView) rowView.findViewById(R.id.notification_message);
            viewHolder.time		= (TextView) rowView.findViewById(R.id.notification_time);
            viewHolder.container	= (RelativeLayout) rowView.findViewById(R.id.notification_container);
            rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		
		// unread: opaque highlight, otherwise the same colour fully transparent
		if(item.getStatus() == Constants.NOTICE_UNREAD){
			viewHolder.container.setBackgroundColor(0xfffebd25);
		}else{
			viewHolder.container.setBackgroundColor(0x00febd25);
		}
		
		
		// The name falls back in three steps: a friend's nick, then the contact name, then the raw
		// number. For example, a number with no friend entry and no contact name ends up shown as
		// the number itself.
		String nick = getMsisdnNick(item.getSourceMsisdn());
		
		if(nick == null){
			nick = "";
		}
		
		if(nick.equals("")){
        	nick = ContactUtil.getContactName(context, item.getSourceMsisdn());
        }
		
		if(nick.equals("")){
			nick = item.getSourceMsisdn();
        }
		
		ActionType action = ActionType.getCode(item.getAction());
        
        switch(action){
        	        	
        	case LOCATION:
        		
        		SubActionType subAction = SubActionType.getCode(item.getSubAction());
        		
        		switch(subAction){
        		
        			case RESULT:
        				
        				String jsonString = item.getMessage();
        				Gson gson = null;
        				
        				try{
	        				
        					gson = new Gson();
	        				// The message is expected to be a LocResult in JSON. If parsing or
	        				// anything after it throws, the catch leaves the inner switch without
	        				// setting any of the three texts.
	        				LocResult locResult	= gson.fromJson(jsonString, LocResult.class);
	        				String message		= ""; 
	        				
	        				// Only SUCCESS shows the address; every other result code shows the
	        				// error message, both prefixed with the price tag.
	        				ErrorCode errorCode	= ErrorCode.getCode(locResult.getResultCode()); 
	        				
	        				switch(errorCode){
	    	    				case SUCCESS:
	    	    					//SUCCESS, message displayed will be the address
	    	    					message = locResult.getPriceTag() + " - " + locResult.getAddress();
	    	    				break;
	    	    				
	    	    				default:
	    	    					//FAILED, message displayed will be the error message
	    	    					message = locResult.getPriceTag() + " - " + locResult.getErrorMsg();
	    	    				break;
	        				}
	        				
	        				message	= ValidationUtil.insertNickToMessage(message, nick);
	        				viewHolder.title.setText(item.getTitle() + " - " + nick);
	        				viewHolder.detail.setText(message);		        				
		    				viewHolder.time.setText(item.getCreateTimeStr());
        				
        				}catch(Exception e){
        					break;
        				}
        				
        			break;	
        			
        			default:
        				viewHolder.title.setText(item.getTitle());
        				viewHolder.detail.setText(ValidationUtil.insertNickToMessage(item.getMessage(), nick));
        				viewHolder.time.setText(item.getCreateTimeStr());
        		}
        	break;
        	
        	default:
        		viewHolder.title.setText(item.getTitle());
	        	viewHolder.detail.setText(ValidationUtil.insertNickToMessage(item.getMessage(), nick));
	        	viewHolder.time.setText(item.getCreateTimeStr());
        }
        
			
		return rowView;
	}
	
	
	public String getMsisdnNick(String msisdn){
    	
		String nick = "";
		ArrayList<Friend> friends	= null;
		FriendFinderApplication ffa = (FriendFinderApplication) context.getApplication();
		
		friends = ffa.getFriends();
		
		// The loop never breaks, so if two friends share a number the last one's nick wins. With
		// no match, an empty string is returned.
		for(Friend friend : friends){
			if(friend.getUser().getMsisdn().equals(msisdn)){
				nick = friend.getUser().getNick();
			}
		}
    		
    	return nick;
    }
	
	public void forceReload() {
		// Makes the list call getCount and getView again for the visible rows.
		notifyDataSetChanged();
	}

}
