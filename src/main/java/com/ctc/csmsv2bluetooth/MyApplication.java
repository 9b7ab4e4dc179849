/*
 * Sets up process-wide state at start: the map SDK, a location client with its listener, the saved
 * location mode, dialog padding and crash reporting. LocationReceiver turns each location fix into
 * locationData and lastLocation, then pushes a MyLocationData to the registered callback.
 * setLocationCallback shares one callback between this class and the LocationReporter.
 */
package com.ctc.csmsv2bluetooth;

import android.app.Application;
import android.preference.PreferenceManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MyLocationData;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.ctc.apps.fragment.LocationFragment;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.util.AppInitializer;
import com.ctc.apps.util.AppLog;
import com.ctc.apps.util.CoordinateUtil;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.util.LocationReporter;
import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.dd.R;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application{
	public String locationMode = "GPS";
	/**
	 * Stays 0 until onCreate reads the dimension; dialogs such as those in MarkRecordActivity use
	 * it as side padding.
	 */
	public static int dialogPadding = 0;
	public static String appKey = "YOUR_APP_KEY";
	public interface LocationCallback
	{
		void onLocation(Object data);
	}
	/**
	 * setLocationCallback keeps this field and the reporter's listener in step.
	 */
	LocationCallback locationCallback;
	public LocationClient locationClient;
	public LocationReporter locationSource;
	public class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Drops fixes that are null, that carry Double.MIN_VALUE in both coordinates, or that
			// arrive while locating is not allowed.
			if (location == null || (location.getLatitude() == Double.MIN_VALUE
					&& location.getLongitude() == Double.MIN_VALUE)
					|| !LocationFragment.locateAllowed) {
				return;
			}
			// The returned array is read as longitude at index 0 and latitude at index 1.
			double[] gcjLocation = CoordinateUtil.toLngLatArray(
					location.getLongitude(), location.getLatitude());
			locationData.longitude = gcjLocation[0];
			locationData.latitude = gcjLocation[1];
			locationData.altitude = (float) location.getAltitude();
			locationData.speed = location.getSpeed();
			// A direction of -1 becomes 0, and other values wrap, e.g. 370 becomes 10.
			locationData.direction = location.getDerect() == -1.0f ? 0.0f
					: location.getDerect() % 360f;
			locationData.time = DateUtil.now();
			locationMode = getString(R.string.location_mode_gps);
			lastLocation = location;
			// The callback gets data built from the raw lastLocation, not from the converted
			// coordinates in locationData.
			if (locationCallback != null && hasLocation())
				locationCallback.onLocation(buildMyLocationData());
		}
	}

	public BDLocation lastLocation = null;
	public GeoPoint locationData = new GeoPoint();
	public LocationReceiver locationReceiver = new LocationReceiver();
	public static MyApplication instance;

	public void initSdk()
	{
		SDKInitializer.initialize(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initSdk();
		initLocation();
		locationMode = ConfigStore.getInstance(this).getLocationMode();
		dialogPadding = (int) getResources().getDimension(R.dimen.dialog_padding);
		AppLog.initLogger();
		AppInitializer.init();
		// Set up Crashlytics
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this,new Crashlytics.Builder().core(crashlyticsCore).build());
	}
	
	private void initLocation()
	{
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationReceiver);
		locationSource = new LocationReporter();
		locationSource.setListener(locationCallback);
		// Gives hasLocation, updateLocation and buildMyLocationData a non-null object before any
		// fix arrives.
		lastLocation = new BDLocation();
		lastLocation.setDirection(0);
	}

	public void setLocationCallback(LocationCallback locationCallback)
	{
		this.locationCallback = locationCallback;
		locationSource.setListener(locationCallback);
	}
	
	/**
	 * Copies into lastLocation only; locationData is left unchanged.
	 */
	public void updateLocation(GeoPoint newLocation)
	{
		lastLocation.setLongitude(newLocation.longitude);
		lastLocation.setLatitude(newLocation.latitude);
		lastLocation.setAltitude(newLocation.altitude);
		lastLocation.setDirection(newLocation.direction);
		lastLocation.setSpeed(newLocation.speed);
	}
	
	public MyLocationData buildMyLocationData()
	{
		return new MyLocationData.Builder().latitude(lastLocation.getLatitude())
				.longitude(lastLocation.getLongitude()).speed(lastLocation.getSpeed()).direction(lastLocation.getDerect()).build();
	}
	
	public boolean hasLocation()
	{
		// True if either lastLocation has coordinates other than Double.MIN_VALUE, or locationData
		// has both coordinates non-zero.
		return ((lastLocation.getLatitude() != Double.MIN_VALUE && lastLocation.getLongitude() != Double.MIN_VALUE) || (locationData.latitude != 0 && locationData.longitude != 0)); 
	}
	
	public boolean isGpsMode()
	{
		// An unset preference defaults to the GPS string, so this returns true until another mode
		// is saved.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_location_mode), getString(R.string.location_mode_gps)).equals(this.getString(R.string.location_mode_gps));
	}
}
