package common;

import android.content.Context;

/** The application context the SDK was handed. */
public class AppContext {
    private static volatile Context context;

    public static Context get() {
        return context;
    }

    public static void set(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
