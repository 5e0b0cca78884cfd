package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x Lua bridge, in the Lua VM's place: each call is logged and kept, so a
 * run can read what Lua received.
 */
public class Cocos2dxLuaJavaBridge {
    private static final List<Integer> sFunctionIds = new ArrayList<>();
    private static final List<String> sValues = new ArrayList<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i("Cocos2dxLuaJavaBridge", "Lua function " + luaFunctionId + " <- " + value);
        sFunctionIds.add(luaFunctionId);
        sValues.add(value);
        // Always 0, and no Lua runs; the engine's native call runs the Lua function.
        return 0;
    }

    /** The values Lua function luaFunctionId received, oldest first. */
    public static List<String> received(int luaFunctionId) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < sFunctionIds.size(); i++) {
            if (sFunctionIds.get(i) == luaFunctionId) {
                values.add(sValues.get(i));
            }
        }
        return values;
    }

    public static void clear() {
        sFunctionIds.clear();
        sValues.clear();
    }
}
