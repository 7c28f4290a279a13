/*
 * Sends HTTP GET, POST and PUT requests through one shared, lazily created instance and returns
 * each response body as a String. The instance owns a thread-safe connection manager for http on
 * port 80 and https on 443, plus one params object carrying the socket timeout. Every call wraps
 * these in a fresh DefaultHttpClient, so connections are pooled across calls. Depending on the
 * method, failures are logged and turned into an empty string, null or an exception, and some
 * methods treat status 400 or 401 specially. purgeInstance shuts the pool down so that the next
 * getSharedInstance builds a new one.
 */
package com.pelbeza.app.android.ff.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import com.pelbeza.app.android.ff.FriendFinderApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRestUtil {

	public static final String ENCODING = "iso-8859-1";
	private static volatile HttpRestUtil instance = null;
	/**
	 * A pool shared by every client this instance creates; only purgeInstance shuts it down.
	 */
	private ClientConnectionManager conMan;
	private HttpParams params;
	/**
	 * Socket read timeout in milliseconds (60000 is 60 s). Only the constructor reads it, so a new
	 * value affects only instances built after the next purgeInstance.
	 */
	public static int HTTP_SOCKET_TIMEOUT = 60000;

	private static String TAG = "Http Util";

	private HttpRestUtil() {
		Log.i(TAG, "Constructor called, initializing new instace of HttpRestUtil");
		// Only the http and https schemes are registered, so a URL with any other scheme fails and
		// ends in the calling method's catch block.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		params = new BasicHttpParams();
		conMan = new ThreadSafeClientConnManager(params, schemeRegistry);
		// The timeout is set after the manager is built, but on the same params object every
		// client later receives, so every request still gets it.
		HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT);
	}

	//lazy initialization
	public static synchronized HttpRestUtil getSharedInstance() {
		// Builds the instance on first use, or on the first use after purgeInstance; every other
		// call returns the same object.
		if (instance == null) {
			synchronized (HttpRestUtil.class) {
				if (instance == null) {
					Log.i(TAG, "instance is null, calling constructor to create instance");
					instance = new HttpRestUtil();
				}
			}
		}
		Log.i(TAG, "returning shared instance of HttpRestUtil");
		return instance;
	}

	//purge singleton instance
	public static synchronized void purgeInstance() {
		if (instance != null) {
			synchronized (HttpRestUtil.class) {
				if (instance != null) {
					Log.i(TAG, "Purging Instance");
					// Shutting the manager closes its pooled connections. A caller still holding
					// the old instance would send requests on a closed pool, so fetch
					// getSharedInstance again after a purge.
					instance.getConnectionManager().shutdown();
					instance = null;
					System.gc();
				}
			}
		}
	}

	//getter for connection manager
	private ClientConnectionManager getConnectionManager() {
		return conMan;
	}

	/**
	 * Returns the body for any status except 400, which yields an empty string once its body is
	 * consumed. Transport errors also yield an empty string, so callers cannot tell a 400 from a
	 * failure.
	 */
	public String sendGetHttp(String address) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpGet httpget = new HttpGet(address);
			HttpResponse response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode() == 400){
				// Consuming the entity returns the connection to the shared pool; skipping it
				// would leave the connection leased.
				response.getEntity().consumeContent();
				return result;
			}
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			// IOUtils.copy without a charset decodes with the platform default encoding.
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, "Error in getHttp connection " + e.toString());
			result = "";
		}

		return result;
	}

	/**
	 * Works like sendGetHttp but adds each header when the list is non-null, and keeps the
	 * outcomes apart: 400 gives "", a caught exception gives null, and every other status gives
	 * the body.
	 */
	public String sendGetHttpWithHeader(String address,
			ArrayList<NameValuePair> header, FriendFinderApplication ffApp) {
		String result = null;
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpGet httpget = new HttpGet(address);
			if (header != null) {
				for (NameValuePair x : header) {
					httpget.setHeader(x.getName(), x.getValue());
				}
			}
			HttpResponse response = httpclient.execute(httpget);
			int responseHttpCode = response.getStatusLine().getStatusCode();
			if (responseHttpCode == 400) {
				response.getEntity().consumeContent();
				return "";
			}
			// A 401 marks the application as not registered, yet the body is still read and
			// returned.
			if (responseHttpCode == 401 && ffApp != null) {
				ffApp.setRegistered(false);
			}
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, "Error in getHttp connection " + e.toString());
			result = null;
		}
		return result;
	}

	/**
	 * Returns the body only for 200; any other status comes back as its decimal code, so 404 gives
	 * "404". Errors are logged and rethrown as a bare Exception without the original cause.
	 */
	public String sendGetHttpWithResultCode(String address, ArrayList<NameValuePair> header, FriendFinderApplication ffApp) throws Exception {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpGet httpget = new HttpGet(address);
			if (header != null) {
				for (NameValuePair x : header) {
					httpget.setHeader(x.getName(), x.getValue());
				}
			}
			HttpResponse response = httpclient.execute(httpget);
			int code = response.getStatusLine().getStatusCode();
			if(code != 200){
				if(code == 401 && ffApp != null){
					ffApp.setRegistered(false);
				}
				result = ""+code;
				response.getEntity().consumeContent();
			} else {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				StringWriter writer = new StringWriter();
				IOUtils.copy(is, writer);
				result = writer.toString();
				entity.consumeContent();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error in getHttp connection " + e.toString());
			throw new Exception();
		}

		return result;
	}

	/**
	 * Posts data in the payload 'post' to the Address 'Address' to the server
	 * 
	 * @param Address
	 *            String - URL address to be called
	 * @param post
	 *            String - JSON payload
	 * @return String - result string
	 */
	public String sendJSONPostHttp(String Address, String post) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpPost httppost = new HttpPost(Address);
			// The JSON is sent as UTF-8. The Content-type header set below is sent in place of the
			// entity's own text/plain type.
			StringEntity en = new StringEntity(post, "UTF-8");
			httppost.setEntity(en);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			// There is no status check: the body of any response, error statuses included, is
			// returned, and only exceptions give an empty string.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();

		} catch (Exception e) {
			Log.e(TAG, "Error in postHttp connection " + e.toString());
			result = "";
		}
		return result;
	}

	/**
	 * The caller's headers are applied after Accept and Content-type, and setHeader overwrites, so
	 * a header with either name replaces the default. The list is iterated without a null check,
	 * so a null list ends in the catch block and returns "".
	 */
	public String sendJSONPostHttpWithHeader(String Address, String post,
			ArrayList<NameValuePair> header, FriendFinderApplication ffApp) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpPost httppost = new HttpPost(Address);

			StringEntity en = new StringEntity(post, "UTF-8");
			httppost.setEntity(en);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			for (NameValuePair x : header) {
				httppost.setHeader(x.getName(), x.getValue());
			}
			HttpResponse response = httpclient.execute(httppost);

			int responseHttpCode = response.getStatusLine().getStatusCode();
			// As in the GET methods, a 400 gives an empty string, and a 401 clears the
			// registration flag while the body is still returned.
			if (responseHttpCode == 400) {
				response.getEntity().consumeContent();
				return result;
			}
			if (responseHttpCode == 401 && ffApp != null) {
				ffApp.setRegistered(false);
			}
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, "Error in postHttp connection " + e.toString());
			result = "";
		}
		return result;
	}

	/**
	 * Sends nameValuePairs as a UTF-8 form-encoded body with the given headers and checks no
	 * status. A null headers list ends in the catch block and returns "".
	 */
	public String sendJSONPostHttpWithHeaderAndParameters(String Address,
			ArrayList<NameValuePair> nameValuePairs,
			ArrayList<NameValuePair> headers) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpPost httppost = new HttpPost(Address);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			for (NameValuePair x : headers) {
				httppost.setHeader(x.getName(), x.getValue());
			}
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, "Error in postHttp connection " + e.toString());
			result = "";
		}
		return result;
	}

	/**
	 * Posts image in the the payload to the Address 'Address' server
	 * 
	 * @param Address
	 *            String - URL address to be called
	 * @param post
	 *            String - path of the image file
	 * @param header
	 *            java.util.ArrayList<NameValuePair> collection contains
	 *            request headers
	 * @return String - result string
	 */
	public String postImageHttp(String Address, String post, ArrayList<NameValuePair> header) {
		String result = "";
		try {
			// The orientation defaults to 0 when the file has no EXIF tag; 0 matches no case
			// below, so the image is sent unrotated.
			ExifInterface exif = new ExifInterface(post);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 0);

			Bitmap bm = BitmapUtil.decodeResizedFile(new File(post));
			// Only the three plain rotations are handled; normal and mirrored orientations pass
			// through unchanged. Rotating before re-encoding puts the orientation into the pixels,
			// because the new JPEG is written without the file's EXIF data.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				bm = BitmapUtil.rotateImg(bm, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				bm = BitmapUtil.rotateImg(bm, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bm = BitmapUtil.rotateImg(bm, 270);
				break;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 100 keeps compression loss to a minimum; the whole encoded image is held in
			// memory as one byte array before sending.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();

			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpPost httppost = new HttpPost(Address);
			ByteArrayEntity bae = new ByteArrayEntity(data);
			httppost.setEntity(bae);
			httppost.setHeader("Content-type", "application/octet-stream");
			// The header list must be non-null. Custom headers are applied after Content-type and
			// can replace it.
			for (NameValuePair x : header) {
				httppost.setHeader(x.getName(), x.getValue());
			}
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, "Error in upload image http connection "
					+ e.toString());
			result = "";
		}
		return result;
	}

	/**
	 * puts data in the payload 'put' to the Address 'Address' to the server
	 * 
	 * @param Address
	 *            String - URL address to be called
	 * @param put
	 *            String - JSON payload
	 * @return String - result string
	 */
	public String JSONPutHttp(String Address, String put) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			// Builds the same request shape and uses the same error handling as sendJSONPostHttp,
			// but with PUT.
			HttpPut httpput = new HttpPut(Address);
			StringEntity en = new StringEntity(put, "UTF-8");
			httpput.setEntity(en);
			httpput.setHeader("Accept", "application/json");
			httpput.setHeader("Content-type", "application/json");
			HttpResponse response = httpclient.execute(httpput);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();

		} catch (Exception e) {
			Log.e(TAG, "Error in putHttp connection " + e.toString());
			result = "";
		}
		return result;
	}

	/**
	 * Posts data in nameValuePairs collection to the Address 'Address' to the
	 * server
	 * 
	 * @param nameValuePairs
	 *            java.util.ArrayList collection contains name value pairs
	 * @return String - result string
	 */
	public String postHttp(ArrayList<NameValuePair> nameValuePairs,
			String Address) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient(conMan, params);
			HttpPost httppost = new HttpPost(Address);
			// Form-encodes the pairs as UTF-8. The argument order here is pairs first, address
			// second, unlike the other methods, and no status is checked.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer);
			result = writer.toString();
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, "Error in postHttp connection " + e.toString());
			result = "";
		}
		return result;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy silently and
	 * leaves a partial result. Neither stream is closed or flushed here, so the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}
}
