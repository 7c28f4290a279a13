/*
 * Shows the signed-in user's blocked contacts in a searchable list and lets them unblock one at a
 * time. Each resume or Refresh menu choice starts LoadBlockListAsyncTask, and its callbacks
 * loadingFriend and friendLoaded drive the progress bar and refill the list. Tapping a row opens a
 * one-option dialog that sends a SendBlockAsyncTask for that number, and on SUCCESS shows a toast
 * and reloads the list. Both task kinds share the loadingOperation counter, so the progress bar
 * stays visible while any started operation has not yet reported back.
 */
package com.pelbeza.app.android.ff;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.ff.adapter.FriendFinderListAdapter;
import com.pelbeza.app.android.ff.util.CommonConstant;
import com.pelbeza.app.android.task.LoadBlockListAsyncTask;
import com.pelbeza.app.android.task.LoadFriendAsyncTask;
import com.pelbeza.app.android.task.SendBlockAsyncTask;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.BlockResult;
import com.pelbeza.ff.api.model.Friend;

import java.util.ArrayList;
import java.util.Arrays;

public class BlockListActivity extends ListActivity implements LoadFriendAsyncTask.LoadFriendResponder
{
	private FriendFinderApplication app;
	private TextView title;
	private ProgressBar progress;
	private ListView list;
	private EditText search;
	private FriendFinderListAdapter ffAdapter;
	/**
	 * Backing list handed to the adapter in setUpViews; friendLoaded clears and refills this same
	 * instance, so the adapter's reference stays current.
	 */
	private ArrayList<Friend> blockedFriend;
	/**
	 * Count of operations started but not yet finished, raised by progressOn and lowered by
	 * progressOff.
	 */
	private int loadingOperation;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block);
		
		
		this.app = (FriendFinderApplication)this.getApplication();
		
		this.blockedFriend = new ArrayList<Friend>();
		
		setUpViews();
	}
	
	
	@Override
	protected void onResume()
	{
		// The count restarts at zero on each resume; a late callback from a task started before
		// the pause can then push it below zero, which progressOff still treats as idle.
		loadingOperation = 0;
		reloadBlockList();	
		super.onResume();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.refresh_menu:
	        	reloadBlockList();
	        	break;
	        case R.id.settings_menu:
		            Intent intent = new Intent(this, SettingActivity.class);
		            startActivityForResult(intent, 0);
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == CommonConstant.LOGOUT){
            finish();
        }
	}
	
	
	private void setUpViews()
	{
		this.title = (TextView)this.findViewById(R.id.page_title);
		this.progress = (ProgressBar)this.findViewById(R.id.progressBar1);
		final View header = getLayoutInflater().inflate(R.layout.friends_list_header, null);
		
		this.list = (ListView)this.findViewById(android.R.id.list);
		this.title.setText(R.string.me_block_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id)
			{
				// Positions here include the header row at 0, so the ListView's own lookup is
				// used; position 1 maps to the adapter's first item.
				final Friend friend = (Friend)list.getItemAtPosition(position);
				createBlockDialog(v, friend.getUser().getMsisdn());
			}
		});
		// makes the header consume its own clicks so they do not reach onItemClick
		header.setOnClickListener(null);
		
		list.addHeaderView(header);
		
		
		this.search = (EditText)this.findViewById(R.id.friends_list_search_bar);
		
		ffAdapter = new FriendFinderListAdapter(blockedFriend, this);
		list.setAdapter(ffAdapter);
		search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Re-filters the adapter on every keystroke with the whole current text.
				ffAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});
		
		
		
		
		// Selecting position 1 puts the first data row, not the header, at the top.
		list.setSelection(1);
	}
	
	/**
	 * Synchronized together with progressOff, so each increment and decrement of the shared
	 * counter happens whole.
	 */
	private synchronized void progressOn()
	{
		this.loadingOperation ++;
		this.progress.setVisibility(View.VISIBLE);
	}
	
	private synchronized void progressOff()
	{
		this.loadingOperation --;
		// Using <= 0 rather than == 0 also hides the bar when more offs than ons have arrived, for
		// example after the reset in onResume.
		if(loadingOperation <= 0)
		{
			this.progress.setVisibility(View.INVISIBLE);
		}
	}
	
	private void reloadBlockList()
	{
		// Uses the phone number and auth token held by the application.
		new LoadBlockListAsyncTask(this, this, this.app.getPhoneNumber(), this.app.getAuthToken(), this.app).execute();
	}
	
	@Override
	public void loadingFriend()
	{
		progressOn();
	}

	@Override
	public void friendLoaded(Friend[] result)
	{
		progressOff();
		// A null result clears the list, so a failed load shows no rows rather than stale ones.
		if(result != null)
		{
			this.blockedFriend.clear();
			this.blockedFriend.addAll(Arrays.asList(result));
			this.ffAdapter.forceReload();
			list.setSelection(1);
		}
		else
		{
			this.blockedFriend.clear();
			this.ffAdapter.forceReload();
		}
		
	}
	
	private void createBlockDialog(View view ,final String msisdn)
	{
	      // Index 0 of this array is the item that case 0 below handles.
	      final CharSequence[] items = {"Un-Block" };

	       AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       builder.setTitle(msisdn);
	       builder.setItems(items, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int item) {
	               switch(item)
	               {
	               case 0:
	            	   // The request takes a list of numbers; here it carries only the tapped
	            	   // contact's number.
	            	   ArrayList<String> unblockList = new ArrayList<String>();
	            	   unblockList.add(msisdn);
	            	   new SendBlockAsyncTask(new SendBlockAsyncTask.SendBlockResponder() {
							
						@Override
						public void unBlockingFriend() {
							progressOn();
						}
						
						@Override
						public void friendUnBlocked(BlockResult result) {
							progressOff();
							if(result != null)
							{
								// Only SUCCESS is acted on; any other code, like a null result,
								// just lowers the progress count.
								final ErrorCode err = ErrorCode.getCode(result.getResultCode());
								switch(err)
								{
								case SUCCESS:
									unblockSuccess();
									// Reloads from the server so the unblocked contact drops out
									// of the list.
									reloadBlockList();
									break;
								}
							}
						}
					}, app.getAuthToken(), 
					   0, 
					   app.getPhoneNumber(), 
					   unblockList).execute();
	            	   break;
	               }
	           }
	       });
	       AlertDialog alert = builder.create();
	       alert.show();
	}
	
	private void unblockSuccess()
	{
		Toast.makeText(this, "Successfully Un-Blocked User", Toast.LENGTH_SHORT).show();
	}
}
