/*
 * Shows a server-generated report image for the report number passed in the launching intent.
 * onCreate shows a wait message and reads the number. doUpdate, an override invoked by the
 * NetworkActivity base, requests the image for the inherited userId and that number.
 * onAsyncTaskCompleted then swaps the message area and the image view based on whether a bitmap
 * arrived.
 */
package edu.welmevik.al;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Displays server generated charts and graphs
 */
public class ViewReportActivity extends NetworkActivity implements NetworkService.OnAsyncTaskCompletedListener<Bitmap>{

    /**
     * The extra associated with the integer reportNum.
     */
    public static final String EXTRA_REPORT_NUM = "edu.welmevik.al.ViewReport.EXTRA_REPORT_NUM";

    /**
     * Reference to the ImageView to display the report.
     */
    private ImageView imageView;

    /**
     * The report number to be displayed.
     */
    private int reportNum;

    private final static String TAG = "ViewReport";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_report);
        messageArea = (TextView) findViewById(R.id.report_message);
        messageArea.setText(R.string.wait_message);
        imageView = (ImageView) findViewById(R.id.report_image);
        // A missing extra falls back to report 0.
        reportNum = getIntent().getIntExtra(EXTRA_REPORT_NUM, 0);
    }

    @Override
    protected void doUpdate() {
        if (networkService != null && networkService.isConnected()) {
            String charset = getString(R.string.encoding);
            try {
                // For example, userId 5 and reportNum 2 produce "UserId=5&ReportNum=2"; digits are
                // unchanged by the encoding.
                String query = String.format("UserId=%s&ReportNum=%s",
                        URLEncoder.encode(Integer.toString(userId), charset),
                        URLEncoder.encode(Integer.toString(reportNum), charset));
                networkService.requestImage(getString(R.string.getreport_page), query, this);
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e.toString(), e);
            }
        } else {
            // The image is hidden so that an earlier report is not left on screen next to the
            // connection error.
            imageView.setVisibility(View.GONE);
            messageArea.setVisibility(View.VISIBLE);
            messageArea.setText(getString(R.string.bad_connection));
        }
    }

    @Override
    public void onAsyncTaskCompleted(Bitmap result, int taskId) {
        // The message is cleared and hidden first, then shown again only when no bitmap was
        // decoded.
        messageArea.setText("");
        messageArea.setVisibility(View.GONE);
        if (result == null) {
            messageArea.setVisibility(View.VISIBLE);
            messageArea.setText(R.string.invalid_response);
        } else {
            imageView.setImageBitmap(result);
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
