/*
 * Tracks the device position for an activity. The constructor gets the LocationManager, creates
 * the listener and picks a provider. startUpdatingLocation registers that listener and
 * stopUpdatingLocation removes it. Each fix the listener receives shifts the previous fix into
 * lastLocation, and getCurrentLocation chooses between the two latest fixes. The constructor also
 * publishes the instance through a static field, so other code can reach the most recent one.
 */
package com.telveza.vrhouse.capture.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 利用 LocationUtils 获取实时 location 信息；
 *
 */

public class LocationUtils {

    /**
     * Set by every constructor call, so it holds the most recently built instance; null until one
     * is built.
     */
    public static LocationUtils locationUtilsInstance;

    private LocationManager locationManager = null;
    private myLocationListener locationListener = null;

    /**
     * Newest fix from the listener; null until the first update arrives, while lastLocation
     * becomes non-null only after a second one.
     */
    private Location currentLocation = null;
    private Location lastLocation = null;

    private String locationProvider = null;
    private Criteria criteria = null;

    final public String TAG = "Location  : ";
    public Activity _activity = null;

    public LocationUtils (Activity activity){
        Log.e(TAG,"Location: init");

        _activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        locationListener = new myLocationListener();
        setLocationProvider();

        locationUtilsInstance = this;
    }

    public static LocationUtils getLocationUtilsInstance(){
        return locationUtilsInstance;
    }


    private void setCriteria(){
        criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setSpeedRequired(false);


    }


    /**
     * Returns the more accurate of the two latest fixes (the smaller accuracy radius) when they
     * are under 3000 ms apart, else the newest. Example: last fix 12 m, current 5 m, taken 1200 ms
     * apart, gives current; at equal accuracy last is returned. Returns null before any fix.
     */
    public Location getCurrentLocation(){

        if(lastLocation != null){
            if (currentLocation.getTime() - lastLocation.getTime() < 3000){
                if (lastLocation.getAccuracy() > currentLocation.getAccuracy() ){
                    return  currentLocation;
                }else{
                    return lastLocation;
                }
            }
        }

        return currentLocation;
    }

    private void setLocationProvider(){
        TelephonyManager telephonyManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);

        boolean isSimInserted = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        if (isSimInserted){
            locationProvider = LocationManager.GPS_PROVIDER;
        }else{
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }

            // This assignment runs after the SIM check, so GPS_PROVIDER is the provider whatever
            // the SIM state is.
            locationProvider = LocationManager.GPS_PROVIDER;
    }


    public void startUpdatingLocation()
    {
        // Without either fine or coarse permission it returns silently and no updates are
        // registered; nothing here asks the user for the permission.
        if ((ActivityCompat.checkSelfPermission(_activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(_activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            return;
        }

        // Zero minimum time and distance, so every fix the provider reports reaches the listener.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);

    }

    public void stopUpdatingLocation(){
        locationManager.removeUpdates(locationListener);
    }



    public class myLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            Log.e(TAG,"location : " + location.toString());

            Log.e(TAG,"onLocationChanged: accurancy : " + location.getAccuracy());


            // Shifting before storing keeps getCurrentLocation comparing the two most recent
            // fixes.
            lastLocation = currentLocation;
            currentLocation = location;


        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.e(TAG,"onStatusChanged: status changed");
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e(TAG,"onProviderEnabled: provider enabled ");
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e(TAG,"onProviderEnabled: provider disabled " );
        }
    }


    public void testLocation(){

        startUpdatingLocation();
    }

}
