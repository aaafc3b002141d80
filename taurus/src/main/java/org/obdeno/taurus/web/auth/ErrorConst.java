/*
 * Holds the error code keys used at login and turns a code into display text.
 */
package org.obdeno.taurus.web.auth;

import java.util.HashMap;
import java.util.Map;

public class ErrorConst {
    private static Map<String, String> map = new HashMap<String, String>();

    public static final String SessionTimeout = "SessionTimeOut";

    public static final String UserNammPwdError = "UserNammPwdError";


    /**
     * Returns the error code unchanged and ignores bizcode, so callers receive the key itself as
     * the text.
     */
    public static String getErrorText(String bizcode, String errorCode) {
        return errorCode;
    }
}
