/*
 * Saves the device's coarse position in SharedPrefManager as the last latitude and longitude,
 * under task id 14. When ACCESS_COARSE_LOCATION is granted and no fix is cached, doSyncData picks
 * the best enabled low-power provider and registers mLocationListener for updates. It also takes
 * the last known location at once. The listener writes later fixes to the same preferences and
 * unregisters itself after the first one.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;
import com.growingio.android.sdk.agent.VdsAgent;

public class UserLocationSynchronizer extends SimpleDataSynchronizer
{
    private final static String TAG = "UserLocationSynchronizer";
    /**
     * Cached fix; once it is set, later doSyncData calls return success without asking the
     * LocationManager again. Only the last-known lookup in doSyncData assigns it, so fixes
     * delivered to the listener never fill it.
     */
    private Location location;

    public UserLocationSynchronizer()
    {
        this(14);
    }

    private UserLocationSynchronizer(int taskId)
    {
        super(taskId);
    }

    LocationManager mLocationManager;
    LocationListener mLocationListener = new LocationListener()
    {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }

        @Override
        public void onProviderEnabled(String provider)
        {
            // A provider that comes back on only has its last known location read; a null result
            // writes nothing.
            Location l = mLocationManager.getLastKnownLocation(provider);
            updateLocation(l);
        }

        @Override
        public void onProviderDisabled(String provider)
        {

        }

        @Override
        public void onLocationChanged(Location location)
        {
            VdsAgent.onLocationChanged(this, location);
            updateLocation(location);
            // Removing the listener after the first fix stops further updates; onProviderEnabled
            // does not remove it.
            mLocationManager.removeUpdates(this);
        }
    };

    @Override
    public int doSyncData(Context context)
    {
        //check permission
        boolean gpsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (gpsPermission && location == null)
        {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // With enabledOnly set to true, the lookup returns null when no matching provider is
            // enabled, and that is reported as failure.
            String provider = mLocationManager.getBestProvider(getCriteria(), true);
            if (provider == null)
            {
                return ID_SYNC_FAILURE;
            }

            // Updates arrive at most every 5000 ms or after 1000 m of movement. Each call that
            // reaches here registers the listener again for as long as location stays null.
            mLocationManager.requestLocationUpdates(provider, 5000, 1000, mLocationListener);
            location = mLocationManager.getLastKnownLocation(provider);

            if(location != null)
            {
                updateGeo();
            }
        }

        if (location != null)
        {
            return getTaskId();
        }

        return ID_SYNC_FAILURE;
    }

    /**
     * Asks for a coarse, low-power provider that needs no speed, bearing, altitude or cost, in
     * line with the coarse permission checked in doSyncData.
     */
    private Criteria getCriteria()
    {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setSpeedRequired(false);
        c.setCostAllowed(false);
        c.setBearingRequired(false);
        c.setAltitudeRequired(false);
        c.setPowerRequirement(Criteria.POWER_LOW);
        return c;
    }

    private void updateGeo()
    {
        if (location != null)
        {
            SharedPrefManager manager = SharedPrefManager.shared();
            manager.setLastLatitude((float) location.getLatitude());
            manager.setLastLongitude((float) location.getLongitude());
        }
    }

    private void updateLocation(Location l)
    {
        if (l != null)
        {
            // Called from listener callbacks; unlike updateGeo, it obtains the manager through
            // GartetorApplication.getApp().
            SharedPrefManager manager = SharedPrefManager.shared(GartetorApplication.getApp());
            manager.setLastLatitude((float) l.getLatitude());
            manager.setLastLongitude((float) l.getLongitude());
        }
    }
}
