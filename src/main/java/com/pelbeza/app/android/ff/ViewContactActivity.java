/*
 * Shows one contact from the launching intent as a list of phone rows, and lets the user request
 * or cancel a permission for each mobile number. Each row's click action depends on its state:
 * friend, pending, non-friend, or a number that is not a mobile number. A non-friend tap opens a
 * dialog that starts SendPermissionAsyncTask. A pending tap opens a dialog, then a confirmation
 * that starts CancelPermissionAsyncTask. This activity is the responder for both tasks: the start
 * callbacks set isLoading and show a progress dialog, and the finish callbacks dismiss it and
 * restyle the tapped row. That row and its number are held in tempView and tempMsisdn between the
 * dialog and the callback.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.task.CancelPermissionAsyncTask;
import com.pelbeza.app.android.task.CancelPermissionAsyncTask.CancelPermissionResponder;
import com.pelbeza.app.android.task.SendPermissionAsyncTask;
import com.pelbeza.app.android.task.SendPermissionAsyncTask.SendPermissionResponder;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.ContactDetail;
import com.pelbeza.ff.api.model.ContactMaster;
import com.pelbeza.ff.api.model.Result;

public class ViewContactActivity extends Activity implements SendPermissionResponder, CancelPermissionResponder {
	
	private FriendFinderApplication app;
	private LinearLayout parentLayout;
	private ContactMaster cm;
	private TextView viewContactName;
	public static final String CONTACT = "contact";
	/**
	 * Row whose PhoneDetailViewHolder tag the permission callbacks restyle; it is set just before
	 * a send or cancel task is started.
	 */
	private View tempView;
	private String tempMsisdn;
	private TextView title;
	/**
	 * True between a task's start and finish callbacks; while set, Back and taps on pending or
	 * non-friend rows are ignored.
	 */
	private Boolean isLoading = false;
	private ProgressDialog mDialog;
	
	/**
	 * Attached to each inflated row with setTag, so the callbacks can find the row's star and
	 * parent again from tempView alone.
	 */
	public static class PhoneDetailViewHolder {
		public TextView number;
		public TextView type;
		public TextView status;
		public LinearLayout parent;
		public LinearLayout statusContainer;
		public LinearLayout divider;
		public ImageView star;
	};

	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.view_contact);
		
		app = (FriendFinderApplication) getApplication();
		// The launcher must put a ContactMaster under CONTACT; setUpView reads its name and
		// details without a null check.
		cm = (ContactMaster) getIntent().getSerializableExtra(CONTACT);
		setUpView();
		
	}
	
	protected void onResume() {
		// Clears the loading flag whenever the activity comes back to the front, which re-enables
		// Back and row taps.
		isLoading = false;
		super.onResume();
	}
	
	public void onBackPressed() {
		// Back is swallowed while a permission task is in flight, so the finish callback still has
		// this activity and its rows.
		if (!isLoading)
			super.onBackPressed();
	}
	
	private void setUpView() {
		
		title = (TextView) findViewById(R.id.page_title);
		title.setText(R.string.view_contact_title);
		
		parentLayout = (LinearLayout) findViewById(R.id.view_contact_layout);
		
		viewContactName = (TextView) findViewById(R.id.view_contact_name);
		viewContactName.setText(cm.getName());
		
		loadContactDetail();
		
	}
	
	private void loadContactDetail() {
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// One row is inflated and appended to parentLayout per ContactDetail, in array order.
		ContactDetail[] cds = cm.getContactDetails();
		for (ContactDetail cd : cds) {
			View vi = inflater.inflate(R.layout.phone_number_item, null);
			
			final String msisdn = cd.getContactNo();
			
			PhoneDetailViewHolder holder = new PhoneDetailViewHolder();
			holder.parent = (LinearLayout) vi.findViewById(R.id.view_contact_detail);
			holder.type = (TextView) vi.findViewById(R.id.view_contact_phone_number_text);
			holder.number = (TextView) vi.findViewById(R.id.view_contact_phone_number_value);
			holder.status = (TextView) vi.findViewById(R.id.view_contact_phone_status_value);
			holder.statusContainer = (LinearLayout) vi.findViewById(R.id.view_contact_phone_status);
			holder.divider = (LinearLayout) vi.findViewById(R.id.view_contact_phone_status_divider);
			holder.star = (ImageView) vi.findViewById(R.id.star_icon);
			vi.setTag(holder);
			
			holder.number.setText(cd.getContactNo());
			holder.type.setText(cd.getContactType());
			holder.parent.setClickable(true);
			
			// Only numbers accepted by isMobileNumber get friend, pending or request behaviour;
			// any other number just shows a toast when tapped.
			if (isMobileNumber(cd.getContactNo())) {
				
				// getIsFriend 1 marks a friend and 2 a pending request; any other value is treated
				// as a non-friend.
				if (cd.getIsFriend() == 1) {
					
					// friend number
					holder.star.setImageResource(R.drawable.star);
					holder.star.setVisibility(View.VISIBLE);
					
					holder.parent.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// is friend
							isFriendNumber();
						}
					});	
					
				} else if (cd.getIsFriend() == 2) {
					
					// pending number
					holder.star.setImageResource(R.drawable.star_pending);
					holder.star.setVisibility(View.VISIBLE);
					
					// pending click = remove cancel permission
					holder.parent.setOnClickListener(new IsPendingClickListener(msisdn));
					
				} else {
					
					// nonfriend number - click to request permission
					holder.star.setVisibility(View.INVISIBLE);
					holder.parent.setOnClickListener(new NonFriendClickListener(msisdn));
					
				}
				
			} else {
				// invalid number
				 holder.parent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						invalidNumber();
					}
				});	
			}

			// The status line and divider are shown only when a personalized message exists;
			// otherwise they keep their visibility from the layout.
			if (cd.getPersonalizedMsg() != null) {
				holder.status.setText(cd.getPersonalizedMsg());
				holder.statusContainer.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.VISIBLE);
			}
			
			// layout type
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// Margins are in pixels: 30 on the left and right, 15 on the top and bottom.
			layoutParams.setMargins(30, 15, 30, 15);			
			parentLayout.addView(vi, layoutParams);
		}	
		
	}
	
	private Boolean isMobileNumber(String msisdn) {
		// The pattern matches numbers starting with "601" or "01". For example, "60123456789" and
		// "0123456789" match, while "+60123456789" and "0312345678" do not.
		String regex = "^601.*|^01.*";
		
		return msisdn.matches(regex);
	}
	
	private void invalidNumber() {
		Toast.makeText(ViewContactActivity.this, R.string.invalid_number, Toast.LENGTH_LONG).show();
	}
	
	private void isFriendNumber() {
		Toast.makeText(ViewContactActivity.this, R.string.is_friend_number, Toast.LENGTH_LONG).show();
	}
	
	private SendPermissionResponder getContextAsSendResponder() {
		return this;
	}
	
	private CancelPermissionResponder getContextAsCancelResponder() {
		return this;
	}
	
	private void createNonFriendDialog(final View view, final String msisdn) {
		
		// There is a single item, so the switch handles only index 0.
		final CharSequence[] items = {"Permission Request"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msisdn);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	switch (item) {
		    
		    	case 0:
		    		// The row and number are saved before the task runs, because permissionSent
		    		// reads them to update the right row.
		    		tempView = view;
		    		tempMsisdn = msisdn;
		    		new SendPermissionAsyncTask(getContextAsSendResponder(), app.getAuthToken(), app.getPhoneNumber(), tempMsisdn)
		    			.execute();
		    		break;		    		
		    	}
		    	
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void createCancelDialog(final View v, final String msisdn) {
		// Index 1 ("OK") has no case, so choosing it just closes the dialog.
		final CharSequence[] items = {"Cancel Request", "OK"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Permission Request Pending");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	switch (item) {
		    	
		    	case 0:	    		
	    			// These are stored before confirmation because permissionCancelled uses them
	    			// after the cancel task finishes.
	    			tempMsisdn = msisdn;
	    			tempView = v;
	    			createRemoveDialog(msisdn);
		    		break;
		    	}
		    	
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
			
	}
	
	private void createRemoveDialog(final String msisdn) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Remove " + msisdn + "?");
		builder.setMessage(R.string.remove_pending_request_confirmation);
		builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
    			new CancelPermissionAsyncTask(getContextAsCancelResponder(), app.getAuthToken(), app.getPhoneNumber(), msisdn, app).execute();
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void sendingPermission() {
		isLoading = true;
		// This is the send task's start hook: it marks loading and shows an indeterminate progress
		// dialog, which is kept so the finish callback can dismiss it.
		mDialog = setProgressDialog("Loading...");
	}

	@Override
	public void permissionSent(Result result) {
		isLoading = false;
		if (mDialog != null)		
			mDialog.dismiss();
		
		// A null result only dismisses the dialog and leaves the row unchanged.
		if (result != null) {
		
			ErrorCode err = ErrorCode.getCode(result.getResultCode());
			PhoneDetailViewHolder vh = (PhoneDetailViewHolder) tempView.getTag();
			
			// On SUCCESS the row switches to the pending star and pending listener, so the next
			// tap offers cancellation. MULTIPLE_PERMISSION_REQ_ERROR instead opens the cancel
			// dialog for the same number. Other codes only show a toast.
			switch (err) {
			case SUCCESS:
				Toast.makeText(ViewContactActivity.this, R.string.permission_request_sent, Toast.LENGTH_SHORT).show();
				vh.star.setImageResource(R.drawable.star_pending);
    			vh.star.setVisibility(View.VISIBLE);
    			vh.parent.setOnClickListener(new IsPendingClickListener(tempMsisdn));
    			break;
			case INVALID_TARGET_TELCO:
				Toast.makeText(ViewContactActivity.this, "Invalid Telco", Toast.LENGTH_LONG).show();
				break;
			case MULTIPLE_PERMISSION_REQ_ERROR:
				createCancelDialog(tempView, tempMsisdn);
				break;
			default:
				Toast.makeText(ViewContactActivity.this, R.string.permission_request_eror, Toast.LENGTH_SHORT).show();
				break;
			}
			
		}
	}
	
	private ProgressDialog setProgressDialog(String message) {
		// The progress dialog has an empty title and an indeterminate spinner.
		return ProgressDialog.show(this, "", message, true);
	}

	@Override
	public void cancellingPermission() {
		isLoading = true;
		// This is the cancel task's start hook, mirroring sendingPermission.
		mDialog = setProgressDialog("Loading...");
	}

	@Override
	public void permissionCancelled(Result result) {
		isLoading = false;
		if (mDialog != null)		
			mDialog.dismiss();
		
		// Any exception thrown while handling the result is caught here, and the row keeps its
		// current state.
		try {
			if (result != null) {	
				ErrorCode err = ErrorCode.getCode(result.getResultCode());
	
				// Only SUCCESS changes anything: the star is hidden and the row again requests
				// permission when tapped. Other codes leave the row as it was and show nothing.
				switch (err) {
				case SUCCESS:
					Toast.makeText(ViewContactActivity.this, "Permission Request Cancelled", Toast.LENGTH_SHORT).show();
					PhoneDetailViewHolder vh = (PhoneDetailViewHolder) tempView.getTag();
					vh.star.setVisibility(View.INVISIBLE);
					vh.parent.setOnClickListener(new NonFriendClickListener(tempMsisdn));
					break;
				}
			}
		} catch  (Exception e) {}
	}
	
	/**
	 * This is the listener for pending rows. It keeps its own number, so it does not rely on
	 * tempMsisdn when the cancel dialog opens.
	 */
	private class IsPendingClickListener implements OnClickListener {

		private String msisdn;
		
		public IsPendingClickListener(String msisdn) {
			this.msisdn = msisdn;
		}
		
		@Override
		public void onClick(View v) {
			// Taps are ignored while a task is running, so two requests cannot overwrite tempView
			// and tempMsisdn at the same time.
			if (!isLoading)
				createCancelDialog(v, msisdn);
		}
		
	}
	
	/**
	 * This is the listener for non-friend rows. permissionCancelled also reinstalls it after a
	 * successful cancellation.
	 */
	private class NonFriendClickListener implements OnClickListener {

		private String msisdn;
		
		public NonFriendClickListener(String msisdn) {
			this.msisdn = msisdn;
		}
		
		@Override
		public void onClick(View v) {
			if (!isLoading)
				createNonFriendDialog(v, msisdn);
		}
		
	}

}
