/*
 * Lets the user type a free-text report about a location result received as the "location" extra.
 * It posts the text to the error-report endpoint together with that result's reference id, result
 * code and both msisdns. The request runs on a background task behind a progress dialog. On
 * success a "Report Sent" toast is shown and the screen closes; on failure a toast asks the user
 * to retry and the typed text stays.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.ff.api.common.Constants;
import com.pelbeza.ff.api.model.ErrorReport;
import com.pelbeza.ff.api.model.LocResult;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.util.CryptoUtil;

import java.net.URLEncoder;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class ErrorReportActivity extends Activity
{
	/**
	 * Stays null when the activity has no extras; submitReport then throws inside its try, the
	 * exception is caught, and the send is reported as failed.
	 */
	private LocResult locResult = null;
	
	private EditText errorMsg;
	private Button submitReport;
	
	private FriendFinderApplication app;
	
	private ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );
		
		setContentView(R.layout.report);
		
		app = (FriendFinderApplication) getApplication();
		
		setUpViews();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) 
			locResult = (LocResult) extras.getSerializable("location");
		
	}
	
	private void setUpViews() 
	{
		errorMsg = (EditText) findViewById(R.id.report_edit);
		submitReport = (Button) findViewById(R.id.report_submit);
		
		submitReport.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				submitReport();
			}
		});
	}
	
	private void submitReport() 
	{
		new GenericAsyncTask<Void, Void, Result>( new GenericAsyncTask.TaskMaster<Void, Void, Result>() 
		{
			public Result taskOperation( Void... arg0 ) 
			{
				Result result = null;
				
				try 
				{
					String URL = "https://friendfinder.example:18080/ffapp/api/report/error";
					String message = errorMsg.getText().toString();	
					
					ErrorReport rep = new ErrorReport();
					rep.setChannelId(7);
					rep.setServiceId(1);
					// The text is URL-encoded as UTF-8 before being placed in the JSON body, so a
					// space in the report arrives as "+".
					rep.setComments(URLEncoder.encode(message, Constants.ENCODING_UTF8));
					rep.setRefId(locResult.getRefId());
					rep.setErrorCode(locResult.getResultCode());
					rep.setSourceMsisdn(locResult.getSourceMsisdn());
					rep.setTargetMsisdn(locResult.getTargetMsisdn());
					
					HttpHeaders headers = new HttpHeaders();
					// The stored token is decrypted on each send and passed in the authToken
					// header.
					headers.add("authToken", CryptoUtil.decrypt(app.getAuthToken()));
					headers.setAccept( Collections.singletonList( new MediaType( "application", "json" ) ) );
					HttpEntity<ErrorReport> requestEntity = new HttpEntity<ErrorReport>(rep, headers);
					
					// Create a new RestTemplate instance
					RestTemplate restTemplate = new RestTemplate( new HttpComponentsClientHttpRequestFactory()	);
					restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
					ResponseEntity<Result> res = restTemplate.exchange( URL, HttpMethod.POST, requestEntity, Result.class );
							
					// A 401 clears the registered flag, and the body is still returned as the
					// result.
					if( res.getStatusCode() != null && res.getStatusCode().value() == 401)
						app.setRegistered(false);
					
					result = res.getBody();				
				} 
				catch (HttpClientErrorException hce) 
				{
					// On a client error, a 401 also clears the registered flag; every caught
					// failure yields null, which taskCompleted treats as a failed send.
					if( hce.getStatusCode().value() == 401)
						app.setRegistered(false);
					
					result = null;
				}
				catch( Exception e ) 
				{
					result = null;
				}
				
				return result;
			}
	
			public void taskStarted() 
			{
				// Kept in a field so taskCompleted can dismiss it once the request ends.
				mDialog = setProgressDialog("Sending Error Report");
			}
	
			public void taskCancelled() 
			{
				
			}
	
			public void taskUpdated(Void... values) 
			{

			}
	
			public void taskCompleted(final Result result) 
			{
				if (mDialog != null) {
					mDialog.dismiss();
				}
				
				String message = "";
				
				if( result != null ) 
				{
					message = "Report Sent";
					Log.i("error report", result.getResultCode());
				}
				else
				{
					Log.i("error report", "error");
					// the screen stays with the typed report, to be sent again
					Toast.makeText(ErrorReportActivity.this, "Failed to Send Report. Please Try Again", Toast.LENGTH_LONG).show();
					return;
				}
				
				// finishReport toasts only a non-empty message; on this path the message is always
				// "Report Sent".
				finishReport(message);
			}
		}).execute();
	}
	
	/**
	 * Shows the message as a short toast unless it is empty, then closes the activity.
	 */
	private void finishReport(String message)
	{
		if (!message.equals("")) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
		finish();
		
	}
	
	protected ProgressDialog setProgressDialog(String message) 
	{
        // The four-argument form shows an indeterminate dialog with an empty title that the user
        // cannot cancel.
        return ProgressDialog.show(this, "", message, true);
	}
}
