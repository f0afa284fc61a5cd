// Stand-in for the app runtime's activity, which cannot be had here: it makes itself current and hands its
// lifecycle events on to the registered listeners.
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.solvavo.ffi.KonyActivityLifeCycleListener;

public class KonyMain extends f {
    private static Context appContext;
    private static KonyMain current;
    private static final ScriptDispatcher dispatcher = new ScriptDispatcher();

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getActContext() {
        return current;
    }

    /** Runs the task on the main thread. */
    public static void a(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }

    public static ScriptDispatcher aB() {
        return dispatcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        current = this;
        for (KonyActivityLifeCycleListener listener : listeners) listener.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (KonyActivityLifeCycleListener listener : listeners)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }
}
