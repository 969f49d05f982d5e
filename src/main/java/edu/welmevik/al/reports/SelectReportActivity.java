package edu.welmevik.al.reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.welmevik.al.R;
import edu.welmevik.al.networking.NetworkActivity;

/* Displays the list of reports the user has access to, and allows the user to select a report to view */

public class SelectReportActivity extends NetworkActivity {
    
    private static final String TAG = "SelectReport";
    
    //Layout items
    private ListView listview;
    private ArrayAdapter<ReportInfo> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_activity);
        
        // messageArea is an inherited field and must be set before the update callbacks run.
        messageArea = (TextView)findViewById(R.id.listview_message);
        
        // Get the list of reports from the server
        updateReportsIfNeeded();
        
        // Get a handle on the ListView to put the reports into
        listview = (ListView)findViewById(R.id.listview1);
        // The adapter wraps the reports list itself rather than a copy, so in-place updates only
        // need notifyDataSetChanged.
        adapter = new ArrayAdapter<ReportInfo>(this, android.R.layout.simple_selectable_list_item, reports);
        listview.setAdapter(adapter);
        
        // Set up ListView single-item listener
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // position indexes reports directly because the adapter is backed by that same list.
              ReportInfo report = reports.get(position);
              
              // Launch an Intent to view the report
              Intent viewReportIntent = new Intent(SelectReportActivity.this, ViewReportActivity.class);
              // ViewReportActivity reads this extra as the server ID of the report to load.
              viewReportIntent.putExtra(ViewReportActivity.EXTRA_REPORT_ID, report.reportID);
              startActivity(viewReportIntent);
            }
        });
    } // end of onCreate
    
    private void updateReportsIfNeeded() {
        // load and update the report list only if we don't already have any reports
        if (reports.isEmpty()) {
            updateReports(new UpdateCallback() {
                
                @Override
                public void onSuccess() {
                    // The list was changed in place, so the adapter must be told before the new
                    // rows appear.
                    messageArea.setVisibility(View.GONE);
                    messageArea.setText("");
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(String errorMessage) {
                    // On failure the current list stays unchanged and the server's first error
                    // message, or the default text, is shown.
                    messageArea.setVisibility(View.VISIBLE);
                    messageArea.setText(errorMessage);
                }
            });
        }
    }
}
