/*
 * Supplies an IBleCentralManager in one of two ways. Given a class, it calls that class's static
 * getInstance(Context) by reflection. Without one, it lazily creates a BleCentralManager from the
 * application context and caches it in BleCentralManager.instance, so later calls get the same
 * object. The one-argument overload always takes the second path.
 */
package com.mivovio.blecommmodule.Centralmodule.centralManager;

import app.ble.central.BleCentralManager;
import app.log.DebugLog;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BleCentralManagerFactory {

    public static final String TAG = "BleCentralManagerFactory";

    public static IBleCentralManager provideInstance(Context context, Class<?> cls){
        Method m;
        if (cls!=null){
            try {
                // getDeclaredMethod sees only methods declared on cls itself, and invoke is given
                // a null receiver, so getInstance must be static on that exact class.
                m = cls.getDeclaredMethod("getInstance",Context.class);

                IBleCentralManager ms = (IBleCentralManager) m.invoke(null,context);
                DebugLog.logData(TAG,"Instance Created = "+ ms.getClass().getName());
                return ms;
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
                // Every reflection failure is printed and turned into null, so callers must check
                // the result.
                return null;
            }
        }else {
            if (BleCentralManager.instance==null){
                // The application context is stored rather than the caller's context, so the
                // cached manager does not hold onto a shorter-lived context.
                BleCentralManager.instance = new BleCentralManager(context.getApplicationContext());
            }
            return BleCentralManager.instance;
        }
    }

    public static IBleCentralManager provideInstance(Context context){
        return provideInstance(context,null);
    }


}
