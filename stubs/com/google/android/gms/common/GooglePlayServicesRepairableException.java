// Stand-in for Google Play Services' exception for a Play Services install the user can repair.
// The stand-in client never throws it; callers only catch it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    /**
     * Takes only a message; the Play Services class also carries a connection status code and an
     * intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
