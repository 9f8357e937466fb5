/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location).
 * The real client only talks to the Play services app on a device, so under Robolectric it never
 * delivers a fix. This one serves the same calls from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
