/*
 * Lets the user view and edit account details and a profile photo. On creation it fetches the user
 * record in the background by phone number and SIM serial number, fills the name, nick and message
 * fields, and enables saving only after a response parses. Tapping the photo opens an image
 * picker, and the chosen file is uploaded; the user record returned by the upload replaces the
 * current one. Saving URL-encodes the edited fields into the shared user object and hands it to
 * SaveUserAsyncTask, whose callbacks, like those of LoadImageAsyncTask, come back to this
 * activity. A counter shared by the fetch and the image-load callbacks keeps the progress bar
 * visible while any of them is running.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.ff.util.HttpRestUtil;
import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.app.android.task.LoadImageAsyncTask;
import com.pelbeza.app.android.task.SaveUserAsyncTask;
import com.pelbeza.ff.api.common.Constants;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class AccountSettingActivity extends Activity implements SaveUserAsyncTask.SaveUserResponder,
        LoadImageAsyncTask.LoadImageResponder {
    
    /**
     * Request code passed to startActivityForResult in changePhoto and checked in
     * onActivityResult, so picker results are told apart from other results.
     */
    private static final int SELECT_PICTURE = 1;
    
    private ProgressBar loadingImage;
    private ProgressDialog mDialog;
    private ImageView photo;
    private EditText firstName;
    private EditText lastName;
    private EditText nick;
    private EditText pm;
    private Button saveButton;
    private TextView title;
    private ProgressBar progress;
    
    private FriendFinderApplication app;
    
    /**
     * Holds the last user record from the server fetch or the photo upload. It stays null until
     * one arrives, and every method here that reads it checks for null first.
     */
    private User user;
    private String imageFilePath;
    /**
     * Set true while a picked photo uploads. Android calls onActivityResult before onResume when
     * returning from the picker, so onResume sees the flag and does not reload the old picture
     * over the upload.
     */
    private Boolean loadingNewPic = false;
    /**
     * Number of pending operations shown by the progress bar, changed only through progressOn,
     * progressOff and the reset in onResume.
     */
    private int loadingOperation = 0;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account);
        app = (FriendFinderApplication) getApplication();
        setUpView();
        loadUser();
    }
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // The counter starts again from zero on every resume, so a count left over from before the
        // pause cannot keep the bar visible.
        loadingOperation = 0;
        // Refills the fields from the stored user, so text typed but not saved before the pause is
        // replaced by the stored values.
        if (user != null) {
            firstName.setText(user.getFirstName());
            lastName.setText(user.getLastName());
            nick.setText(user.getNick());
            pm.setText(user.getPersonalizedMsg());
            if (!loadingNewPic) {
                loadPicture();
            }
        }
    }

    private void setUpView()  {
        progress = (ProgressBar) findViewById(R.id.progressBar1);
        firstName = (EditText) findViewById(R.id.setting_account_firstname);
        lastName = (EditText) findViewById(R.id.setting_account_lastname);
        nick = (EditText) findViewById(R.id.setting_account_nick);
        photo = (ImageView) findViewById(R.id.setting_account_photo);
        pm = (EditText) findViewById(R.id.setting_account_pm);
        loadingImage = (ProgressBar) findViewById(R.id.setting_photo_loading);
        title = (TextView) findViewById(R.id.page_title);
        title.setText(R.string.account_setting);
        saveButton = (Button) findViewById(R.id.setting_account_save_button);
        // Stays disabled until loadUser gets a parsable response, so saveSetting cannot run before
        // any load has been tried.
        saveButton.setEnabled(false);
        photo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changePhoto();
            }
        });
        
        saveButton.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               saveSetting();
            } 
        });
    }
    
    
    private void loadUser()  {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The SIM serial number and the app's phone number both go into the lookup URL path.
        final String imsi = tm.getSimSerialNumber();
        
        GenericAsyncTask<Void, Void, String> task = new GenericAsyncTask<Void, Void, String>(new GenericAsyncTask.TaskMaster<Void, Void, String>() {

            @Override
            public String taskOperation(Void... params) {
                String result = null;
                String URL = "https://ff.example:18080/ffapp/api/user/find/1/7/"
                        + app.getPhoneNumber() + "/" + imsi;
                try {
                    RestTemplate restTemplate = new RestTemplate(true);
                    restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                    // Any failure, network or HTTP, is caught below and turned into the marker
                    // "EXC", so taskCompleted can treat it like the other failure strings.
                    result = restTemplate.getForObject(URL, String.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "EXC";
                }
                return result;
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
            public void taskCompleted(String result) {
                // Balances the progressOn from taskStarted whatever the outcome.
                progressOff();
                if (result == null) {
                    result = "";
                }
                // "400", an empty body (including a null result, mapped to "" just above) and
                // "EXC" all count as no user found. The form stays empty and saving stays
                // disabled.
                if (result.equals("400") || result.equals("") || 
                    result.equals("EXC")) {
                    
                } else {
                    try {
                        GsonBuilder builder = new GsonBuilder();
                        // The server sends dates as numbers, read here as milliseconds since the
                        // epoch; for example 0 becomes the start of 1970 UTC.
                        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>()
                        {
                            @Override
                            public Date deserialize(JsonElement json, 
                                    Type typeOfT, 
                                    JsonDeserializationContext context) throws JsonParseException {

                                return new Date(json.getAsJsonPrimitive().getAsLong());
                            }
                        });
                        Gson gson = builder.create();
                        User res = gson.fromJson(result, User.class);
                        if (res != null) {
                            user = res;
                            firstName.setText(user.getFirstName());
                            lastName.setText(user.getLastName());
                            nick.setText(user.getNick());
                            pm.setText(user.getPersonalizedMsg());
                            loadPicture();
                        }
                        // Enabled whenever parsing does not throw, even if it yields no user;
                        // saveSetting then does nothing because user is still null.
                        saveButton.setEnabled(true);
                    } catch (Exception e) {
                        
                    } 
                }
            }
            
        });
        task.execute();
        
    }
    
    /**
     * Shows a modal indeterminate dialog with an empty title and the given text as its message.
     * Callers keep it in mDialog so they can dismiss it later.
     */
    private ProgressDialog setProgressDialog(String title) {
        return ProgressDialog.show(this, "", 
                title, true);
    }
    
    //For Change Photo
    private void changePhoto() {
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      // Opens a chooser for any image type; the pick comes back in onActivityResult under
      // SELECT_PICTURE.
      startActivityForResult(Intent.createChooser(intent, "Select Picture"),
              SELECT_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for this request that carries a content URI starts an upload.
        // Cancelling the picker leaves everything unchanged.
        if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE && data != null
                            && data.getData() != null) {

            loadingNewPic = true;
            Uri selectedImageUri = data.getData();
            if (null != selectedImageUri) {
                // Asks the media provider for the DATA column, the file path, because the upload
                // helper takes a path rather than a URI.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(selectedImageUri,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                try {
                    // Column 0 is the only one requested. If the cursor has no row, the throw
                    // lands in the catch below, which clears the upload flag and shows the failure
                    // toast.
                    imageFilePath = cursor.getString(0);
                    cursor.close();
                    
                    AsyncTask<Void, Void, User> task = new AsyncTask<Void, Void, User>() {
                        @Override
                        protected User doInBackground(Void... params) {
                            User user = null;
                            try {
                                String URL = "https://ff.example:18080/ffapp/api/image/upload/1/7/"
                                        + app.getPhoneNumber() + "/jpg";
                                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                // The stored auth token is decrypted before it is sent as a form
                                // field with the image.
                                nameValuePairs.add(new BasicNameValuePair("authToken", CryptoUtil.decrypt(app.getAuthToken())));
                                String json = HttpRestUtil.getSharedInstance().postImageHttp(URL, imageFilePath, nameValuePairs);
                                GsonBuilder builder = new GsonBuilder();
                                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>()
                                {
                                    @Override
                                    public Date deserialize(JsonElement json, 
                                            Type typeOfT, 
                                            JsonDeserializationContext context) throws JsonParseException {

                                        return new Date(json.getAsJsonPrimitive().getAsLong());
                                    }
                                });
                                Gson gson = builder.create();
                                // The upload response is the updated user record, parsed with the
                                // same epoch-millisecond date adapter as loadUser. Any exception
                                // leaves user null, which onPostExecute reports as a failure.
                                user = gson.fromJson(json, User.class);
                            } catch (Exception e) {
                                
                            } 
                            return user;
                        }

                        @Override
                        protected void onPostExecute(User result) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            // Cleared before loadPicture so that later resumes reload the picture
                            // normally.
                            loadingNewPic = false;
                            if (result != null) {
                                // The new record carries the new image URL, so loadPicture fetches
                                // the uploaded photo.
                                user = result;
                                loadPicture();
                                successUploadImage();
                            } else {
                                failedUploadImage();
                            }
                            
                        }

                        @Override
                        protected void onPreExecute() {
                            mDialog = setProgressDialog("Uploading Photo...");
                        }    
                    };
                    task.execute();
                } catch (Exception e) {
                    cursor.close();
                    loadingNewPic = false;
                    failedUploadImage();
                }
               
            }
        }
        super.onActivityResult(requestCode, resultCode, data); 
    }
    
    /**
     * Example: the user fetch and an image load both start, so the count is 2. After one finishes
     * it is 1 and the bar stays; after the second it is 0 and the bar hides.
     */
    private synchronized void progressOn() {
        loadingOperation++;
        progress.setVisibility(View.VISIBLE);
    }
    
    private synchronized void progressOff() {
        loadingOperation--;
        // An extra progressOff leaves the count at 0 rather than negative, so a later progressOn
        // still shows the bar.
        if (loadingOperation <= 0) {
            progress.setVisibility(View.INVISIBLE);
            loadingOperation = 0;
        }
    }
    
    private void successUploadImage() {
        String str = "Photo Uploaded Succesfully";
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    
    private void failedUploadImage() {
        String str = "Failed to Upload Photo. Please Try Again";
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    
    //For Save Setting
    private void saveSetting() {
        // Does nothing when no user has been loaded.
        if (user != null) {
            try {
                // The encoded text is written into the shared user object itself. For example,
                // "Ann Lee" is stored as "Ann+Lee" until the user is replaced.
                user.setFirstName(URLEncoder.encode(firstName.getText().toString(), 
                        Constants.ENCODING_UTF8));
                user.setLastName(URLEncoder.encode(lastName.getText().toString(), 
                        Constants.ENCODING_UTF8));
                user.setNick(URLEncoder.encode(nick.getText().toString(), 
                        Constants.ENCODING_UTF8));
                user.setPersonalizedMsg(URLEncoder.encode(pm.getText().toString(), 
                        Constants.ENCODING_UTF8));
                // The stored password is decrypted for the task, while the auth token is passed as
                // stored. The task calls savingUser and userSaved back on this activity.
                SaveUserAsyncTask task = new SaveUserAsyncTask(this, user, CryptoUtil.decrypt(user.getPwd()), 
                        app.getAuthToken());
                task.execute();
            } catch (Exception e) {
                // An encoding or decryption failure is only logged; no task starts and no dialog
                // appears.
                e.printStackTrace();
            }
           
        }
    }
    
    private void loadPicture() {
        if (user != null) {
            String userPictureUrl = user.getImageUrl();

            // No request is made for a null or empty URL, which leaves the current photo
            // unchanged.
            if (userPictureUrl != null && !userPictureUrl.equals("")) {
                LoadImageAsyncTask task = new LoadImageAsyncTask(this, userPictureUrl);
                task.execute();
            }
        }
    }

    @Override
    public void savingUser() {
        // Called by SaveUserAsyncTask as saving begins; the dialog is dismissed in userSaved.
        mDialog = setProgressDialog("Saving...");
    }

    @Override
    public void userSaved(Result result) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (result != null) {
            // Only SUCCESS closes the activity. Every other code, or a null result, shows a long
            // toast and keeps the form open for another try.
            ErrorCode err = ErrorCode.getCode(result.getResultCode());
            String msg = "";
            switch (err) {
                case SUCCESS:
                    msg = "Successfully Saved profile";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    msg = "Problem Saving Profile, Please Try Again";
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    break;
            }
        } else {
            String msg = "Problem Saving Profile, Please Try Again";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void loadingImage() {
        // Paired with progressOff in imageLoaded, so the shared counter covers image loads too.
        progressOn();
        // Clears the old image and asks for garbage collection so the previous bitmap can be freed
        // before the new one arrives.
        photo.setImageDrawable(null);
        loadingImage.setVisibility(View.VISIBLE);
        System.gc();
    }



    @Override
    public void imageLoaded(Bitmap result) {
        progressOff();
        photo.setImageBitmap(result);
        // Hides the photo spinner that loadingImage showed.
        loadingImage.setVisibility(View.INVISIBLE);
        photo.invalidate();
    }
}
