/*
 * Checks SensorData and SensorDataWindow on their own, without a server. Location and Parcel are
 * Android classes, which is why the Robolectric runner is needed. SensorData must store missing or
 * NaN readings as null while its array view turns them into 0. A window must survive a parcel
 * round trip and take its time from its last sample.
 */
package edu.welmevik.al.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.location.Location;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorDataTest {

    @Test
    public void missingAndNaNReadingsAreNullAndCountAsZero() {
        Location location = new Location("gps");
        location.setLatitude(1);
        location.setLongitude(2);
        location.setSpeed(3);
        // NaN in the first array becomes null, as does the whole null second array. The Location
        // sets no altitude and no bearing, so altitude and course are null too.
        SensorData data = new SensorData(new float[]{1f, Float.NaN, 3f}, null, new float[]{0.5f, 0.25f, 0.125f}, location, 42L);
        assertNull(data.userAccelerationY);
        assertNull(data.rotationRateX);
        assertNull(data.altitude);
        assertNull(data.course);
        // Worked through: the third array fills slots 0–2, the null second array gives zeros in
        // 3–5, and the first array fills 6–8 with 0 for the NaN. Latitude and longitude take slots
        // 9 and 10, speed 3 takes slot 13, and every missing value reads as 0.
        assertEquals(Arrays.asList(0.5, 0.25, 0.125, 0.0, 0.0, 0.0, 1.0, 0.0, 3.0, 1.0, 2.0, 0.0, 0.0, 3.0, 0.0, 0.0), data.asArrayList());
        // An array of two values is refused.
        assertThrows(IllegalArgumentException.class, () -> new SensorData(new float[2], null, null, null, 0L));
    }

    @Test
    public void aWindowSurvivesAParcelAndTakesItsTimeFromItsLastSample() {
        List<SensorData> samples = new ArrayList<>();
        samples.add(new SensorData(new float[]{1f, 2f, 3f}, null, null, null, 1000L));
        samples.add(new SensorData(null, new float[]{4f, 5f, 6f}, null, null, 2000L));
        // The arguments are the samples, the reported activity, the model's label and the reason
        // for no reported activity.
        SensorDataWindow window = new SensorDataWindow(samples, "Walking", "Sitting", null);
        Parcel parcel = Parcel.obtain();
        window.writeToParcel(parcel, 0);
        // The parcel is rewound to the start before reading, or CREATOR would read from the end of
        // the written data.
        parcel.setDataPosition(0);
        SensorDataWindow copy = SensorDataWindow.CREATOR.createFromParcel(parcel);

        assertEquals(2, copy.sensorData.size());
        assertEquals(samples.get(0).asArrayList(), copy.sensorData.get(0).asArrayList());
        assertNull(copy.sensorData.get(0).rotationRateX);
        assertEquals(6.0, copy.sensorData.get(1).rotationRateZ, 0);
        assertEquals("Walking", copy.reportedActivity);
        assertEquals("Sitting", copy.modelLabeledActivity);
        assertNull(copy.reasonForNoReportedActivity);
        // The time comes from the second sample's 2000, not the first sample's 1000.
        assertEquals(new Date(2000L), copy.getDataTime());
        // An empty window has no last sample, so asking for its time throws.
        assertThrows(UnsupportedOperationException.class,
                () -> new SensorDataWindow(Collections.<SensorData>emptyList(), null, null, null).getDataTime());
    }
}
