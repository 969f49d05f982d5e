package edu.welmevik.al.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportsTest extends ServerTest {

    @Test
    public void theListShowsTheServersReportsAndTappingOneShowsItsImage() throws Exception {
        logIn("Ada");
        // One labelled and one unlabelled window; the list below then shows two reports.
        call("POST", "sensor_data/", window("Walking", null, 1.0));
        call("POST", "sensor_data/", window(null, "Timeout", 2.0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Reports");
        SelectReportActivity select = Robolectric.buildActivity(SelectReportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView listView = (ListView) select.findViewById(R.id.listview1);
        // The list is filled asynchronously from the server, so the test waits for both rows.
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals("Windows per reported activity", listView.getAdapter().getItem(0).toString());

        shadowOf(listView).performItemClick(1);
        // Row 1 is the unlabelled report, whose id travels in the intent extra.
        Intent view = shadowOf(select).getNextStartedActivity();
        assertEquals("unlabelled", view.getStringExtra(ViewReportActivity.EXTRA_REPORT_ID));
        ViewReportActivity report = Robolectric.buildActivity(ViewReportActivity.class, view).setup().get();
        ImageView image = (ImageView) report.findViewById(R.id.report_image);
        // The image arrives asynchronously; once it is there, the bitmap is 480 pixels wide and
        // the message is hidden.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, report.findViewById(R.id.report_message).getVisibility());
    }

    @Test
    public void anUnknownReportShowsTheServersError() throws Exception {
        logIn("Ada");
        Intent intent = new Intent(app, ViewReportActivity.class).putExtra(ViewReportActivity.EXTRA_REPORT_ID, "none");
        ViewReportActivity report = Robolectric.buildActivity(ViewReportActivity.class, intent).setup().get();
        // No report has the id none, so the server's message is shown and the image hidden.
        waitFor(() -> text(report, R.id.report_message).equals("There is no such report."));
        assertTrue(report.findViewById(R.id.report_image).getVisibility() == View.GONE);
    }
}
