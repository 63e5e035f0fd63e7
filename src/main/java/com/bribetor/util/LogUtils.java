/*
 * Builds log tags from the SYS_TAG prefix plus a class name, for example NMA_LogUtils.
 */
package com.bribetor.util;

public class LogUtils {
    public static String makeLogTag(Class clazz) {
        return Constants.SYS_TAG + "_" + clazz.getSimpleName();
    }
}
