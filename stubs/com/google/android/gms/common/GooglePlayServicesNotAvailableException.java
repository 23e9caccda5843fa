// Stand-in for Google Play Services' exception for missing Play Services.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play Services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
