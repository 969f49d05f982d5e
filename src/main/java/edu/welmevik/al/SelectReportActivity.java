/*
 * Lists the user's report names and opens the chosen one in ViewReportActivity. The list view is
 * backed by the shared MainActivity.reports list. doUpdate asks the server for this user's report
 * names, and the response is applied through updateReports, cached when that returns true and
 * shown through notifyDataSetChanged.
 */
package edu.welmevik.al;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SelectReportActivity extends NetworkActivity implements
		NetworkService.OnAsyncTaskCompletedListener<String> {

	private final static String TAG = "SelectReport";

	private ListView listview;
	private ArrayAdapter<String> adapter;
	private ArrayList<String> reports;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_activity);

		// get report names
		reports = MainActivity.reports;

		messageArea = (TextView) this.findViewById(R.id.listview_message);
		messageArea.setText(R.string.wait_message);
		
		listview = (ListView) this.findViewById(R.id.listview1);
		// An ArrayAdapter built from a List keeps that list as its data, so changes to reports
		// appear once notifyDataSetChanged is called.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_selectable_list_item, reports);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(SelectReportActivity.this,
						ViewReportActivity.class);
				// Report numbers are 1-based: the first row, position 0, sends 1.
				intent.putExtra("edu.welmevik.al.ViewReport.EXTRA_REPORT_NUM",
						position+1);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
	}
	
	@Override
	protected void doUpdate() {
		// When offline, no request is sent and the list keeps the reports it already holds.
		if (networkService.isConnected()) {
			String charset = this.getString(R.string.encoding);
			try {
				String query = String.format("UserId=%s",
						URLEncoder.encode(Integer.toString(userId), charset));
				networkService.sendPost(
						this.getString(R.string.getreportnames_page), query,
						this);
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, e.toString(), e);
			}
		} else {
			messageArea.setVisibility(View.VISIBLE);
			messageArea.setText(this.getString(R.string.bad_connection));
		}
	}

	@Override
	public void onAsyncTaskCompleted(String result, int taskId) {
		messageArea.setVisibility(View.GONE);
		messageArea.setText("");
		
		// A failed POST yields null; the previous list stays and the message reports an invalid
		// response.
		if (result == null) {
			messageArea.setVisibility(View.VISIBLE);
			messageArea.setText(R.string.invalid_response);
		} else {
			// update reports
			if (updateReports(result)) {
				// The raw response is cached only when updateReports returns true, so a rejected
				// response does not replace the cached list.
				cache.put(this.getString(R.string.cache_report_list),
						result);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
