package com.belbelio.android.util;

import java.lang.reflect.Method;

/**
 * Method lookup and call by reflection; both give null when the platform lacks the method.
 */
public class ReflectionUtils {

    public static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Object invokeMethod(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
