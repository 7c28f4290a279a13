/*
 * Lets the user view and edit one friend's delivery schedule, where the friend arrives as the
 * "friend" intent extra. onCreate builds the views with the controls disabled, then starts
 * initialize(). That task loads the auto and weekday time-slot lists and then chains
 * initializeSetting(), which loads the friend's saved setting and enables the controls. The
 * checkeds array is shared by the day dialog, the day label and save(). The tslot array is shared
 * by the list adapter and save(). The changed flag decides whether Back asks to save, and
 * loadingOperation counts running tasks so the progress bar stays visible until all of them end.
 */
package com.pelbeza.app.android.ff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.ff.adapter.SchedulerListAdapter;
import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.ff.api.common.ArCalendar;
import com.pelbeza.ff.api.common.ArType;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.common.TimeSlot;
import com.pelbeza.ff.api.model.ArInfo;
import com.pelbeza.ff.api.model.ArTimeSlot;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Also implements the list adapter's callback, so a tap on a list row reaches listItemClicked()
 * and can switch the schedule on.
 */
public class SchedulerActivity extends ListActivity implements SchedulerListAdapter.SchedulerListCallback {

	/**
	 * Selector passed to populateList(): SCHEDULE_AUTO shows autoTimes read-only, and
	 * SCHEDULE_NO_AUTO shows weekdayTimes editable.
	 */
	private static final int SCHEDULE_AUTO = 0;
	private static final int SCHEDULE_NO_AUTO = 1;
	/**
	 * Ids for the showDialog()/onCreateDialog() mechanism. DIALOG_SET_TIME_SLOT and
	 * DIALOG_SET_DAY_SELECTION also serve as values of tempErrorCode.
	 */
	private static final int DIALOG_DAY_CHOOSER = 1;
	private static final int DIALOG_CHANGED_SAVE = 2;
	private static final int DIALOG_INITIAL_MESSAGE = 3;
	private static final int DIALOG_SET_TIME_SLOT = 4;
	private static final int DIALOG_SET_DAY_SELECTION = 5;

	private CheckBox schedulerAutoCheck;
	private RelativeLayout schedulerAutoLayout;
	private RelativeLayout schedulerDaySelectorLayout;
	private LinearLayout schedulerDisabler;
	private ListView list;
	private TextView title;
	private ProgressBar progress;
	private TextView daySelectorText;
	private Button onOffButton;
	private Button saveButton;
	
	/**
	 * Array behind the current list adapter, rebuilt by populateList(). It holds the same
	 * FFTimeSlot objects as autoTimes or weekdayTimes, so flags set through it stay on those
	 * lists, and save() reads activation from it.
	 */
	private FFTimeSlot[] tslot;
	/**
	 * Slots from the second entry of the time-slot response; each starts deactivated.
	 */
	private ArrayList<FFTimeSlot> weekdayTimes = new ArrayList<FFTimeSlot>();
	/**
	 * Slots from the first entry of the time-slot response; each starts activated. For
	 * AUTO_SCHEDULE settings they are replaced by the server's saved times.
	 */
	private ArrayList<FFTimeSlot> autoTimes = new ArrayList<FFTimeSlot>();
	final CharSequence[] daysItems = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
	/**
	 * One flag per entry of daysItems, index 0 = Monday through 6 = Sunday. Android's multi-choice
	 * dialog writes the user's toggles straight into this array.
	 */
	final boolean[] checkeds = new boolean[7];
	private TreeSet<ArCalendar> everyDaysCal = new TreeSet<ArCalendar>();
	/**
	 * Delivery days of the auto schedule. It is first filled from the time-slot response, then
	 * replaced by the saved days when the setting is AUTO_SCHEDULE. save() sends it unchanged in
	 * auto mode.
	 */
	private TreeSet<ArCalendar> autoDaysCal = new TreeSet<ArCalendar>();
	private Friend friend;
	/**
	 * Set by almost every UI action and reset only at the end of initializeSetting(); decides
	 * whether Back shows the save prompt and whether save() posts at all.
	 */
	private Boolean changed = false;
	private SchedulerListAdapter slAdapter;
	private FriendFinderApplication app;
	private Boolean isOn = false;
	/**
	 * Promo texts and "may show" flags. Both flags stay false until initializeSetting() finishes,
	 * so clicks made during loading skip the promo dialogs.
	 */
	private String defaultPromo = "";
	private String personalizedPromo = "";
	private Boolean canOpenDefaultPromo = false;
	private Boolean canOpenPersonalizedPromo = false;
	private ProgressDialog mDialog;
	
	/**
	 * Count of tasks that have called progressOn() without a matching progressOff().
	 */
	private int loadingOperation;

	/**
	 * Written on the background thread by save() validation, read in taskCompleted to choose which
	 * dialog explains a null result; 0 means a network or server failure.
	 */
	private int tempErrorCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduler);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			friend = (Friend) extras.getSerializable("friend");
		}
		
		app = (FriendFinderApplication) getApplication();
		
		everyDaysCal.add(ArCalendar.MONDAY);
		everyDaysCal.add(ArCalendar.TUESDAY);
		everyDaysCal.add(ArCalendar.WEDNESDAY);
		everyDaysCal.add(ArCalendar.THURSDAY);
		everyDaysCal.add(ArCalendar.FRIDAY);
		everyDaysCal.add(ArCalendar.SATURDAY);
		everyDaysCal.add(ArCalendar.SUNDAY);

		// Views must exist before initialize() because its callbacks write into them.
		setUpViews();
		initialize();
	}

	/**
	 * Fetches the available time slots in the background and fills autoTimes, weekdayTimes and
	 * autoDaysCal. Only on a non-null result does it chain initializeSetting(), so the two
	 * requests always run one after the other.
	 */
	private void initialize() {
		GenericAsyncTask<Void, Void, ArTimeSlot[]> call = new GenericAsyncTask<Void, Void, ArTimeSlot[]>(
				new GenericAsyncTask.TaskMaster<Void, Void, ArTimeSlot[]>() {

					@Override
					public ArTimeSlot[] taskOperation(Void... params) {
						ArTimeSlot[] slots = null;
						try {
							// The path ends with the user's own phone number; the 1 and 7 are the
							// same values save() sends as service id and channel id.
							String URL = "https://api.host.example:18080/ffapp/api/ar/timeslot/get/1/7/"
									+ app.getPhoneNumber();
							
							HttpHeaders headers = new HttpHeaders();
							// The stored token is decrypted for each request and sent as an
							// "authToken" header.
							headers.add("authToken", 
									CryptoUtil.decrypt(app.getAuthToken()));
							headers.setAccept(Collections.singletonList(new MediaType(
									"application", "json")));
							HttpEntity<?> requestEntity = new HttpEntity<Object>(
									headers);

							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							// Gson converter is added so the JSON body maps onto ArTimeSlot[].
							restTemplate.getMessageConverters().add(
									new GsonHttpMessageConverter());
							
							ResponseEntity<ArTimeSlot[]> ent = restTemplate.exchange(URL, HttpMethod.GET,
									requestEntity, ArTimeSlot[].class);

							slots = ent.getBody();
						} catch (HttpClientErrorException hcee) {
							// An HTTP 401 marks the app as no longer registered; this task and the
							// two other tasks handle the error the same way.
							if (hcee.getStatusCode().value() == 401) {
								app.setRegistered(false);
							}
							slots = null;
						} catch (Exception e) {
							slots = null;
						}
						return slots;
					}

					@Override
					public void taskStarted() {
						progressOn();
					}

					@Override
					public void taskCancelled() {
					}

					@Override
					public void taskUpdated(Void... values) {
					}

					@Override
					public void taskCompleted(ArTimeSlot[] result) {
						// Called before parsing so the progress count drops even if the body below
						// throws.
						progressOff();
						try {
							if (result != null) {
								// Expects at least two entries: index 0 is the auto schedule
								// (slots plus days) and index 1 the weekday slot list.
								ArTimeSlot arauto = result[0];
								ArTimeSlot arweek = result[1];
								for (String autoSlot : arauto.getList()) {
									FFTimeSlot tt = new FFTimeSlot(TimeSlot
											.getEnum(autoSlot), true);
									autoTimes.add(tt);
								}
								for (String weekSlot : arweek.getList()) {
									FFTimeSlot tt = new FFTimeSlot(TimeSlot
											.getEnum(weekSlot), false);
									weekdayTimes.add(tt);
								}
								for (String autoDay : arauto.getDay()) {
									// Days arrive as numeric strings mapped through
									// ArCalendar.getEnum. A non-number throws, and the catch below
									// then skips initializeSetting(), so the controls stay
									// disabled.
									int ad = Integer.parseInt(autoDay);
									ArCalendar calend = ArCalendar.getEnum(ad);
									autoDaysCal.add(calend);
								}
								
								initializeSetting();
							}
						} catch (Exception e) {
						} 
					}
				});
		call.execute();
	}
	
	/**
	 * Loads the friend's saved setting and applies it to the screen, then clears changed. The
	 * clear is needed because the performClick, toggle and setOnOff calls made while applying it
	 * all set changed to true.
	 */
	private void initializeSetting(){
		GenericAsyncTask<Void, Void, ArInfo> call = new GenericAsyncTask<Void, Void, ArInfo>(
				new GenericAsyncTask.TaskMaster<Void, Void, ArInfo>() {

					@Override
					public ArInfo taskOperation(Void... params) {
						ArInfo info = null;
						try {
							// Targets the pair of the user's number and the friend's msisdn.
							String URL = "https://api.host.example:18080/ffapp/api/ar/get/1/7/"
									+ app.getPhoneNumber()
									+ "/" + friend.getUser().getMsisdn();
							
							HttpHeaders headers = new HttpHeaders();
							headers.add("authToken", 
									CryptoUtil.decrypt(app.getAuthToken()));
							headers.setAccept(Collections.singletonList(new MediaType(
									"application", "json")));
							HttpEntity<?> requestEntity = new HttpEntity<Object>(
									headers);

							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							restTemplate.getMessageConverters().add(
									new GsonHttpMessageConverter());
							
							ResponseEntity<ArInfo> ent = restTemplate.exchange(URL, HttpMethod.GET,
									requestEntity, ArInfo.class);

							info = ent.getBody();
						} catch (HttpClientErrorException hcee) {
							if (hcee.getStatusCode().value() == 401) {
								app.setRegistered(false);
							}
							info = null;
						} catch (Exception e) {
						}
						return info;
					}

					@Override
					public void taskStarted() {
						progressOn();
					}

					@Override
					public void taskCancelled() {
					}

					@Override
					public void taskUpdated(Void... values) {
					}

					@Override
					public void taskCompleted(ArInfo result) {
						// On a null result the controls stay disabled from setUpViews(), yet
						// changed is still cleared and the progress count still drops below.
						if (result != null) {
							try {
								schedulerAutoCheck.setEnabled(true);
								schedulerAutoLayout.setEnabled(true);
								schedulerDaySelectorLayout.setEnabled(true);
								onOffButton.setEnabled(true);
								onOffButton.setVisibility(View.VISIBLE);
								ArType type = ArType.getCode(result.getType());
								switch (type) {
								// performClick checks the box and runs its listener. Since
								// canOpenDefaultPromo is still false at this point, that listener
								// calls toggleAutoSchedule(true), which sets isOn true. The lines
								// after then overwrite days and times with the saved values and
								// rebuild the list.
								case AUTO_SCHEDULE:
									schedulerAutoCheck.performClick();
									if (result.getDeliveryDays() != null) {
										fillChecks(result.getDeliveryDays());
									}
									formatDaySelectorText();
									
									autoTimes.clear();
									for (TimeSlot tss : result.getTimes()) {
										autoTimes.add(new FFTimeSlot(tss, true));
									}
									
									populateList(SCHEDULE_AUTO);
									if (result.getDeliveryDays() != null) {
										autoDaysCal = result.getDeliveryDays();
									}
									title.setText(R.string.auto);
									break;
								case MANUAL_SCHEDULE:
									// Clears checkeds and shows the weekday list; fillChecks then
									// restores the saved days.
									toggleAutoSchedule(false);
									if (result.getDeliveryDays() != null) {
										fillChecks(result.getDeliveryDays());
									}
									formatDaySelectorText();
									title.setText(R.string.manual);
									break;
								default:
									break;
								}
								
								TreeSet<TimeSlot> loadedTimeSlots = result.getTimes();
								// Marks the saved slots as activated in whichever list
								// populateList() last installed.
								precheckTimeSlot(loadedTimeSlots);
								
								saveButton.setEnabled(true);
								
								// check feature availability
								if (app.getManualSchedulerFeature() != 1) {
									if (!schedulerAutoCheck.isChecked()) {
										schedulerAutoCheck.performClick();
									}
									
									schedulerAutoCheck.setEnabled(false);
									schedulerAutoLayout.setEnabled(false);
								} else if (app.getAutoSchedulerFeature() != 1) {
									if (schedulerAutoCheck.isChecked()) {
										schedulerAutoCheck.performClick();
									}
									
									schedulerAutoCheck.setEnabled(false);
									schedulerAutoLayout.setEnabled(false);
								}
								
								// Applied after every performClick above, so the server's on/off
								// state replaces the true that the click listeners set.
								setOnOff(result.getIsOn() == 1);
								
								Map<String, String> promo = result.getPromoInfo();
								if (promo != null) {
									// The promo map is keyed by the type code written as a string,
									// for example the code of AUTO_SCHEDULE.
									defaultPromo = promo.get(ArType.AUTO_SCHEDULE.getCode()+"");
									personalizedPromo = promo.get(ArType.MANUAL_SCHEDULE.getCode()+"");
									canOpenDefaultPromo = app.canShowDefaultPromo();
									canOpenPersonalizedPromo = app.canShowPersonalizedPromo();
								} else {
									canOpenDefaultPromo = false;
									canOpenPersonalizedPromo = false;
								}
								
							} catch (Exception e) {
							} 
						}
						changed = false;
						progressOff();
					}
				});
		call.execute();
	}
	
	/**
	 * Rebuilds checkeds from a day set. Every flag is cleared first, so absent days end unchecked.
	 * Example: {MONDAY, SUNDAY} gives true only at indexes 0 and 6.
	 */
	private void fillChecks(TreeSet<ArCalendar> cals) {
		for (int i = 0; i < checkeds.length; i++) {
			checkeds[i] = false;
		}
		for (ArCalendar day : cals) {
			switch(day) {
			case SUNDAY:
				checkeds[6] = true;
				break;
			case MONDAY:
				checkeds[0] = true;
				break;
			case TUESDAY:
				checkeds[1] = true;
				break;
			case WEDNESDAY:
				checkeds[2] = true;
				break;
			case THURSDAY:
				checkeds[3] = true;
				break;
			case FRIDAY:
				checkeds[4] = true;
				break;
			case SATURDAY:
				checkeds[5] = true;
				break;
			default:
			}
		}
	}
	
	/**
	 * Builds the day label from checkeds. Example: Tue and Fri give ", Tue, Fri", and the leading
	 * ", " is cut to "Tue, Fri". If Mon is set the text starts with "Mon" and nothing is cut. No
	 * day gives "Off", the exact text that save() tests.
	 */
	private void formatDaySelectorText() {
		String days = "";
		if (checkeds[0]) {
			days += "Mon";
		}
		if (checkeds[1]) {
			days += ", Tue";
		}
		if (checkeds[2]) {
			days += ", Wed";
		}
		if (checkeds[3]) {
			days += ", Thu";
		}
		if (checkeds[4]) {
			days += ", Fri";
		}
		if (checkeds[5]) {
			days += ", Sat";
		}
		if (checkeds[6]) {
			days += ", Sun";
		}
		if (days.equals("")) {
			days = "Off";
		} else {
			if (days.substring(0,2).equals(", ")) {
				days = days.substring(2);
			}
		}
		daySelectorText.setText(days);
	}
	
	/**
	 * Activates each FFTimeSlot in tslot whose slot is in the set, matched by reference. It stops
	 * at the first match per slot, then has the adapter redraw so the flags show.
	 */
	private void precheckTimeSlot(TreeSet<TimeSlot> slotMap) {
		if (slotMap != null) {
			for (TimeSlot ts : slotMap) {
				for (FFTimeSlot fts : tslot) {
					if (ts == fts.getTimeSlot()) {
						fts.setActivated(true);
						break;
					}
				}
			}
		}
		
		if (slAdapter != null) {
			slAdapter.forceReload();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		// Resets the task counter on each resume. A later progressOff() can take it below zero,
		// which still hides the bar because the test is <= 0.
		loadingOperation = 0;
		super.onResume();
	}

	public void onBackPressed() {
		// With unsaved edits, Back opens the save, don't save or cancel prompt instead of leaving.
		if (changed) {
			showDialog(DIALOG_CHANGED_SAVE);
		} else {
			super.onBackPressed();
		}
	}

	private void setUpViews() {
		title = (TextView) findViewById(R.id.page_title);
		title.setText(R.string.scheduler_title);

		progress = (ProgressBar) findViewById(R.id.progressBar1);

		saveButton = (Button) findViewById(R.id.schedule_save_button);

		schedulerAutoLayout = (RelativeLayout) findViewById(R.id.scheduler_auto_layout);
		
		schedulerDaySelectorLayout = (RelativeLayout) findViewById(R.id.scheduler_day_selector_layout);
		
		schedulerAutoCheck = (CheckBox) findViewById(R.id.scheduler_auto);

		schedulerDisabler = (LinearLayout) findViewById(R.id.scheduler_disabler);

		daySelectorText = (TextView) findViewById(R.id.day_selector_text);
		
		onOffButton = (Button) findViewById(R.id.on_off_button);
		
		// These stay disabled until initializeSetting() gets a setting, so the user cannot edit
		// before the data arrives.
		schedulerAutoCheck.setEnabled(false);
		schedulerAutoLayout.setEnabled(false);
		schedulerDaySelectorLayout.setEnabled(false);
		onOffButton.setEnabled(false);
		
		list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				save();
			}
		});

		onOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOnOff();
			}
		});
		
		// A tap on the row behaves like a tap on the checkbox itself, including its listener.
		schedulerAutoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				schedulerAutoCheck.performClick();
			}
		});

		schedulerDaySelectorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking days switches to the manual schedule: an auto box is unchecked through
				// its listener, and an off schedule is switched on. The personalized promo, if
				// allowed and non-empty, is shown before the day dialog.
				if (schedulerAutoCheck.isChecked()) {
					schedulerAutoCheck.performClick();
				} else {
					if (!isOn) {
						setOnOff(true);
					}
				}
				
				if (personalizedPromo == null) {
					personalizedPromo = "";
				}
				
				if (canOpenPersonalizedPromo && !personalizedPromo.equals("")) {
					showPersonalizedDialog();
				} else {
					showDisplayDayDialog();
				}
			}
		});
		
		schedulerAutoCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isOn) {
					setOnOff(true);
				}
				
				// When the listener runs, isChecked() already reports the new state. Checking goes
				// through the default promo when it is allowed and non-empty; unchecking goes
				// straight to manual mode.
				if (schedulerAutoCheck.isChecked()) {
					if (defaultPromo == null) {
						defaultPromo = "";
					}
					
					if (canOpenDefaultPromo && !defaultPromo.equals("")) {
						showDefaultDialog();
					} else {
						toggleAutoSchedule(true);
					}
				} else {
					toggleAutoSchedule(false);
				}
			}
		});

		// Save stays disabled until initializeSetting() applies a loaded setting.
		saveButton.setEnabled(false);
	}

	/**
	 * Adapter callback: a row tap switches the schedule on if it was off.
	 */
	public void listItemClicked() {
		if (!isOn) {
			setOnOff(true);
		}
	}
	
	private void toggleOnOff() {
		if (isOn) {
			setOnOff(false);
		} else {
			setOnOff(true);
		}
	}
	
	/**
	 * Marks changed even when the state does not change, and updates the button's label and
	 * background to match.
	 */
	private void setOnOff(Boolean isOn) {
		changed = true;
		
		if (isOn) {
			onOffButton.setText(R.string.on);
			onOffButton.setBackgroundResource(R.drawable.toggle_on_button);
		} else {
			onOffButton.setText(R.string.off);
			onOffButton.setBackgroundResource(R.drawable.toggle_off_button);
		}
		this.isOn = isOn;
	}
	
	/**
	 * Shows the default-schedule promo once for this activity by clearing canOpenDefaultPromo.
	 * Auto mode is applied only on OK. Ticking the dialog's checkbox calls
	 * app.setDefaultPromo(false).
	 */
	private void showDefaultDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.promo,
	                                   (ViewGroup) findViewById(R.id.layout_root));
	    final TextView promoText = (TextView) layout.findViewById(R.id.promo_text);
	    final CheckBox promoCheck = (CheckBox) layout.findViewById(R.id.promo_check);
	    promoText.setText(defaultPromo);
	    
		AlertDialog.Builder defaultDialog = new AlertDialog.Builder(this);
		defaultDialog.setCancelable(false)
							.setTitle("Default Scheduler")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           	   public void onClick(DialogInterface dialog, int which) {
				           		  canOpenDefaultPromo = false;
				           		  toggleAutoSchedule(true);
				           		  if (promoCheck.isChecked()) {
				           			  app.setDefaultPromo(false);
				           		  }
				           		   
				           	   }
				           	})
				           	.setView(layout);
		defaultDialog.create().show();
	}
	
	/**
	 * Same pattern for the personalized promo. OK goes on to the day chooser, so the promo always
	 * comes before day selection.
	 */
	private void showPersonalizedDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.promo,
	                                   (ViewGroup) findViewById(R.id.layout_root));
	    final TextView promoText = (TextView) layout.findViewById(R.id.promo_text);
	    final CheckBox promoCheck = (CheckBox) layout.findViewById(R.id.promo_check);
	    promoText.setText(personalizedPromo);
	    
		AlertDialog.Builder defaultDialog = new AlertDialog.Builder(this);
		defaultDialog.setCancelable(false)
							.setTitle("Personalized Scheduler")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           	   public void onClick(DialogInterface dialog, int which) {
				           		  canOpenPersonalizedPromo = false;
				           		  if (promoCheck.isChecked()) {
				           			  app.setPersonalizedPromo(false);
				           		  }
				        		  showDisplayDayDialog();
				           	   }
				           	})
				           	.setView(layout);
		defaultDialog.create().show();
	}
	
	/**
	 * The dialog edits checkeds in place, so the item listener is empty. It cannot be cancelled;
	 * OK marks the screen changed and refreshes the day label from the edited array.
	 */
	private void showDisplayDayDialog() {
		AlertDialog.Builder dayChooser = new AlertDialog.Builder(SchedulerActivity.this);

		dayChooser
				.setTitle(R.string.scheduler_days)
				.setMultiChoiceItems(daysItems, checkeds,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
							}
						})
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setChanged(true);
								formatDaySelectorText();
							}
						});
		dayChooser.create().show();
	}

	/**
	 * Installs a new adapter over tslot built from the chosen list. The auto list is shown
	 * read-only and the weekday list editable.
	 */
	private void populateList(int type) {
		switch (type) {
		case SCHEDULE_AUTO:
			tslot = new FFTimeSlot[autoTimes.size()];
			autoTimes.toArray(tslot);
			slAdapter = new SchedulerListAdapter(SchedulerActivity.this,
					tslot, this);
			slAdapter.setIsEnabled(false);
			list.setAdapter(slAdapter);
			break;
		case SCHEDULE_NO_AUTO:
			tslot = new FFTimeSlot[weekdayTimes.size()];
			weekdayTimes.toArray(tslot);
			slAdapter = new SchedulerListAdapter(SchedulerActivity.this,
					tslot, this);
			slAdapter.setIsEnabled(true);
			list.setAdapter(slAdapter);
			break;
		}
	}

	public void setChanged(Boolean changed) {
		this.changed = changed;
	}

	/**
	 * Without changes this just closes the screen. Otherwise it builds the request on a background
	 * thread, checks it, posts it, and reports the outcome through a toast or dialog on
	 * completion.
	 */
	private void save() {
		if (changed) {
			GenericAsyncTask<Void,Void,Result> call = new GenericAsyncTask<Void,Void,Result>(new GenericAsyncTask.TaskMaster<Void,Void,Result>(){

				@Override
				public void taskCancelled() {
				}

				@Override
				public Result taskOperation(Void... params) {
					Result result = null;
					try {
						ArInfo arInfo = new ArInfo();
						
						String URL = "https://api.host.example:18080/ffapp/api/ar/set";
						arInfo.setServiceId(1);
						arInfo.setChannelId(7);
						arInfo.setSourceMsisdn(app.getPhoneNumber());
						arInfo.setTargetMsisdn(friend.getUser().getMsisdn());
						
						// Auto mode sends autoDaysCal; manual mode rebuilds the day set from
						// checkeds in Monday-to-Sunday order.
						if (schedulerAutoCheck.isChecked()) {
							arInfo.setType(ArType.AUTO_SCHEDULE.getCode());
							arInfo.setIsOn(isOn ? 1 : 0);

							arInfo.setDeliveryDays(autoDaysCal);
						} else {
							arInfo.setType(ArType.MANUAL_SCHEDULE.getCode());
							arInfo.setIsOn(isOn ? 1 : 0);

							TreeSet<ArCalendar> daysCal = new TreeSet<ArCalendar>();
							if (checkeds[0]) {
								daysCal.add(ArCalendar.MONDAY);
							}
							if (checkeds[1]) {
								daysCal.add(ArCalendar.TUESDAY);
							}
							if (checkeds[2]) {
								daysCal.add(ArCalendar.WEDNESDAY);
							}
							if (checkeds[3]) {
								daysCal.add(ArCalendar.THURSDAY);
							}
							if (checkeds[4]) {
								daysCal.add(ArCalendar.FRIDAY);
							}
							if (checkeds[5]) {
								daysCal.add(ArCalendar.SATURDAY);
							}
							if (checkeds[6]) {
								daysCal.add(ArCalendar.SUNDAY);
							}
							arInfo.setDeliveryDays(daysCal);
						}
						
						TreeSet<TimeSlot> tslotree = new TreeSet<TimeSlot>();
						// Only activated slots from the list on screen are sent.
						for (FFTimeSlot tss : tslot) {
							if (tss.isActivated()) {
								tslotree.add(tss.getTimeSlot());
							}
						}
						
						// error check if no time slot selected, then no need to persist
						if (isOn) {
							if (tslotree.size() <= 0 && daySelectorText.getText().toString().equals("Off")) {
								tempErrorCode = DIALOG_SET_DAY_SELECTION;
								return null;
							} else if (tslotree.size() <= 0 && !daySelectorText.getText().toString().equals("Off")) {
								tempErrorCode = DIALOG_SET_TIME_SLOT;
								Log.i("scheduler", "timeslot is null");
								return null;
							} else if (tslotree.size() > 0 && daySelectorText.getText().toString().equals("Off")) {
								tempErrorCode = DIALOG_SET_DAY_SELECTION;
								Log.i("scheduler", "day selection is off");
								return null;
							}
						}
						arInfo.setTimes(tslotree);
						
						HttpHeaders headers = new HttpHeaders();
						headers.add("authToken", 
								CryptoUtil.decrypt(app.getAuthToken()));
						headers.setAccept(Collections.singletonList(new MediaType(
								"application", "json")));
						HttpEntity<ArInfo> requestEntity = new HttpEntity<ArInfo>(
								arInfo, headers);

						RestTemplate restTemplate = new RestTemplate(
								new HttpComponentsClientHttpRequestFactory());
						restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

						ResponseEntity<Result> res = restTemplate.exchange(URL,
								HttpMethod.POST, requestEntity, Result.class);

						// A 401 that comes back as a response rather than an exception also marks
						// the app unregistered.
						if (res.getStatusCode() != null && res.getStatusCode().value() == 401) {
							app.setRegistered(false);
						}
						result = res.getBody();
					} catch (HttpClientErrorException hcee) {
						if (hcee.getStatusCode().value() == 401) {
							app.setRegistered(false);
						}
						result = null;
					} catch (Exception e) {
						result = null;
					}
					return result;
				}

				@Override
				public void taskStarted() {
					// Cleared before each run so a code from an earlier attempt cannot pick the
					// wrong dialog.
					tempErrorCode = 0;
					progressOn();
					saveButton.setText(R.string.saving);
					saveButton.setEnabled(false);
					mDialog = setProgressDialog("Saving...");
				}

				@Override
				public void taskUpdated(Void... values) {
				}

				@Override
				public void taskCompleted(Result result) {
					progressOff();
					if (mDialog != null) {
						mDialog.dismiss();
					}
					if (result != null) {
						try {
							// SUCCESS and NO_PERMISSION both close the screen after a toast. Any
							// other code, or an exception while mapping it, re-enables Save.
							ErrorCode code = ErrorCode.getCode(result.getResultCode());
							switch (code) {
							case SUCCESS:
								finishedSave();
								break;
							case NO_PERMISSION:
								noPermissionFailed();
								break;
							default:
								failedSave();
								break;
							}

						} catch (Exception e) {
							failedSave();
						}
					} else {
						// A null result is a validation stop when tempErrorCode is set; the prompt
						// is shown and Save is restored for another try.
						if (tempErrorCode == DIALOG_SET_TIME_SLOT) {
							showDialog(DIALOG_SET_TIME_SLOT);
							saveButton.setEnabled(true);
							saveButton.setText(R.string.save);
						} else if (tempErrorCode == DIALOG_SET_DAY_SELECTION) {
							showDialog(DIALOG_SET_DAY_SELECTION);
							saveButton.setEnabled(true);
							saveButton.setText(R.string.save);
						} else {
							failedSave();
						}
					}

				}

				
			});
			call.execute();
		} else {
			finish();
		}

	}

	private void finishedSave() {
		Toast toast = Toast.makeText(this, "Successfully saved scheduler setting for " + friend.getUser().getNick(), Toast.LENGTH_SHORT);
		toast.show();
		finish();
	}
	
	private void noPermissionFailed() {
		Toast toast = Toast.makeText(this, "Failed to save scheduler setting. You don't have permission for this user", Toast.LENGTH_SHORT);
		toast.show();
		finish();
	}
	
	private void failedSave() {
		saveButton.setEnabled(true);
		saveButton.setText(R.string.save);
		Toast toast = Toast.makeText(this, "Failed to save scheduler setting. Please try again", Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Switches between the auto and manual views and marks the screen changed. Auto shows the
	 * schedulerDisabler overlay and loads checkeds from autoDaysCal. Manual hides the overlay and
	 * clears every day, so the user must pick days again.
	 */
	private void toggleAutoSchedule(Boolean toggle) {
		changed = true;
		
		if (toggle) {
			title.setText(R.string.auto);
			schedulerDisabler.setVisibility(View.VISIBLE);
			// set view: the auto schedule's days alone
			for (int i = 0; i < checkeds.length; i++) {
				checkeds[i] = false;
			}
			for (ArCalendar day : autoDaysCal) {
				switch(day) {
				case SUNDAY:
					checkeds[6] = true;
					break;
				case MONDAY:
					checkeds[0] = true;
					break;
				case TUESDAY:
					checkeds[1] = true;
					break;
				case WEDNESDAY:
					checkeds[2] = true;
					break;
				case THURSDAY:
					checkeds[3] = true;
					break;
				case FRIDAY:
					checkeds[4] = true;
					break;
				case SATURDAY:
					checkeds[5] = true;
					break;
				default:
				}
			}
			formatDaySelectorText();
			populateList(SCHEDULE_AUTO);
		} else {
			title.setText(R.string.manual);
			schedulerDisabler.setVisibility(View.GONE);
			// set view
			for (int i = 0; i < checkeds.length; i++) {
				checkeds[i] = false;
			}
			formatDaySelectorText();
			populateList(SCHEDULE_NO_AUTO);
		}
		
	}

	/**
	 * Paired with progressOff(); each task calls it from taskStarted, so overlapping tasks keep
	 * the bar visible.
	 */
	private synchronized void progressOn () {
		loadingOperation++;
		progress.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the bar only once the count reaches zero or below.
	 */
	private synchronized void progressOff() {
		loadingOperation--;
		if (loadingOperation <= 0) {
			progress.setVisibility(View.INVISIBLE);
		}
	}

	protected ProgressDialog setProgressDialog(String message) {
		return ProgressDialog.show(this, "", message, true);
	}

	/**
	 * A time slot with an activated flag. The list rows show the flag, precheckTimeSlot() sets it,
	 * and save() sends only the slots where it is true.
	 */
	public class FFTimeSlot {

		private TimeSlot timeSlot;
		private Boolean activated;

		public FFTimeSlot(TimeSlot timeSlot, Boolean activated) {
			setTimeSlot(timeSlot);
			setActivated(activated);
		}

		public TimeSlot getTimeSlot() {
			return timeSlot;
		}

		public void setTimeSlot(TimeSlot timeSlot) {
			this.timeSlot = timeSlot;
		}

		public Boolean isActivated() {
			return activated;
		}

		public void setActivated(Boolean activated) {
			this.activated = activated;
		}
	}

	/**
	 * Builds the dialogs requested through showDialog(). The day chooser here uses the same
	 * checkeds array as showDisplayDayDialog(). The save prompt either posts through save() or
	 * finishes. The two validation dialogs only acknowledge.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_DAY_CHOOSER:
				AlertDialog.Builder dayChooser = new AlertDialog.Builder(SchedulerActivity.this);
	
				dayChooser
						.setTitle(R.string.scheduler_days)
						.setMultiChoiceItems(daysItems, checkeds,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
									}
								})
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setChanged(true);
										formatDaySelectorText();
									}
								});
				dialog = dayChooser.create();
				break;
			case DIALOG_CHANGED_SAVE:
				AlertDialog.Builder changedSave = new AlertDialog.Builder(this);
	 
					changedSave
						.setMessage(R.string.scheduler_changes_made)
						.setCancelable(false)
						.setPositiveButton(R.string.save,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								save();
							}
						  })
						.setNegativeButton(R.string.dont_save,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								finish();
							}
						  })
						.setNeutralButton(R.string.cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						  });
				dialog = changedSave.create();
				break;
			case DIALOG_INITIAL_MESSAGE:
				AlertDialog.Builder initialMsg = new AlertDialog.Builder(this);
	 
					initialMsg
						.setMessage(R.string.scheduler_initial_message)
						.setCancelable(false)
						.setPositiveButton(R.string.auto,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// Chooses auto mode through the checkbox listener; the manual
								// button leaves the current state as it is.
								schedulerAutoCheck.performClick();
							}
						  })
						.setNeutralButton(R.string.manual,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						  })
						.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								finish();
							}
						  });
				dialog = initialMsg.create();
				break;
			case DIALOG_SET_TIME_SLOT:
				AlertDialog.Builder setTimeSlot = new AlertDialog.Builder(this);
	 
					setTimeSlot
						.setMessage(R.string.scheduler_set_time_slot)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						  });
				dialog = setTimeSlot.create();
				break;
			case DIALOG_SET_DAY_SELECTION:
				AlertDialog.Builder setDaySelection = new AlertDialog.Builder(this);
	 
					setDaySelection
						.setMessage(R.string.scheduler_set_day_selection)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						  });
				dialog = setDaySelection.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

}
