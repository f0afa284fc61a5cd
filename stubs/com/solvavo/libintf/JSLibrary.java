// Stand-in for the app runtime's library base class, which cannot be had here: the runtime registers a library under its namespace and sends each script call to execute.
package com.solvavo.libintf;

public abstract class JSLibrary {
    public abstract String getNameSpace();

    public abstract Object[] execute(String methodName, Object[] args);
}
