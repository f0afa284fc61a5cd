// Stand-in for the app runtime's script error, which cannot be had here: thrown back to the calling script.
package com.solvavo.vm;

public class LuaError extends RuntimeException {
    public LuaError(int code, String name, String message) {
        super(name + " (" + code + "): " + message);
    }
}
