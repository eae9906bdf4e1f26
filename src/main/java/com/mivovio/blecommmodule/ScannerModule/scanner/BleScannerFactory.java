/*
 * Obtains an IBleScanner by reflectively invoking a static getInstance(Context) declared on the
 * given class. It logs the concrete class it received and returns null if the lookup or the call
 * fails.
 */
package com.mivovio.blecommmodule.ScannerModule.scanner;

import app.log.DebugLog;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BleScannerFactory {

    public static final String TAG = "BleScannerFactory";

    public static IBleScanner provideInstance(Context context, Class<?> cls){
        Method m;
        try {
            // Unlike the central factory, there is no default branch, so a null cls throws
            // NullPointerException, which the catch below does not cover.
            m = cls.getDeclaredMethod("getInstance",Context.class);
            IBleScanner ms = (IBleScanner) m.invoke(null,context);
            DebugLog.logData(TAG,"Instance Created = "+ ms.getClass().getName());
            return ms;
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }


    }


}
