/*
 * Routes SDK debug and warning messages straight to android.util.Log with the caller's tag.
 */
package jp.co.lorletia.tepraprint.sdk;

import android.util.Log;

/**
 * SDKのログ出力クラスです｡<br>
 */
public class TepraPrintLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
