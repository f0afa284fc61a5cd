// Stand-in for the app runtime's script table, which cannot be had here: an array part and a keyed part.
package com.solvavo.vm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LuaTable implements Serializable {
    public final ArrayList<Object> list = new ArrayList<>();
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

    public int size() {
        return list.size();
    }

    public Object getTable(Object key) {
        return map.containsKey(key) ? map.get(key) : LuaNil.nil;
    }

    /** A null value removes the key, as assigning nil does in a script. */
    public void setTable(Object key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Object value : list) text.append(text.length() > 1 ? ", " : "").append(value);
        for (Map.Entry<Object, Object> entry : map.entrySet())
            text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(" = ").append(entry.getValue());
        return text.append("}").toString();
    }
}
