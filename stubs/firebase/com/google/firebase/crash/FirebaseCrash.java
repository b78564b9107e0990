/*
 * Stand-in for Firebase Crash Reporting, which no registry here serves and which is not rebuilt:
 * a report is written to the device log under the tag "FirebaseCrash" instead of being uploaded.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
