/*
 * Shows the phone-book contacts that have a phone number, and marks each number and each contact
 * with its friend status from the server. refreshData posts the user's number to the contact
 * mapping endpoint on a background task and builds a number-to-User map from the reply.
 * finishMappingContact then reads the address book off the UI thread through getContactMap and
 * copies the result into the contactMasters list behind the adapter. If the request fails, the
 * address book is still loaded, but with no friend marks. A broadcast receiver, registered between
 * onResume and onPause, triggers the same refresh, and unless the contacts feature flag is 1 the
 * screen shows only a disabled layout.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbeza.app.android.ff.adapter.ContactListAdapter;
import com.pelbeza.app.android.ff.util.ValidationUtil;
import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.ff.api.common.Constants;
import com.pelbeza.ff.api.model.ContactDetail;
import com.pelbeza.ff.api.model.ContactMapping;
import com.pelbeza.ff.api.model.ContactMaster;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class ContactActivity extends Activity {
	
	/**
	 * Request code for the system insert-contact screen; onActivityResult only forwards to the
	 * superclass, so it is never checked.
	 */
	private static final int ADD_CONTACT = 1;

	private FriendFinderApplication app;
	
	private BroadcastReceiver mIntentReceiver;
	private IntentFilter mIntentFilter;
	
	// filter for the contact list
	private EditText search;
	// contact list
	private ListView list;
	
	private ContactListAdapter contactAdapter;
	/**
	 * Set only when the activity is started with extra "parent" equal to "tab"; otherwise it stays
	 * null, which is why every progress and security-check call on it is null-guarded.
	 */
	private FriendFinderActivity parent = null;
	
	/**
	 * The same list object is handed to contactAdapter in setUpView, and every later load clears
	 * and refills it in place and then calls forceReload, rather than assigning a new list.
	 */
	private ArrayList<ContactMaster> contactMasters = new ArrayList<ContactMaster>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (FriendFinderApplication) getApplication();
		
		// When the feature is off, no views, adapter or receiver are created, so onResume, onPause
		// and the menu repeat this check before touching any of them.
		if (app.getContactsFeature() == 1) {
			setContentView(R.layout.all);
			setUpView();
			
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
				String parentString = extras.getString("parent");
				
				if (parentString != null && parentString.equals("tab")) {
					// getParent returns the hosting activity when this one is embedded, as in a
					// tab host; the cast expects that host to be a FriendFinderActivity.
					this.parent = (FriendFinderActivity) this.getParent();
				}
			}
			
			initializeBroadcastListener();
		}
		else {
			setContentView(R.layout.disabled);
		}
		
	}
	
	private void setUpView() {
		
		View header = getLayoutInflater().inflate( R.layout.friends_list_header, null );
		
		list = (ListView) findViewById( android.R.id.list );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// A header view is added below, so the row is read through list.getItemAtPosition,
				// which goes through the header-aware wrapper adapter, instead of indexing
				// contactMasters by position.
				ContactMaster cm = (ContactMaster)list.getItemAtPosition(position);
				viewContact(cm); 
			}
			
		});
		
		header.setOnClickListener(null);
		list.addHeaderView( header );
		
		search = (EditText) findViewById (R.id.friends_list_search_bar);
		
		contactAdapter = new ContactListAdapter( contactMasters, this );
		list.setAdapter( contactAdapter );
		
		search.addTextChangedListener( new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				
			}
			
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
				
			}
			
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// Each change reruns the adapter's filter with the whole current text of the
				// search bar, not just the typed characters.
				contactAdapter.getFilter().filter( s );
				
			}
		});
		
		// Rows stay unclickable until finishMappingContact succeeds with a server mapping; the
		// fallback load after a failed request fills the rows but leaves the list disabled.
		list.setEnabled(false);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		if (app.getContactsFeature() == 1) {
			// The receiver and filter exist only if onCreate ran initializeBroadcastListener under
			// the same feature check, and onPause unregisters with the same condition, keeping the
			// two calls paired.
			registerReceiver(mIntentReceiver, mIntentFilter);

			// Every resume starts a network refresh, including the first one right after onCreate
			// and each return from the add-contact or settings screens.
			refreshData();
		}
		
	}
	
	@Override
	protected void onPause() {
		
		if (app.getContactsFeature() == 1) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so this must mirror the condition used in onResume.
			unregisterReceiver(mIntentReceiver);
		}
		
		super.onPause();
		
	}
	
	private void initializeBroadcastListener() {
		mIntentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Compared with the same action string that the filter below registers.
				if ("com.pelbeza.app.android.ff.BROADCAST".equals(action)) {
					refreshData();
				}

			}

		};

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.pelbeza.app.android.ff.BROADCAST");
	}
	
	private void viewContact(ContactMaster cm) {
		Intent intent = new Intent(this, ViewContactActivity.class);
		intent.putExtra("contact",cm);
		startActivity(intent);
	}
	
	/**
	 * Builds one ContactMaster per contact, in display-name order, with one ContactDetail per
	 * phone row. With a null mapping, or a mapping without a friend map, no friend flags are set;
	 * otherwise each normalized number is looked up in the friend map. It runs one extra
	 * content-provider query per contact, and both callers run it inside background tasks.
	 */
	private ArrayList<ContactMaster> getContactMap(ContactMapping cm) {
			
		Map<String, User> friendMap = null;
		
		if (cm != null) {
			friendMap = cm.getFriendMap();
		}
		
		String[] PROJECTION = new String[] {
			      ContactsContract.Contacts._ID, 
			      ContactsContract.Contacts.DISPLAY_NAME,
			      ContactsContract.Contacts.HAS_PHONE_NUMBER,
			};
		
		// Keeps only contacts flagged as having a phone number, so the per-contact phone query
		// below is expected to return rows.
		String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'";
		
		Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		ArrayList<ContactMaster> masters = new ArrayList<ContactMaster>();
		
		while (people.moveToNext()) {
			ContactMaster cMaster = new ContactMaster();
			String contactName = null;
			String contactId = null;
			// pmSet keeps the personalized message of the first matched number. masterFriendSet is
			// set only by an active match: a pending number followed by an active one marks the
			// contact 2, then 1; once the contact is 1, a later pending number leaves it 1.
			Boolean pmSet = false;
			Boolean masterFriendSet = false;
			
			int nameFieldColumnIndex = people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int idFieldColumnIndex = people.getColumnIndex(ContactsContract.Contacts._ID);
			
			contactName = people.getString(nameFieldColumnIndex);
			contactId = people.getString(idFieldColumnIndex);
			
			cMaster.setName(contactName);

			// Selects this contact's phone rows by the id read from the outer cursor; all columns
			// are requested, and NUMBER and TYPE are then read by column name.
			Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + contactId, null, null);
			
			ArrayList<ContactDetail> details = new ArrayList<ContactDetail>();
			
			while (phones.moveToNext()) {
				ContactDetail cDetail = new ContactDetail();
				
				String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int contactType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				// The characters in "-()+ " are stripped and the result passed through
				// validateMsisdn, so a friend is recognized only when the server's msisdn equals
				// this normalized string exactly.
				String numberVal = ValidationUtil.cleanUp(phoneNumber,"-()+ ",false);
				numberVal = ValidationUtil.validateMsisdn(numberVal);
				
				cDetail.setContactNo(numberVal);
				
			    // Types not listed here, such as custom or pager numbers, leave the detail's
			    // contact type unset.
			    switch (contactType) {
			        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			            //home
			        	cDetail.setContactType("Home");
			            break;
			        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			            //mobile
			        	cDetail.setContactType("Mobile");
			            break;
			        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			            //work
			        	cDetail.setContactType("Work");
			            break;
			        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			            //fax
			        	cDetail.setContactType("Fax");
			            break;
			        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			            //fax
			        	cDetail.setContactType("Fax");
			            break;
			        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			            //company
			        	cDetail.setContactType("Company");
			            break;
			        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			            //other
			        	cDetail.setContactType("Other");
			            break;
			     }
			  
			    // Check if is friend
			    if (friendMap != null) {
			    	
				    // Each detail is marked 1 for an active friend, 2 for pending and 0 for a
				    // number absent from the map; a number present with any other status gets no
				    // isFriend value here.
				    if (friendMap.containsKey(numberVal)) {
				    	
				    	int status = friendMap.get(numberVal).getStatus();
				    	
				    	if (status == Constants.STATUS_ACTIVE) {
				    		
				    		cDetail.setIsFriend(1);
				    		
				    		if (!masterFriendSet) {
				    			cMaster.setMasterIsFriend(1);
				    			masterFriendSet = true;
				    		}
				    		
				    		if (!pmSet) {
				    			cMaster.setMasterPersonalizedMsg((friendMap.get(numberVal)).getPersonalizedMsg());
				    			pmSet = true;
				    		}
				    	}
				    	else if (status == Constants.STATUS_PENDING) {
				    		
				    		cDetail.setIsFriend(2);
				    		
				    		if (!masterFriendSet) {
				    			cMaster.setMasterIsFriend(2);
				    		}
				    		
				    		if (!pmSet) {
				    			cMaster.setMasterPersonalizedMsg((friendMap.get(numberVal)).getPersonalizedMsg());
				    			pmSet = true;
				    		}
				    	}
				    } 
				    else {
				    	cDetail.setIsFriend(0);
				    }
			    }

			    details.add(cDetail);
			    
			}
			
			// The phone cursor is closed before moving to the next contact, so only one
			// per-contact cursor is open at a time.
			phones.close();
			
			cMaster.setContactDetails(details.toArray(new ContactDetail[0]));
			masters.add(cMaster);
			
		}
		
		people.close();
		
		return masters;
		
	}
	
	/**
	 * The first task returns null on any failure. Its completion either hands the mapping to
	 * finishMappingContact or, on null, starts a second task that loads contacts without friend
	 * data. parent.securityCheck runs as soon as either follow-up task is started, not after the
	 * contacts have loaded.
	 */
	private void refreshData() {
		
		new GenericAsyncTask<Void, Void, ContactMapping>( new GenericAsyncTask.TaskMaster<Void, Void, ContactMapping>() {

			@Override
			public ContactMapping taskOperation( Void... arg ) {
				ContactMapping mapping = null;
				
				try {
	
					String URL = "https://friendfinder.example:18080/ffapp/api/contact/mapping";
					ContactMapping map = new ContactMapping();
					map.setServiceId(1);
					map.setChannelId(7);
					map.setSourceMsisdn(app.getPhoneNumber());
	
					HttpHeaders headers = new HttpHeaders();
					// The stored token is decrypted on each request and sent in the authToken
					// header.
					headers.add("authToken", CryptoUtil.decrypt(app.getAuthToken()));
					headers.setAccept( Collections.singletonList( new MediaType( "application", "json" ) ) );
					HttpEntity<ContactMapping> requestEntity = new HttpEntity<ContactMapping>(map, headers);
					
					// Create a new RestTemplate instance
					RestTemplate restTemplate = new RestTemplate( new HttpComponentsClientHttpRequestFactory()	);
					// The Gson converter writes the ContactMapping body as JSON and reads the
					// reply into a User array.
					restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
					ResponseEntity<User[]> res = restTemplate.exchange( URL, HttpMethod.POST, requestEntity, User[].class);
					
					if( res.getStatusCode().value() == 401 )
						app.setRegistered(false);
					
					// A new mapping is returned instead of the request object, carrying the same
					// ids and number plus the friend map built below.
					mapping = new ContactMapping();
					mapping.setServiceId(1);
					mapping.setChannelId(7);
					
					mapping.setSourceMsisdn(app.getPhoneNumber());
					
					User[] users = res.getBody();
					// With a null body the mapping has no friend map, so getContactMap lists
					// contacts but marks no friends.
					if (users != null) {
					
						Map<String, User> conMap = new HashMap<String, User>();
					
						for (User user : users) {
							
							// Keyed by msisdn; if two users in the reply share one msisdn, the
							// later one replaces the earlier.
							conMap.put(user.getMsisdn(), user);
							
						}
						
						mapping.setFriendMap(conMap);
						
					}
				}
				catch (HttpClientErrorException hce) {
					// A 401 clears the registered flag, and every failure returns null, which
					// sends taskCompleted down the fallback load.
					if( hce.getStatusCode().value() == 401 )
						app.setRegistered(false);
					mapping = null;
				}
				catch( Exception e ) {
					mapping = null;
				}
				
				return mapping;
				
			}
	
			@Override
			public void taskStarted() {
				
				if (parent != null) {
					parent.progressOn();
				}
				
			}

			@Override
			public void taskCancelled() {}

			@Override
			public void taskUpdated(Void... arg0) {}

			@Override
			public void taskCompleted(ContactMapping cm) {
				
				if (parent != null) {
					parent.progressOff();
				}
				
				if( cm != null ) {
					finishMappingContact(cm);
				} else {
					
					// the address book is read off the UI thread, as finishMappingContact does
					new GenericAsyncTask<Void, Void, ArrayList<ContactMaster>>( new GenericAsyncTask.TaskMaster<Void, Void, ArrayList<ContactMaster>>() {
						@Override
						public ArrayList<ContactMaster> taskOperation(Void... params) {
							return getContactMap(null);
						}
						@Override
						public void taskStarted() {}
						@Override
						public void taskCancelled() {}
						@Override
						public void taskUpdated(Void... arg0) {}
						@Override
						public void taskCompleted(ArrayList<ContactMaster> masters) {
							// The fallback replaces the list contents but leaves contactChanged
							// and the list's enabled state as they were.
							contactMasters.clear();
							contactMasters.addAll(masters);
							contactAdapter.forceReload();
						}
					}).execute();
					
				}	
				
				if (parent != null) {
					parent.securityCheck();
				}
			}
		}).execute();

		
	}
	
	/**
	 * On success it clears the application's contactChanged flag, replaces the list contents and
	 * enables row clicks; if getContactMap throws, the null result leaves the current list and its
	 * enabled state untouched.
	 */
	private void finishMappingContact(ContactMapping cm) {
		
		new GenericAsyncTask<Void, Void, ArrayList<ContactMaster>>( new GenericAsyncTask.TaskMaster<Void, Void, ArrayList<ContactMaster>>() {
			
			@Override
			public ArrayList<ContactMaster> taskOperation(Void... params) {
				ArrayList<ContactMaster> masters = null;
				
				try {
					
					masters = getContactMap(cm);
					
				} catch (Exception e) {
					
					masters = null;
					
				}
				
				return masters;
				
			}
			
			@Override
			public void taskStarted() {
				
				// Progress is switched on again here because refreshData's completion switched it
				// off just before starting this task.
				if (parent != null) {
					parent.progressOn();
				}
				
			}
			
			@Override
			public void taskCancelled() {}

			@Override
			public void taskUpdated(Void... arg0) {}

			@Override
			public void taskCompleted(ArrayList<ContactMaster> cm) {
					
				if (parent != null) {
					parent.progressOff();
				}
				
				if (cm != null) {
					
					app.setContactChanged(false);
					contactMasters.clear();
					contactMasters.addAll(cm);
					contactAdapter.forceReload();
					
					list.setEnabled(true);
					
				}
				
			}
		}).execute();
		
	}
	
	/**
	 * The result of the insert-contact and settings screens is not used; new contacts show up
	 * through the refresh that onResume runs on return.
	 */
	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    super.onActivityResult( requestCode, resultCode, data );
    }
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		
		// The menu is inflated only when the feature is on.
		if (app.getContactsFeature() == 1) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate( R.menu.contact_menu, menu );
		}
		
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		boolean result = true;
		
		switch( item.getItemId() ) {

			case R.id.add_menu:
				Intent intent2 = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		        startActivityForResult(intent2,ADD_CONTACT);
		        break;
			case R.id.refresh_menu:
				// Runs the same full server-then-address-book refresh used on resume.
				refreshData();
				break;
			case R.id.settings_menu:
				Intent intent = new Intent( this, SettingActivity.class );
				startActivityForResult( intent, 0 );
				break;
			default:
			result = super.onOptionsItemSelected( item );
		}
		
		return result;
		
	}
	
}
