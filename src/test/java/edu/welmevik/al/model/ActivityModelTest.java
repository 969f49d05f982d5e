package edu.welmevik.al.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.welmevik.al.ServerTest;
import edu.welmevik.al.sensors.SensorData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ActivityModelTest extends ServerTest {

    /**
     * Each value x becomes one sample: x, 0, 0 as the first array and x, x, x as the third, with
     * no second array and no location.
     */
    private static ArrayList<SensorData> samples(float... accelerationsX) {
        ArrayList<SensorData> samples = new ArrayList<>();
        for (float x : accelerationsX) {
            samples.add(new SensorData(new float[]{x, 0f, 0f}, null, new float[]{x, x, x}, null, 0L));
        }
        return samples;
    }

    @Test
    public void featuresAndPercentilesOfASmallSample() {
        ArrayList<Double> features = ActivityModel.computeFeatures(samples(4f, 1f, 3f, 2f));
        int x = 6; // user acceleration X in SensorData.asArrayList()
        assertEquals(544, features.size());
        // Values 4, 1, 3, 2. Mean 2.5; squared deviations 2.25, 2.25, 0.25, 0.25 average 1.25, so
        // the standard deviation divides by n. Energy is 16+1+9+4 = 30. The series crosses the
        // median 2.5 three times: 4→1, 1→3 and 3→2.
        assertEquals(4.0, features.get(x), 0);              // max
        assertEquals(1.0, features.get(16 + x), 0);         // min
        assertEquals(2.5, features.get(48 + x), 1e-9);      // mean
        assertEquals(Math.sqrt(1.25), features.get(96 + x), 1e-9); // sd
        assertEquals(3.0, features.get(128 + x), 0);        // median crossings
        // The sorted values 1, 2, 3, 4 give 1.5 for the 25th percentile, halfway between the first
        // two, and 3.5 for the 75th.
        assertEquals(1.5, features.get(144 + x), 1e-9);     // quantile 25
        assertEquals(2.5, features.get(176 + x), 1e-9);     // median
        assertEquals(3.5, features.get(208 + x), 1e-9);     // quantile 75
        assertEquals(30.0, features.get(448 + x), 1e-9);    // energy
        // Only 3 is higher than both its neighbours, so one peak is counted.
        assertEquals(1.0, features.get(528 + x), 0);        // peaks
        // Fourth powers of the deviations average (5.0625+5.0625+0.0625+0.0625)/4 = 2.5625.
        // Dividing by the variance squared, 1.5625, and subtracting 3 gives the excess kurtosis.
        assertEquals(2.5625 / 1.5625 - 3, features.get(432 + x), 1e-9); // kurtosis
        ArrayList<SensorData> accelerationOnly = new ArrayList<>();
        for (float value : new float[]{4f, 1f, 3f, 2f}) {
            accelerationOnly.add(new SensorData(new float[]{value, 0f, 0f}, null, null, null, 0L));
        }
        // Only the first array is given here, and its values 1, 2, 3, 4 fall one each into bins 0,
        // 3, 6 and 9.
        ArrayList<Double> binned = ActivityModel.computeFeatures(accelerationOnly);
        for (int bin : new int[]{0, 3, 6, 9}) {             // frequency bins between this sensor's own min and max
            assertEquals(1.0, binned.get(256 + 16 * bin + x), 0);
        }
        // Slot 3 comes from the second constructor argument, which was null in these samples.
        assertEquals(0.0, features.get(48 + 3), 0);         // a missing reading counts as 0

        ArrayList<Double> sorted = new ArrayList<>(Arrays.asList(1.0, 2.0, 3.0, 4.0));
        assertEquals(1.5, ActivityModel.getPercentile(sorted, 25), 1e-9);
        // At 0 and 100 the percentile gives the ends of the list, 1 and 4.
        assertEquals(1.0, ActivityModel.getPercentile(sorted, 0), 0);
        assertEquals(4.0, ActivityModel.getPercentile(sorted, 100), 0);
    }

    @Test
    public void aBadModelKeepsTheOldTree() {
        ActivityModel model = new ActivityModel();
        assertTrue(model.isEmpty());
        // Feature 54 is 48+6, the mean of slot 6. Samples 1, 2 have mean 1.5, below the threshold
        // of 2, and go to the first child. Samples 3, 4 have mean 3.5 and go to the second.
        assertTrue(model.setModel("{\"tree\": {\"creationTime\": \"2026-01-01 12:00:00\", \"rootNode\": {\"node\": "
                + "{\"nodeType\": \"splitContinuous\", \"feature\": 54, \"threshold\": 2.0, \"children\": ["
                + "{\"node\": {\"nodeType\": \"leaf\", \"class\": \"Sitting\"}}, {\"node\": {\"nodeType\": \"leaf\", \"class\": \"Running\"}}]}}}}"));
        assertEquals("Sitting", model.classify(samples(1f, 2f)));
        assertEquals("Running", model.classify(samples(3f, 4f)));

        // An unreadable creationTime, a root without a node and text that is not JSON each make
        // setModel return false.
        assertFalse(model.setModel("{\"tree\": {\"creationTime\": \"yesterday\", \"rootNode\": {\"node\": {\"nodeType\": \"leaf\", \"class\": \"X\"}}}}"));
        assertFalse(model.setModel("{\"tree\": {\"creationTime\": \"2026-01-01 12:00:00\", \"rootNode\": {}}}"));
        assertFalse(model.setModel("not json"));
        // After the three failures the earlier tree still answers.
        assertEquals("Running", model.classify(samples(3f, 4f)));
    }

    @Test
    public void theServersTreeClassifiesWindowsLikeTheOnesItWasTrainedOn() throws Exception {
        logIn("Ada");
        String[] labels = {"Sitting", "Walking", "Running"};
        float[] values = {0f, 1f, 5f};
        // Two windows per label, at v and v+0.25. The extra window at 9.0 carries no reported
        // activity, only a reason.
        for (int i = 0; i < labels.length; i++) {
            call("POST", "sensor_data/", window(labels[i], null, values[i]));
            call("POST", "sensor_data/", window(labels[i], null, values[i] + 0.25));
        }
        call("POST", "sensor_data/", window(null, "Timeout", 9.0));
        ActivityModel model = new ActivityModel();
        // The server's reply wraps the tree under "model", which is serialized back to text for
        // setModel.
        assertTrue(model.setModel(call("POST", "model/", null).json().getJSONObject("model").toString()));
        for (int i = 0; i < labels.length; i++) {
            // Samples at v+0.1 and v+0.15 lie between the two training values of their own label.
            assertEquals(labels[i], model.classify(samples(values[i] + 0.1f, values[i] + 0.15f)));
        }
    }
}
