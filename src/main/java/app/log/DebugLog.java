/*
 * Writes a verbose Android log line under the given tag, prefixed with the caller's simple class
 * name and method name, which it reads from the stack trace of an exception it throws and catches.
 */
package app.log;

import android.util.Log;

public class DebugLog {
    public static void logData(String tag, Object object) {
        try {
            throw new Exception("Exception in logging data");
        }
        catch (Exception exception) {
            // Element 0 is logData itself, so element 1 is its caller.
            final String fullClassName = exception.getStackTrace()[1].getClassName();
            final String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
            final String methodName = exception.getStackTrace()[1].getMethodName();

            Log.v(tag, className + "." + methodName + "() ---> " + object);
        }
    }
}
