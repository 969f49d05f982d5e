/*
 * Holds one timestamped sample of sixteen readings: attitude, rotation rate, user acceleration,
 * GPS position, motion and accuracy. Each reading is a nullable Double, and null marks a value
 * that was unavailable or NaN. asArrayList flattens the sample into a fixed-order list with 0 in
 * place of null. The class is Parcelable, so writeToParcel and the private Parcel constructor must
 * keep the same field order, with the timestamp last.
 */
package edu.welmevik.al.sensors;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class SensorData implements Parcelable {
    
    /* These constants appear here for reference */
    public static final int NUM_SENSORS = 16;
    public static final int NUM_FEATURES_PER_SENSOR = 34;
    
    /**
     * Sixteen readings, matching NUM_SENSORS. Null means the value was missing.
     */
    public Double yaw, pitch, roll, rotationRateX, rotationRateY, rotationRateZ,
    userAccelerationX, userAccelerationY, userAccelerationZ, latitude, longitude,
    altitude, course, speed, horizontalAccuracy, verticalAccuracy;
    /**
     * Sample time, read by getTime as milliseconds since the epoch.
     */
    public long timeMillis;
    
    /**
     * Creates a new instance from the given sensor readings; missing or NaN values are stored as null.
     */
    public SensorData(float[] linear_acceleration, float[] angular_velocity, float[] rotation,
            Location gpsLocation, long timeInMilliSeconds) {
        // A null array leaves all three acceleration axes null.
        if (linear_acceleration == null) {
            userAccelerationX = null;
            userAccelerationY = null;
            userAccelerationZ = null;
        } else {
            // A non-null array must hold exactly 3 values, or an IllegalArgumentException is
            // thrown.
            if (linear_acceleration.length != 3)
                throw new IllegalArgumentException(
                        "array must have exactly " + 3 + " entries");
            // Each axis is checked on its own. For example, {2.0f, NaN, -1.5f} gives X = 2.0, Y =
            // null and Z = -1.5.
            userAccelerationX = Float.isNaN(linear_acceleration[0]) ? null : (double)linear_acceleration[0];
            userAccelerationY = Float.isNaN(linear_acceleration[1]) ? null : (double)linear_acceleration[1];
            userAccelerationZ = Float.isNaN(linear_acceleration[2]) ? null : (double)linear_acceleration[2];
        }
        
        // Same rules as acceleration: null gives all-null, and any length other than 3 throws.
        if (angular_velocity == null) {
            rotationRateX = null;
            rotationRateY = null;
            rotationRateZ = null;
        } else {
            if (angular_velocity.length != 3)
                throw new IllegalArgumentException(
                        "array must have exactly " + 3 + " entries");
            rotationRateX = Float.isNaN(angular_velocity[0]) ? null : (double)angular_velocity[0];
            rotationRateY = Float.isNaN(angular_velocity[1]) ? null : (double)angular_velocity[1];
            rotationRateZ = Float.isNaN(angular_velocity[2]) ? null : (double)angular_velocity[2];
        }
        
        // Same rules again. The elements are taken in the order yaw, pitch, roll.
        if (rotation == null) {
            yaw = null;
            pitch = null;
            roll = null;
        } else {
            if (rotation.length != 3)
                throw new IllegalArgumentException(
                        "array must have exactly " + 3 + " entries");
            yaw = Float.isNaN(rotation[0]) ? null : (double)rotation[0];
            pitch = Float.isNaN(rotation[1]) ? null : (double)rotation[1];
            roll = Float.isNaN(rotation[2]) ? null : (double)rotation[2];
        }
        
        // With no location, horizontalAccuracy is not assigned here and keeps its default of null.
        if (gpsLocation == null) {
            latitude = null;
            longitude = null;
            altitude = null;
            course = null;
            speed = null;
        } else {
            // Latitude and longitude are always set from a location. The other values are set only
            // when the matching has* check is true, and stay null otherwise.
            latitude = gpsLocation.getLatitude();
            longitude = gpsLocation.getLongitude();
            altitude = gpsLocation.hasAltitude() ? gpsLocation.getAltitude() : null;
            course = gpsLocation.hasBearing() ? (double)gpsLocation.getBearing() : null;
            speed = gpsLocation.hasSpeed() ? (double)gpsLocation.getSpeed() : null;
            horizontalAccuracy = gpsLocation.hasAccuracy() ? (double)gpsLocation.getAccuracy() : null;
        }
        // This constructor never supplies a vertical accuracy.
        verticalAccuracy = null;
        
        timeMillis = timeInMilliSeconds;
    }
    
    /**
     * Converts these sensor data to a list of values, using zero for missing values.
     * @return the sensor values in a fixed order
     */
    public ArrayList<Double> asArrayList() {
        // The order matches the field order used for parceling. Each null becomes 0.0, so a
        // missing value cannot be told apart from a real zero reading. The list always has
        // NUM_SENSORS entries.
        ArrayList<Double> arrayList = new ArrayList<>(NUM_SENSORS);
        arrayList.add(yaw != null ? yaw : 0);
        arrayList.add(pitch != null ? pitch : 0);
        arrayList.add(roll != null ? roll : 0);
        arrayList.add(rotationRateX != null ? rotationRateX : 0);
        arrayList.add(rotationRateY != null ? rotationRateY : 0);
        arrayList.add(rotationRateZ != null ? rotationRateZ : 0);
        arrayList.add(userAccelerationX != null ? userAccelerationX : 0);
        arrayList.add(userAccelerationY != null ? userAccelerationY : 0);
        arrayList.add(userAccelerationZ != null ? userAccelerationZ : 0);
        arrayList.add(latitude != null ? latitude : 0);
        arrayList.add(longitude != null ? longitude : 0);
        arrayList.add(altitude != null ? altitude : 0);
        arrayList.add(course != null ? course : 0);
        arrayList.add(speed != null ? speed : 0);
        arrayList.add(horizontalAccuracy != null ? horizontalAccuracy : 0);
        arrayList.add(verticalAccuracy != null ? verticalAccuracy : 0);
        return arrayList;
    }
    
    public Date getTime() {
        // Converts the stored millisecond timestamp to a Date.
        return new Date(timeMillis);
    }
    
    @Override
    public int describeContents() {
        // No file descriptors or other special objects are parceled.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records nulls, so missing readings stay null after unparceling.
        dest.writeValue(yaw);
        dest.writeValue(pitch);
        dest.writeValue(roll);
        dest.writeValue(rotationRateX);
        dest.writeValue(rotationRateY);
        dest.writeValue(rotationRateZ);
        dest.writeValue(userAccelerationX);
        dest.writeValue(userAccelerationY);
        dest.writeValue(userAccelerationZ);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(altitude);
        dest.writeValue(course);
        dest.writeValue(speed);
        dest.writeValue(horizontalAccuracy);
        dest.writeValue(verticalAccuracy);
        // The timestamp is written last and must be read last.
        dest.writeLong(timeMillis);
    }
    
    /**
     * Android calls this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SensorData> CREATOR
            = new Parcelable.Creator<SensorData>() {
        
        public SensorData createFromParcel(Parcel in) {
            return new SensorData(in);
        }

        public SensorData[] newArray(int size) {
            return new SensorData[size];
        }
    };
    
    /**
     * Reads values in exactly the order writeToParcel wrote them. Any change to one side must be
     * made to the other.
     */
    private SensorData(Parcel in) {
        yaw = (Double)in.readValue(Double.class.getClassLoader());
        pitch = (Double)in.readValue(Double.class.getClassLoader());
        roll = (Double)in.readValue(Double.class.getClassLoader());
        rotationRateX = (Double)in.readValue(Double.class.getClassLoader());
        rotationRateY = (Double)in.readValue(Double.class.getClassLoader());
        rotationRateZ = (Double)in.readValue(Double.class.getClassLoader());
        userAccelerationX = (Double)in.readValue(Double.class.getClassLoader());
        userAccelerationY = (Double)in.readValue(Double.class.getClassLoader());
        userAccelerationZ = (Double)in.readValue(Double.class.getClassLoader());
        latitude = (Double)in.readValue(Double.class.getClassLoader());
        longitude = (Double)in.readValue(Double.class.getClassLoader());
        altitude = (Double)in.readValue(Double.class.getClassLoader());
        course = (Double)in.readValue(Double.class.getClassLoader());
        speed = (Double)in.readValue(Double.class.getClassLoader());
        horizontalAccuracy = (Double)in.readValue(Double.class.getClassLoader());
        verticalAccuracy = (Double)in.readValue(Double.class.getClassLoader());
        timeMillis = in.readLong();
    }

}
