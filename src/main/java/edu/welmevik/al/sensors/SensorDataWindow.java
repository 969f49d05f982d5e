/*
 * Groups a run of SensorData samples with three strings: the activity the user reported, the
 * model's label, and a reason when no activity was reported. The window's time is taken from its
 * last sample. The class is Parcelable, so the write and read order of the list and the three
 * strings must match.
 */
package edu.welmevik.al.sensors;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SensorDataWindow implements Parcelable {
    
    /**
     * Created eagerly because the Parcel constructor fills this list in place with readTypedList.
     */
    public List<SensorData> sensorData = new ArrayList<>();
    public String reportedActivity;
    public String modelLabeledActivity;
    public String reasonForNoReportedActivity;
    
    private SensorDataWindow(Parcel in) {
        // Reads fields in the same order writeToParcel writes them: the list first, then the three
        // strings.
        in.readTypedList(sensorData, SensorData.CREATOR);
        reportedActivity = in.readString();
        modelLabeledActivity = in.readString();
        reasonForNoReportedActivity = in.readString();
    }
    
    public SensorDataWindow(List<SensorData> data,
                            String reportedActivity, String modelLabeledActivity, String reasonForNoReportedActivity)
    {
        // Copies the caller's list, so later additions or removals there do not affect this
        // window. A null list throws from the ArrayList copy constructor.
        sensorData = new ArrayList<>(data);
        this.reportedActivity = reportedActivity;
        this.modelLabeledActivity = modelLabeledActivity;
        this.reasonForNoReportedActivity = reasonForNoReportedActivity;
    }
    
    public String deviceType() {
        // Joins manufacturer and model with a hyphen, in the form Maker-Model.
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }
    
    public Date getDataTime() {
        // An empty window has no time, so this throws rather than return a value.
        if (sensorData.isEmpty()) {
            throw new UnsupportedOperationException("There is no sensor data for this window.");
        } else {
            // the time of the window is the time of its last sample
            return sensorData.get(sensorData.size() - 1).getTime();
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Each SensorData is written through its own writeToParcel. Null strings survive the round
        // trip.
        dest.writeTypedList(sensorData);
        dest.writeString(reportedActivity);
        dest.writeString(modelLabeledActivity);
        dest.writeString(reasonForNoReportedActivity);
    }
    
    public static final Parcelable.Creator<SensorDataWindow> CREATOR =
            new Parcelable.Creator<SensorDataWindow>() {
        
        public SensorDataWindow createFromParcel(Parcel in) {
            return new SensorDataWindow(in);
        }
        
        public SensorDataWindow[] newArray(int size) {
            return new SensorDataWindow[size];
        }
    };
}
