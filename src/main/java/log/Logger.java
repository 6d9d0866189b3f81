package log;

import android.util.Log;

public class Logger {

    public static void print(String message) {
        Log.i("LivenessSdk", message);
    }
}
