/*
 * Collects a phone number, checks it, and then runs a chain of background HTTP lookups. The result
 * decides whether the user is verified at once or must confirm an SMS verification step. The
 * number comes from an intent extra or from the device line number. A button tap or the keyboard
 * send action first checks for a SIM serial. Then getTelcoFeature validates the number and fetches
 * operator features, setPhoneNumber looks up the user by number and SIM serial, and checkImsi
 * checks the subscriber ID when no user body comes back. Each step runs a GenericAsyncTask whose
 * completion callback picks the next step or a dialog, sharing inherited fields such as msisdn,
 * imsi and password.
 */
package com.pelbeza.app.android.ff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbeza.app.android.ff.util.ValidationUtil;
import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.TelcoFeature;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class VerificationInitialActivity extends VerificationActivity {

    /**
     * Built once in initializeBroadcastReceiver and reused on every resume; it matches only the
     * registration action in the app's package category.
     */
    private IntentFilter cIntentFilter;
    private BroadcastReceiver cIntentReceiver;
    /**
     * Number passed in through the "msisdn" extra; when non-null it pre-fills the field instead of
     * the device line number.
     */
    private String editNum;
    /**
     * Message text that dialogs 8 and 12 read when onCreateDialog builds them; it is assigned just
     * before showDialog(12).
     */
    private String tempErrorMessage;
   
    private Button requestButton;
    private EditText phoneNumber;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
       
        // The layout must be set before setUpView runs, because its findViewById calls look up
        // views in this layout.
        setContentView(R.layout.verification);

        // get number if specified
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            editNum = extras.getString("msisdn");
        }   
       
        // The receiver and filter must exist before onResume registers them, and onCreate runs
        // before onResume, so they are ready by then.
        initializeBroadcastReceiver();
        setUpView();
    }
   
    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps the calls paired, so the receiver
        // reacts only while this screen is in the foreground.
        registerReceiver(cIntentReceiver, cIntentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(cIntentReceiver);
        super.onPause();
    }
   
    private void setUpView() {
       
        requestButton = (Button) findViewById(R.id.verify_request);
        phoneNumber = (EditText) findViewById(R.id.verify_phone);

        if (editNum != null) {
            phoneNumber.setText(editNum);
        }
        else {
            // retrieve telephone line number
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The device's own line number is the default when no number was passed in; it goes
            // through ValidationUtil.cleanUp with the "+" argument before it is shown.
            String num = tm.getLine1Number();
            phoneNumber.setText(ValidationUtil.cleanUp(num, "+", false));
        }

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
                             
                // Both the button and the keyboard send action use the same gate: without a SIM
                // serial no network request starts and dialog 13 is shown instead.
                if(isGotSimCard()) {
                    getTelcoFeature();

                } else {
                    showDialog(13);
                }
            }
            });
       
       
        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if(isGotSimCard()) {
                        getTelcoFeature();

                    } else {
                        showDialog(13);
                    }
                }
                // Returning true consumes every editor action, including ones other than send, so
                // the default keyboard handling never runs for this field.
                return true;
            }
        });

    }
   
   
    /**
     * A null serial and an empty serial both count as no SIM; for example, null becomes "" and the
     * method returns false.
     */
    protected Boolean isGotSimCard() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String serial = tm.getSimSerialNumber();
        if (serial == null) serial = "";

        if (serial.equals("")) return false;
       
        return true;
    }
   
   
    protected void initializeBroadcastReceiver() {
        cIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
               
                // check whether the application has been registered for C2DM
                if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
                   
                    // A missing extra is turned into "" so that one emptiness check covers both
                    // the null case and the empty case.
                    C2DMId = intent.getStringExtra("registration_id");
                    if (C2DMId == null) C2DMId = "";
                   
                    // alert if cannot get C2DM
                    if (C2DMId.equals("")) {
                        showDialog(9);
                    }
                    else {
                        // The inherited login runs only after a non-empty registration id has been
                        // stored.
                        login();             
                    }
                }
            }
        };
       
        // add C2DM receiver
        cIntentFilter = new IntentFilter();
        cIntentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        cIntentFilter.addCategory("com.pelbeza.app.android.ff");
        // Priority 100 places this receiver ahead of lower-priority receivers when the broadcast
        // is delivered in order.
        cIntentFilter.setPriority(100);

    }
   
    /**
     * Accepts only numbers 11 or 12 characters long that begin with "601". Example: "60123456789"
     * has 11 characters and passes; "6012345678" has 10 and fails; "61234567890" has 11 but fails
     * the prefix.
     */
    private Boolean validate(String phoneNumber) {
        Boolean valid = false;
        int len = phoneNumber.length();
        if (len >= 11 && len <= 12) {
            valid = true;
        }
        
        // matches() tests the whole string, so "601" must be the first three characters; a failed
        // length or prefix check leaves valid false.
        String startWith = "^601.*";
        Boolean startChk = phoneNumber.matches(startWith);
        if (!startChk) {
            valid = false;
        }
        
               
        return valid;
    }
    
        /**
         * First stage of the chain. An empty number after normalization shows dialog 0, and a
         * number failing validate shows dialog 7; only a valid number starts the feature request.
         */
        private void getTelcoFeature() {
            msisdn = phoneNumber.getText().toString();
            msisdn = ValidationUtil.validateMsisdnForVerification(msisdn);
            // A null result from the normalizer is treated like an empty one, so dialog 0 covers
            // both.
            if (msisdn == null) msisdn ="";
    
            if (msisdn.equals("")) {
                showDialog(0);
            }
    
            else if (!validate(msisdn)) {
                showDialog(7);       
            }
            else {
                // show loading      
                GenericAsyncTask<Void, Void, String> task = new GenericAsyncTask<Void, Void, String>(
    
                    new GenericAsyncTask.TaskMaster<Void, Void, String>() {
    
                      // BACKGROUND - request telco features
                      @Override
                      public String taskOperation(Void... params) {
                          
                          String response = "";
                          
                          try {
                              // The number is appended directly as the last path segment of the
                              // request URL.
                              String URL = "https://service.example:18080/ffapp/api/telco/getfeature/1/7/" + msisdn;
                              RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
                              // The added StringHttpMessageConverter lets getForObject return the
                              // raw response body as a String.
                              restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                              response = restTemplate.getForObject(URL, String.class);
                          } catch (Exception e) {        
                              e.printStackTrace();
                              // Any failure collapses into the "EXC" marker, which taskCompleted
                              // handles the same way as an empty body.
                              response="EXC";
                          }
    
                          
                          return response;
                          
                      }
    
                      // PRE EXECUTE - ui updates
                      @Override
                      public void taskStarted() {
                            // mDialog is inherited; the completion callback dismisses it before it
                            // branches.
                            mDialog = setProgressDialog("Loading...");
                      }
    
                      // CANCELLED
                      @Override
                      public void taskCancelled() {
    
                      }
    
                      // UPDATE
                      @Override
                      public void taskUpdated(Void... values) {
    
                      }
    
                      // POST EXECUTE - ui updates (hide loading, etc)
                      @Override
                      public void taskCompleted(String result) {
    
                          // disable loading
                          if (mDialog != null) mDialog.dismiss();
                          
                          // A null body, an empty body or "EXC" all lead to failedGetTelco, which
                          // shows dialog 10.
                          if (result == null || result.equals("")) {
                              failedGetTelco();
                          }
                          else {
                              if (result.equals("EXC")) {
                                  failedGetTelco();
                              }
                              else {
                                  try {
                                      Gson gson = new Gson();
                                      // A parse error, or a null feature map or telco name that
                                      // makes the later calls throw, lands in the catch and shows
                                      // dialog 5.
                                      TelcoFeature telcof = gson.fromJson(result, TelcoFeature.class);
                                      
                                      // some checking for certain operator here
                                      if (!telcof.getFeatureMap().isEmpty()) {                                    
                                          // Only a non-empty feature map for the single operator
                                          // name the code accepts moves on. Every other case sets
                                          // tempErrorMessage and shows dialog 12.
                                          if (telcof.getTelco().equals("Maxis") ){
                                              app.setFeatures(telcof.getFeatureMap());
                                              // The telco must be stored before the chain
                                              // continues, because checkImsi builds its request
                                              // URL from app.getTelco().
                                              app.setTelco(telcof.getTelco());
                                              setPhoneNumber();
                                          }
                                          else {
                                              tempErrorMessage = "This version of FriendFinder app only supports Maxis mobile number.";
                                              showDialog(12);
                                          }
                                      } 
                                      else {
                                          tempErrorMessage = "This version of FriendFinder app only supports Maxis mobile number.";
                                          showDialog(12);
                                      }
                                  } catch (Exception e) {
                                      showDialog(5);
                                  }
                              }
                          }
                      }
    
                  });
                // The task starts in the background and onClick returns at once; all later steps
                // run from the callbacks.
                task.execute();
    
            }    
        }

    
    
    private void failedGetTelco() {
        
        // Dialog 10 is also what the later stages show for "EXC" and "404" responses.
        showDialog(10);
                
    }
       
        
    /**
     * Second stage of the chain: it looks up an existing user by number and SIM serial, and that
     * serial is kept in imsi for the next screen.
     */
    private void setPhoneNumber() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        imsi = tm.getSimSerialNumber();


        // msisdn is already non-empty when getTelcoFeature calls this method; the check only
        // matters for other callers.
        if (msisdn.equals("")) {
            showDialog(0);
        }
        else {
            // show loading      
            GenericAsyncTask<Void, Void, String> task = new GenericAsyncTask<Void, Void, String>(

                new GenericAsyncTask.TaskMaster<Void, Void, String>() {

                  // BACKGROUND - look up the user
                  @Override
                  public String taskOperation(Void... params) {
                      String response = "";
                      String URL = "https://service.example:18080/ffapp/api/user/find/1/7/"+msisdn + "/" + imsi;
                      try {
                          RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
                          restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                          response = restTemplate.getForObject(URL, String.class);
                      } catch (HttpClientErrorException e) {                        
                          // A 4xx response becomes its status code text, so completion can branch
                          // on "400" and "404"; any other failure becomes "EXC".
                          response = e.getStatusCode().toString();
                      } catch (Exception e) {        
                          e.printStackTrace();
                          response="EXC";
                      }
                      
                      return response;
                      
                  }

                  // PRE EXECUTE - ui updates
                  @Override
                  public void taskStarted() {
                        mDialog = setProgressDialog("Loading...");
                  }

                  // CANCELLED
                  @Override
                  public void taskCancelled() {

                  }

                  // UPDATE
                  @Override
                  public void taskUpdated(Void... values) {

                  }

                  
                  // POST EXECUTE - ui updates (hide loading, etc)
                  @Override
                  public void taskCompleted(String result) {

                      // disable loading
                      if (mDialog != null) mDialog.dismiss();
                      
                      // "400" or an empty body leads to checkImsi; "EXC" or "404" shows dialog 10;
                      // any other body is parsed as a User.
                      if (result == null) result = "";
                      
                      if (result.equals("400")) {
                          checkImsi();
                      }
                      else if (result.equals( "")) {           
                          checkImsi();             
                      }
                      else {
                          // since there is a returned body, get the body
                          if (result.equals("EXC") || result.equals("404")) {     
                              showDialog(10);
                          }
                          else {
                             try {
                                 GsonBuilder gsonb = new GsonBuilder();
                            
                                 // create deserialization for java.util.date
                                 gsonb.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                                     @Override
                                     public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                         // Dates are read as JSON numbers of epoch milliseconds,
                                         // so 0 becomes the start of the epoch; a date that is not
                                         // a number throws and shows dialog 4.
                                         return new Date(json.getAsJsonPrimitive().getAsLong());
                                     }
                                 });
                                 Gson gson = gsonb.create();
                              
                                // create java object and set to result object
                                 User user = gson.fromJson(result, User.class);
                                 // The stored password is the decrypted pwd of the found user. A
                                 // parse error or decrypt error skips verifySuccess and shows
                                 // dialog 4.
                                 password = CryptoUtil.decrypt(user.getPwd());
                                 verifySuccess(true);
                                 
                             } catch (Exception e) {
                                 showDialog(4);
                             }
                        }
                      }
                  }

              });
            task.execute();
        }    
    }      
           
    
    /**
     * Third stage, reached when the user lookup returns "400" or an empty body. It checks the
     * subscriber ID against the number and telco, then either verifies directly or asks the user
     * to confirm an SMS code.
     */
    private void checkImsi() {
        
        // check IMSI
        GenericAsyncTask<Void, Void, String> task = new GenericAsyncTask<Void, Void, String>( 
            new GenericAsyncTask.TaskMaster<Void, Void, String>() {
                  // BACKGROUND - check the IMSI
                  @Override
                  public String taskOperation(Void... params) {
                                   
                      TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
                      // The subscriber ID is read here on the worker thread; it is a different
                      // value from the SIM serial held in the imsi field.
                      String im = mTelephonyMgr.getSubscriberId();
                      
                      String response = "";
                      // The telco segment comes from app, where getTelcoFeature stored it.
                      String URL = "https://service.example:18080/ffapp/api/user/imsi/check/1/7/"+msisdn + "/" + im + "/" + app.getTelco();

                      try {
                          RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
                          restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                          response = restTemplate.getForObject(URL, String.class);

                      } catch (HttpClientErrorException e) {                        
                          response = e.getStatusCode().toString();
                      } catch (Exception e) {        
                          e.printStackTrace();
                          response="EXC";
                      }
                      
                      return response;
                      
                  }
    
                  // PRE EXECUTE - ui updates
                  @Override
                  public void taskStarted() {
                        mDialog = setProgressDialog("Loading...");
                  }

                  // CANCELLED
                  @Override
                  public void taskCancelled() {

                  }

                  // UPDATE
                  @Override
                  public void taskUpdated(Void... values) {

                  }

                  
                  // POST EXECUTE - ui updates (hide loading, etc)
                  @Override
                  public void taskCompleted(String result) {

                      // disable loading
                      if (mDialog != null) mDialog.dismiss();

                      
                      // "400" or an empty body leads to the confirmation dialog; "EXC" or "404"
                      // shows dialog 10; any other body is parsed as a Result.
                      if (result == null) result = "";
                      
                      if (result.equals("400")) {
                          createConfirmVerificationDialog(msisdn);
                      }
                      else if (result.equals( "")) {           
                          createConfirmVerificationDialog(msisdn);               
                      }
                      else {
                          // since there is a returned body, get the body
                          if (result.equals("EXC") || result.equals("404")) {     
                              showDialog(10);
                          }
                          else {
                              try {
                                  Gson gson = new Gson();
                                  
                                  // create java object and set to result object
                                  Result res = gson.fromJson(result, Result.class);
                                  if (result != null) {      
                                      // If getCode returns null, the switch on it throws, and the
                                      // catch then shows dialog 4.
                                      ErrorCode err = ErrorCode.getCode(res.getResultCode());
                                      switch(err) {
                                          case SUCCESS:
                                         
                                              // Only a SUCCESS code verifies without SMS; every
                                              // other code falls to the confirmation dialog.
                                              verifySuccess(true);
                                              break;
                                          default:
                                              createConfirmVerificationDialog(msisdn);
                                              
                                      }
                                  }
                                  
                              } catch (Exception e) {
                                  showDialog(4); 
                              }
                          }
                      }
                  }
              }
          );
           task.execute();
    }
        
    /**
     * Hands the number and SIM serial to VerificationContinuedActivity; finish removes this
     * screen, so going back does not return here.
     */
    private void requestVerification() {
        Intent intent = new Intent(this, VerificationContinuedActivity.class);
        intent.putExtra("msisdn", msisdn);
        intent.putExtra("imsi", imsi);
        startActivity(intent);
        finish();
    }
    
    
    /**
     * A new dialog is built on every call, so the number it shows is always the one passed in; the
     * parameter hides the field of the same name.
     */
    private void createConfirmVerificationDialog(String msisdn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Phone Number Verification\n +" + msisdn + ".\n\nWe are sending you a 4 digit SMS verification code to the number shown.")
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming moves on to the SMS verification screen.
                requestVerification();
            }
        })
        .setNegativeButton(R.string.edit_number, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Choosing to edit closes the dialog and puts focus back on the number field for
                // another try.
                phoneNumber.requestFocus();
            }
        });
        
        Dialog dialog = builder.create();
        dialog.show();
    }
    

    @Override
    protected Dialog onCreateDialog(int id) {
        
        // The superclass builds the ids it knows first; this switch runs only when it returns
        // null.
        Dialog dialog = super.onCreateDialog(id);
        
        if (dialog == null) {
        
            switch (id) {
            
                // Managed dialogs are created once per id and then reused, so this message keeps
                // the msisdn that was set when the dialog was first built.
                case 6:         
                    AlertDialog.Builder verifyConfirm = new AlertDialog.Builder(this);
                    
                    verifyConfirm.setMessage("Phone Number Verification\n +" + msisdn + ".\n\nWe are sending you a 4 digit SMS verification code to the number shown.")
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            requestVerification();
                        }
                    })
                    .setNegativeButton(R.string.edit_number, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            phoneNumber.requestFocus();
                        }
                    });
                    
                    dialog = verifyConfirm.create();
                    break;
                    
                case 8:
                AlertDialog.Builder telN = new AlertDialog.Builder(this);
                telN.setMessage(tempErrorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {                           
                         
                        }
                    });
                dialog = telN.create();
                break;
                
                // Shown when the operator check fails; its only button has an empty handler, so
                // pressing it just closes the dialog.
                case 12:
                AlertDialog.Builder wApp = new AlertDialog.Builder(this);
                wApp.setMessage(tempErrorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {                           
                         
                        }
                    });
                dialog = wApp.create();
                break;
                
            default:
                // An id that neither the superclass nor this switch knows yields null.
                dialog = null;
                break;
            }
        }
        
        return dialog;
    }


}
