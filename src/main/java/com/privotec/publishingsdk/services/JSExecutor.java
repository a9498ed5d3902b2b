/*
 * Loads a script into a fresh Rhino scope, calls one named function in it and returns the result
 * as JSON, or null on any failure. Each call enters and exits its own context, so no scope or
 * state carries from one call to the next.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs a function of a JavaScript file with Rhino, interpreted as on Android.
 */
public class JSExecutor implements InternalService {
    private static final String TAG = JSExecutor.class.getSimpleName();

    /**
     * The function's result as a JSONObject, or null when the code or the call fails.
     */
    public JSONObject execJSON(String jsCode, String functionName, Object[] args) {
        Context context = Context.enter();
        try {
            // Level -1 makes Rhino interpret instead of generating JVM bytecode, which Android
            // cannot load.
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();
            // The whole script runs first, so its top-level function definitions end up in the
            // scope.
            context.evaluateString(scope, jsCode, "script", 1, null);
            Object function = scope.get(functionName, scope);
            if (!(function instanceof Function)) {
                Log.e(TAG, "execJSON: no function " + functionName);
                return null;
            }
            Object result = ((Function) function).call(context, scope, scope, args);
            // The result goes through JSON.stringify and is parsed again; a result that is not an
            // object lands in the catch below and yields null.
            return new JSONObject((String) NativeJSON.stringify(context, scope, result, null, null));
        } catch (RhinoException | JSONException | ClassCastException e) {
            Log.e(TAG, "execJSON: " + functionName + " failed - " + e.getMessage());
            return null;
        } finally {
            // This exit pairs with the enter above on every path, including both early returns.
            Context.exit();
        }
    }
}
