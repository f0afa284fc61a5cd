// Stand-in for the app runtime's script-thread dispatcher, which cannot be had here: it calls the Function in
// msg.obj with the message's values "key0", "key1", "key2"... in order, those present.
package com.solvavo.android;

import android.os.Bundle;
import android.os.Message;
import com.solvavo.vm.Function;
import java.util.ArrayList;

public final class ScriptDispatcher {
    public void c(Message msg) {
        Bundle data = msg.getData();
        ArrayList<Object> args = new ArrayList<>();
        for (int i = 0; data.containsKey("key" + i); i++) args.add(data.get("key" + i));
        ((Function) msg.obj).execute(args.toArray());
    }
}
