// Stand-in for the app runtime's script error, which cannot be had here: thrown back to the calling script,
// past the library's catch (Exception) blocks.
package com.solvavo.vm;

public class LuaError extends Error {
    public LuaError(int code, String name, String message) {
        super(name + " (" + code + "): " + message);
    }
}
