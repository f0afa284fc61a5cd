// Stand-in for the app runtime's script nil, which cannot be had here.
package com.solvavo.vm;

public final class LuaNil {
    public static final LuaNil nil = new LuaNil();

    private LuaNil() {
    }
}
