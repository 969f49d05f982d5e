/*
 * Shows one server report as an image. It reads the report ID from the launching intent and asks
 * the shared network object for the report's bitmap. On success it hides the wait message and
 * shows the image. On failure it hides the image and shows the server's error text in the
 * inherited message area.
 */
package edu.welmevik.al.reports;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.welmevik.al.R;
import edu.welmevik.al.networking.ErrorUtility;
import edu.welmevik.al.networking.NetworkActivity;
import edu.welmevik.al.networking.NetworkErrorResponse;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;

public class ViewReportActivity extends NetworkActivity {
   
    /**
     * Intent extra key under which the caller puts the report ID string.
     */
    public static final String EXTRA_REPORT_ID = "edu.welmevik.al.ViewReport.EXTRA_REPORT_ID";
    
    private static final String TAG = "ViewReport";
    
    // Layout items
    private ImageView imageView;
    
    // the server ID of the report we want to view
    private String reportID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_report);
        
        messageArea = (TextView)findViewById(R.id.report_message);
        // The wait message stays visible until one of the callbacks below replaces it.
        messageArea.setText(R.string.wait_message);
        imageView = (ImageView)findViewById(R.id.report_image);
        
        Intent intent = getIntent();
        // getStringExtra returns null when the launching intent has no extra under this key.
        reportID = intent.getStringExtra(ViewReportActivity.EXTRA_REPORT_ID);
        getReport();
    }
    
    private void getReport() {
        networkInteractions.updateReport(reportID, new NetworkInteractionsSingleton.BitmapNetworkCallback() {
            
            @Override
            public void onSuccess(Bitmap response) {
                messageArea.setText("");
                messageArea.setVisibility(View.GONE);
                imageView.setImageBitmap(response);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(NetworkErrorResponse error) {
                // The image is hidden so that only the error text is shown.
                imageView.setVisibility(View.GONE);
                messageArea.setVisibility(View.VISIBLE);
                messageArea.setText(ErrorUtility.getErrorFromResponse(error.errorObject));
            }
        });
    }

}
