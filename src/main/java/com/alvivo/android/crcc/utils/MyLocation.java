/*
 * Obtains one location fix and hands it to a LocationResult callback. getLocation checks which of
 * the GPS and network providers are enabled and asks for fine-location permission if it is
 * missing. Otherwise it registers a listener on each enabled provider and starts a two-second
 * timer. Whichever comes first wins. A listener's first update cancels the timer and unregisters
 * both listeners, while the timer task unregisters them and reports the newer last-known fix, or
 * null. The fields lm, locationResult, timer1 and the provider flags are shared by both paths, so
 * a second call before the first finishes replaces the callback and the timer.
 */
package com.alvivo.android.crcc.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
    /**
     * Milliseconds to wait for a live update before GetLastLocation runs.
     */
    private final int TIMER = 2000;
    Timer timer1;
    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Activity activity;

    public MyLocation(Activity activity){
        this.activity = activity;
    }

    /**
     * Returns false and reports null when neither provider is enabled. It returns false with no
     * callback when permission has to be requested, using request code 1001. It returns true once
     * the listeners and the timer are running.
     */
    public boolean getLocation(Context context, LocationResult result) {
        //I use LocationResult callback class to pass location value from MyLocation to user code.
        locationResult = result;
        // The LocationManager is fetched on the first call and reused afterwards.
        if(lm==null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try{gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ignored){}
        try{network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ignored){}

        //don't start listeners if no provider is enabled
        if(!gps_enabled && !network_enabled){
            locationResult.gotLocation(null);
            return false;
        }

        // This check runs after the provider check, so with both providers off the caller gets
        // null without a permission prompt.
        if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( activity, new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  },
                    1001 );
            return false;
        }

        if(gps_enabled){
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        }
        if(network_enabled){
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        }
        // A new Timer is created on each call, and a listener cancels it when a live fix arrives
        // first.
        timer1=new Timer();
        timer1.schedule(new GetLastLocation(), TIMER);
        return true;
    }

    /**
     * Runs on the first GPS update. It stops the timer before reporting so that GetLastLocation
     * cannot also report, then removes both listeners.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Runs on the Timer's background thread, so on this path gotLocation is called off the main
     * thread.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            // This check only prompts and does not stop the getLastKnownLocation calls below.
            if (ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions( activity, new String[] {  Manifest.permission.ACCESS_FINE_LOCATION  },
                        1001 );
            }

            Location net_loc=null, gps_loc=null;
            if(gps_enabled)
                gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if(gps_loc!=null && net_loc!=null){
                if(gps_loc.getTime()>net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            if(gps_loc!=null){
                locationResult.gotLocation(gps_loc);
                return;
            }
            if(net_loc!=null){
                locationResult.gotLocation(net_loc);
                return;
            }
            // Reached when neither enabled provider had a cached fix.
            locationResult.gotLocation(null);
        }
    }

    /**
     * Callers subclass this to receive the result, and the location passed in may be null.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
