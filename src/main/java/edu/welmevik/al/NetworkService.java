/*
 * Runs as a bound service that owns the app's HTTP traffic and tracks whether the network
 * currently meets the user's connection preference. onCreate registers a connectivity receiver and
 * a preference listener, and both lead into updateConnection. That method recomputes the shared
 * connected flag and, once it is true and cached activity submissions exist, pings the server and
 * replays them. Callers reach the instance through LocalBinder and start one AsyncTask per request
 * via the sendPost, sendJSON and requestImage overloads. Each task does its I/O off the main
 * thread and hands the result and the caller's taskId to an optional listener in onPostExecute.
 */
package edu.welmevik.al;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Written by updateConnection on each connectivity or preference change, and read by callers
	 * through isConnected before they start requests.
	 */
	private boolean connected = false;
	/**
	 * Set from the encoding resource in onCreate. SendJSONTask and SendImageRequestTask read this
	 * field, while the GET and form-POST tasks fetch the resource again themselves.
	 */
	private String charset;
	private final IBinder binder = new LocalBinder();
	/**
	 * Compared against the WIFI and ANY constants below; any other value makes updateConnection
	 * report not connected.
	 */
	private String connectionPref;

	private Cache cache;

	private static final String TAG = "NetworkService";
	/**
	 * Applied to both the connect and the read on every request, so a stalled server fails the
	 * task after 20 s instead of blocking it indefinitely.
	 */
	private static final int CONNECTION_TIMEOUT = 20 * 1000; // 20 seconds

	private static final String WIFI = "Wi-Fi";
	private static final String ANY = "Any";

	private NetworkReceiver receiver; // monitors connectivity

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkReceiver();
		// Registered before the first updateConnection call and unregistered in onDestroy; each
		// connectivity broadcast in between re-runs updateConnection.
		this.registerReceiver(receiver, filter);

		// Must exist before updateConnection runs below, because that method queries the cache for
		// pending submissions.
		cache = new Cache(this);
		charset = this.getString(R.string.encoding);

		// get connection preference
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		// Read once here; later edits arrive through onSharedPreferenceChanged, so the field
		// follows the stored value without being re-read per request.
		connectionPref = sharedPrefs.getString(
				this.getString(R.string.connection_pref),
				this.getString(R.string.def_connection));

		// determine connection status
		Log.d(TAG, "OnCreate, UpdatingConnection");
		// Sets the initial flag rather than waiting for the first broadcast; if the network
		// already qualifies, this can start replaying cached submissions at once.
		updateConnection((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (receiver != null) {
			this.unregisterReceiver(receiver);
		}
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Other keys are ignored, so unrelated settings changes don't trigger a connectivity
		// recheck.
		if (key.equals(this.getString(R.string.connection_pref))) {
			connectionPref = sharedPreferences.getString(key,
					this.getString(R.string.def_connection));
			Log.d(TAG, "OnSharedPref, Updating Connection");
			updateConnection((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		}
	}

	/**
	 * Derives connected from the active network and connectionPref. Example: with the preference
	 * set to Wi-Fi and only mobile data up, the type check fails and connected becomes false,
	 * while Any gives true for the same network. A null active network gives false under either
	 * preference.
	 */
	private void updateConnection(ConnectivityManager connMgr) {
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		connected = ((WIFI.equals(connectionPref) && networkInfo != null
				&& networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (ANY
				.equals(connectionPref) && networkInfo != null && networkInfo
				.isConnected()));

		// Replay is attempted on every update that reports connected, so queued submissions go out
		// as soon as a qualifying network appears; without the stack, no ping is sent.
		if (connected
				&& cache.hasStack(this.getString(R.string.cache_activity_submission))) {
			verifySiteAccess();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Sends a GET to the ping page and drains the submission stack only if the body is exactly
	 * "ping". Any other body, including the empty string a failed GET returns, leaves the cache as
	 * it was.
	 */
	public void verifySiteAccess() {
		OnAsyncTaskCompletedListener<String> listener = new OnAsyncTaskCompletedListener<String>() {
			@Override
			public void onAsyncTaskCompleted(String result, int taskId) {
				Log.d(TAG, "VerifyResult:" + result);
				if ("ping".equals(result)) {
					// send the cached activity submissions
					String json = cache.pop(
							NetworkService.this
									.getString(R.string.cache_activity_submission),
							null);
					// Each popped entry starts its own SendJSONTask with no listener, so this loop
					// ends before any upload completes and their responses are discarded.
					while (json != null) {
						sendJSON(
								NetworkService.this
										.getString(R.string.writesensordata_page),
								json, null);
						json = cache
								.pop(NetworkService.this
										.getString(R.string.cache_activity_submission),
										null);
					}

					// remove the stack
					cache.removeStack(NetworkService.this
							.getString(R.string.cache_activity_submission));
				}
			}
		};
		SendGetTask task = new SendGetTask(listener, 0);
		task.execute(this.getString(R.string.ping_page), "");
	}

	/**
	 * Uses taskId 0; callers sending several requests to one listener need the overload with an
	 * explicit taskId to tell the results apart.
	 */
	public void sendJSON(String page, String data,
			OnAsyncTaskCompletedListener<String> listener) {
		sendJSON(page, data, listener, 0);
	}

	/**
	 * Posts data as a JSON body; the listener receives the response string on the main thread, or
	 * null if the request failed.
	 */
	public void sendJSON(String page, String data,
			OnAsyncTaskCompletedListener<String> listener, int taskId) {
		SendJSONTask task = new SendJSONTask(listener, taskId);
		task.execute(page, data);
	}

	public void sendPost(String page, String query,
			OnAsyncTaskCompletedListener<String> listener) {
		sendPost(page, query, listener, 0);
	}

	public void sendPost(String page, String query,
			OnAsyncTaskCompletedListener<String> listener, int taskId) {
		SendPostTask task = new SendPostTask(listener, taskId);
		task.execute(page, query);
	}

	public void requestImage(String page, String query,
			OnAsyncTaskCompletedListener<Bitmap> listener) {
		requestImage(page, query, listener, 0);
	}

	public void requestImage(String page, String query,
			OnAsyncTaskCompletedListener<Bitmap> listener, int taskId) {
		SendImageRequestTask task = new SendImageRequestTask(listener, taskId);
		task.execute(page, query);
	}

	/**
	 * Called from each task's onPostExecute on the main thread with the response and the taskId
	 * given when the request started. A failed GET delivers an empty string; the other tasks
	 * deliver null.
	 */
	public interface OnAsyncTaskCompletedListener<E> {
		public void onAsyncTaskCompleted(E result, int taskId);
	}

	/**
	 * Expects params of page then query. The query is appended directly to the server URL, so it
	 * must already carry any leading separator and be URL-encoded.
	 */
	private class SendGetTask extends AsyncTask<String, Void, String> {
		private OnAsyncTaskCompletedListener<String> listener;
		private int taskId;

		public SendGetTask(OnAsyncTaskCompletedListener<String> listener,
				int taskId) {
			this.listener = listener;
			this.taskId = taskId;
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts as an empty string, so a failed GET yields "" rather than null.
			String result = "";

			String charset = NetworkService.this
					.getString(R.string.encoding);
			String page = params[0];
			String query = params[1];
			Log.v(TAG, "Query" + query);

			HttpURLConnection conn = null;
			try {
				URL url = new URL(
						NetworkService.this
								.getString(R.string.webapps_server)
								+ page + query);

				conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);

				// get the not-yet-read-data
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, charset));
				StringBuilder builder = new StringBuilder();
				String line = "";
				// readLine strips line terminators, so a multi-line body is joined without
				// newlines; the other tasks read the same way.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				result = builder.toString();
				reader.close();
			} catch (Exception e) {
				Log.w(TAG, e.toString(), e);
			} finally {
				if (conn != null) {
					// Runs on success and failure alike, so the connection is released even when
					// opening or reading throws.
					conn.disconnect();
				}
			}

			return result;
		}

		protected void onPostExecute(String result) {
			if (listener != null) {
				listener.onAsyncTaskCompleted(result, taskId);
			}
		}
	}

	/**
	 * Sends the query as a form body to the page URL; any exception leaves result null.
	 */
	private class SendPostTask extends AsyncTask<String, Void, String> {
		private OnAsyncTaskCompletedListener<String> listener;
		private int taskId;

		public SendPostTask(OnAsyncTaskCompletedListener<String> listener,
				int taskId) {
			this.listener = listener;
			this.taskId = taskId;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			String charset = NetworkService.this
					.getString(R.string.encoding);
			String page = params[0];
			String query = params[1];
			Log.d(TAG, "Query" + query);

			// build request
			HttpURLConnection conn = null;
			try {
				URL url = new URL(
						NetworkService.this
								.getString(R.string.webapps_server)
								+ page);

				conn = (HttpURLConnection) url
						.openConnection();
				// Enabling output makes HttpURLConnection send the written body as a POST.
				conn.setDoOutput(true);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);

				// get the output stream and write the query to it.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, charset));
				writer.write(query);
				writer.flush();
				// Closing the writer finishes the body before getInputStream asks for the
				// response.
				writer.close();

				// get the not-yet-read-data
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, charset));
				StringBuilder builder = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				result = builder.toString();
				reader.close();

			} catch (Exception e) {
				Log.w(TAG, e.toString(), e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null) {
				listener.onAsyncTaskCompleted(result, taskId);
			}
		}
	}

	/**
	 * Posts a JSON string with a fixed Content-Length and asks the server to close the connection
	 * afterwards.
	 */
	private class SendJSONTask extends AsyncTask<String, Void, String> {
		private OnAsyncTaskCompletedListener<String> listener;
		private int taskId;

		public SendJSONTask(OnAsyncTaskCompletedListener<String> listener,
				int taskId) {
			this.listener = listener;
			this.taskId = taskId;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			String page = params[0];
			String data = params[1];
			Log.d(TAG, "data:" + data);

			HttpURLConnection conn = null;
			try {
				URL url = new URL(
						NetworkService.this
								.getString(R.string.webapps_server)
								+ page);

				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setRequestProperty("Content-Type", "application/json");
				// The declared length is the byte count of data in charset, the same charset the
				// writer uses below, so it counts bytes rather than characters. Example: "é" in
				// UTF-8 counts 2 although data.length() is 1.
				conn.setFixedLengthStreamingMode(data.getBytes(charset).length);
				conn.setRequestProperty("Connection", "close");

				// connect and write the data
				conn.connect();
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, charset));
				writer.write(data);
				writer.flush();
				writer.close();

				// get the response
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, charset));
				StringBuilder builder = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				result = builder.toString();
				reader.close();
				Log.d(TAG, "response:" + result);
			} catch (Exception e) {
				Log.w(TAG, e.toString(), e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (listener != null) {
				listener.onAsyncTaskCompleted(result, taskId);
			}
		}
	}

	/**
	 * Posts the query as SendPostTask does but decodes the response stream as a Bitmap.
	 * decodeStream returns null for undecodable data, and an exception also leaves null.
	 */
	private class SendImageRequestTask extends AsyncTask<String, Void, Bitmap> {
		private OnAsyncTaskCompletedListener<Bitmap> listener;
		private int taskId;

		public SendImageRequestTask(
				OnAsyncTaskCompletedListener<Bitmap> listener, int taskId) {
			this.listener = listener;
			this.taskId = taskId;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap image = null;

			String page = params[0];
			String query = params[1];
			Log.d(TAG, "query:" + query);

			// build request
			HttpURLConnection conn = null;
			try {
				URL url = new URL(
						NetworkService.this
								.getString(R.string.webapps_server)
								+ page);

				conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoOutput(true);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);

				// get the output stream and write the query to it.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, charset));
				writer.write(query);
				writer.flush();
				writer.close();

				// decode the streamed response as an image
				InputStream is = conn.getInputStream();
				image = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				Log.w(TAG, e.toString(), e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return image;
		}

		protected void onPostExecute(Bitmap bitmap) {
			if (listener != null) {
				listener.onAsyncTaskCompleted(bitmap, taskId);
			}
		}
	}

	/**
	 * Returned from onBind so that clients in the same process can call getService and use this
	 * instance directly.
	 */
	public class LocalBinder extends Binder {
		NetworkService getService() {
			return NetworkService.this;
		}
	}

	/**
	 * Re-evaluates connectivity on each CONNECTIVITY_ACTION broadcast received while registered.
	 */
	public class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateConnection((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
		}
	}
}
