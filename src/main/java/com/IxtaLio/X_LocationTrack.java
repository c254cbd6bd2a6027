package com.IxtaLio;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

/**
 * The phone's current position: the last known fix of the GPS provider, else of the network
 * provider. The callers check the location permission before they ask.
 */
public class X_LocationTrack {

    private final Context mContext;
    private Location location;

    public X_LocationTrack(Context context) {
        mContext = context;
    }

    /**
     * Takes the last known fix and tells whether there is one. The request, callback and looper
     * that the callers hand in are not needed for a last known fix.
     */
    public boolean canGetLocation(LocationRequest locationRequest, LocationCallback locationCallback, Looper looper) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // GPS comes first, and the network fix is used only when GPS has none. Without the
        // location permission this throws SecurityException.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // With neither fix, the previous location is replaced by null, so the getters fall back to
        // 0.0.
        return location != null;
    }

    // 0.0 without a fix
    public double getLatitude() {
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }
}
