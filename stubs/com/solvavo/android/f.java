// Stand-in for the app runtime's base activity, which cannot be had here: it holds the activity lifecycle listeners.
package com.solvavo.android;

import androidx.fragment.app.FragmentActivity;
import com.solvavo.ffi.KonyActivityLifeCycleListener;
import java.util.ArrayList;
import java.util.List;

public abstract class f extends FragmentActivity {
    protected static final List<KonyActivityLifeCycleListener> listeners = new ArrayList<>();

    public static void addActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        listeners.add(listener);
    }
}
