// Stand-in for the Flutter embedding's io.flutter.Log (no registry serves Flutter): hands on to
// android.util.Log.
package io.flutter;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
