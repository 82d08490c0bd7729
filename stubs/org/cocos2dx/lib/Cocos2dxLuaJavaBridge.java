package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the cocos2d-x Lua bridge (the engine is not rebuilt): records each call as
 * "handle:text", so the example and tests can read what Lua got.
 */
public class Cocos2dxLuaJavaBridge {
    public static final List<String> CALLS = new ArrayList<>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        CALLS.add(luaFunctionId + ":" + value);
        return 0;
    }
}
