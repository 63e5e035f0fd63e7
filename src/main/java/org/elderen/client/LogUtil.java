package org.elderen.client;

import com.bribetor.util.LogUtils;

/**
 * Log tags for the push client; the same as com.bribetor.util.LogUtils, whose makeLogTag it
 * inherits.
 */
public class LogUtil extends LogUtils {
}
