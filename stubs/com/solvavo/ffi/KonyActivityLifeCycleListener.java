// Stand-in for the app runtime's activity lifecycle listener, which cannot be had here: KonyMain hands its events on to each registered one.
package com.solvavo.ffi;

import android.content.Intent;
import android.os.Bundle;

public class KonyActivityLifeCycleListener {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
