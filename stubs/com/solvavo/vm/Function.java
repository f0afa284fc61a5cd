// Stand-in for the app runtime's script function, which cannot be had here: the runtime calls it back with the values of a result.
package com.solvavo.vm;

public interface Function {
    Object[] execute(Object[] args);
}
