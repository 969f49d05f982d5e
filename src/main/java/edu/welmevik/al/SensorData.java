/*
 * Holds one sensor sample with an optional location fix and a timestamp. Its float inputs are
 * widened to doubles, and asArrayList flattens the sample into a fixed-order list.
 */
package edu.welmevik.al;

import android.location.Location;

import java.util.ArrayList;

public class SensorData {
	
	public static final int NUM_SENSORS = 16;
	public static final int NUM_FEATURES_PER_SENSOR = 34;
	
	public double[] acceleration;
	public double[] rotation;
	public double[] orientation;

	// GPS
	public double latitude;
	public double longitude;
	public double altitude;
	public double course;
	public double speed;
	public double accuracy;
	
	public long time;

	/**
	 * A null array becomes three zeros. A null location leaves every location field at 0,
	 * including accuracy, which keeps its default.
	 */
	public SensorData(float[] accel, float[] rot, float[] orient, Location loc, long time) {
		acceleration = new double[3];
		rotation = new double[3];
		orientation = new double[3];
		
		if (accel == null) accel = new float[3];
		if (rot == null) rot = new float[3];
		if (orient == null) orient = new float[3];
		
		// Checked after the null substitution, so null arrays pass while any non-null array of
		// another length throws.
		if (accel.length != 3 || rot.length !=3 || orient.length !=3) throw new IllegalArgumentException("array must have exactly 3 entries");

		// accel, rot, orient
		acceleration[0] = accel[0];
		acceleration[1] = accel[1];
		acceleration[2] = accel[2];
		
		rotation[0] = rot[0];
		rotation[1] = rot[1];
		rotation[2] = rot[2];
	
		orientation[0] = orient[0];
		orientation[1] = orient[1];
		orientation[2] = orient[2];
		
		// geolocation
		if (loc == null) {
			latitude = 0;
			longitude = 0;
			altitude = 0;
			course = 0;
			speed = 0;
		} else {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
			altitude = loc.getAltitude();
			// The location bearing is stored as course.
			course = loc.getBearing();
			speed = loc.getSpeed();
			accuracy = loc.getAccuracy();
		}
		
		this.time = time;
	}
	
	/*
	 * Orientation, rotation, acceleration, then the location values and a
	 * trailing zero.
	 */
	public ArrayList<Double> asArrayList() {
		// Three 3-value arrays give 9 entries; six location values and the trailing zero bring the
		// total to 16, matching NUM_SENSORS. time is not included.
		ArrayList<Double> values = new ArrayList<Double>(NUM_SENSORS);
		
		for (double d: orientation) {
			values.add(d);
		}
		
		for(double d: rotation) {
			values.add(d);
		}
		
		for(double d: acceleration) {
			values.add(d);
		}
	
		values.add(latitude);
		values.add(longitude);
		values.add(altitude);
		values.add(course);
		values.add(speed);
		values.add(accuracy);
		values.add(0.0);
		
		return values;
	}
}
