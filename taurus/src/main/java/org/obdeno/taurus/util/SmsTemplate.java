/*
 * Public string constants for SMS work: language markers, word identifiers, business keys for
 * flows such as registration, password recovery and withdrawal, and three sets of template
 * identifiers. The plain, T_ and JM_ sets each cover the same seven flows, and JM_ adds two common
 * templates. Nothing in this class chooses between the sets. Apart from the language markers, the
 * fields are not final, so any code can reassign them for every reader.
 */
package org.obdeno.taurus.util;

public class SmsTemplate {
    /**
     * Compared as plain strings; these three are the only final fields in the class.
     */
    public static final String EN = "en";
    public static final String RUS = "rus";
    public static final String SPAN = "span";

    /**
     * 常用品
     **/
    public static String Word_Commonly_used_goods = "GOODS_COMMON";
    /**
     * 艺术和金融
     **/
    public static String Word_Art_Financial_ID = "FINANCIAL_SERVICE_ART";
    /**
     * 短信业务key
     **/
    public static String REGISTER_KEY = "MESSAGE_REGISTER_KEY";
    /**
     * Keys are matched by value, so two fields with different names must keep distinct values if
     * they mark distinct flows.
     */
    public static String FIND_PASSWORD_KEY = "MESSAGE_FIND_PASSWORD_KEY";
    public static String UPDATE_MOBILE_KEY = "UPDATE_MOBILE_KEY";
    public static String ADD_NEW_MOBILE_KEY = "ADD_NEW_MOBILE_KEY";
    public static String UPDATE_PASSWORD_KEY = "FIND_PASSWORD_KEY";
    public static String WITHDRAWALS_KEY = "WITHDRAWALS_KEY";
    public static String ADMINLOGIN_KEY = "MESSAGE_ADMINLOGIN_KEY";
    public static String BALANCE_KEY = "BALANCE_KEY";
    /**
     * key短信模版
     **/

    public static String MESSAGE_TEMPLATE_REGISTER = "JSM40618-0006";
    /**
     * Template fields pair with the flows named by the keys above, but this class does no lookup
     * between them.
     */
    public static String MESSAGE_TEMPLATE_UPDATE_PASSWORD = "JSM40618-0005";
    public static String MESSAGE_TEMPLATE_UPDATE_MOBILENO = "JSM40618-0004";
    public static String MESSAGE_TEMPLATE_ADD_NEW_MOBILENO = "JSM40618-0003";
    /**
     * The mixed-case MEsSAGE spelling is part of the field name and must be referenced exactly.
     */
    public static String MEsSAGE_TEMPLATE_FIND_PASSWORD = "JSM40618-0007";
    public static String MESSAGE_TEMPLATE_WITHDRAWALS = "JSM40618-0008";
    public static String MESSAGE_TEMPLATE_ADMINLOGIN = "JSM40618-0009";

    /**
     * The T_ set holds its own identifiers for the same seven flows as the plain set.
     */
    public static String T_MESSAGE_TEMPLATE_REGISTER = "JSM40618-0013";
    public static String T_MESSAGE_TEMPLATE_UPDATE_PASSWORD = "JSM40618-0011";
    public static String T_MESSAGE_TEMPLATE_UPDATE_MOBILENO = "JSM40618-0016";
    public static String T_MESSAGE_TEMPLATE_ADD_NEW_MOBILENO = "JSM40618-0015";
    public static String T_MEsSAGE_TEMPLATE_FIND_PASSWORD = "JSM40618-0010";
    public static String T_MESSAGE_TEMPLATE_WITHDRAWALS = "JSM40618-0012";
    public static String T_MESSAGE_TEMPLATE_ADMINLOGIN = "JSM40618-0014";

    /**
     * The JM_ set likewise covers the seven flows, with the two common templates at the end.
     */
    public static String JM_MESSAGE_TEMPLATE_REGISTER = "JSM40618-0021";
    public static String JM_MESSAGE_TEMPLATE_UPDATE_PASSWORD = "JSM40618-0017";
    public static String JM_MESSAGE_TEMPLATE_UPDATE_MOBILENO = "JSM40618-0023";
    public static String JM_MESSAGE_TEMPLATE_ADD_NEW_MOBILENO = "JSM40618-0019";
    public static String JM_MEsSAGE_TEMPLATE_FIND_PASSWORD = "JSM40618-0018";
    public static String JM_MESSAGE_TEMPLATE_WITHDRAWALS = "JSM40618-0020";
    public static String JM_MESSAGE_TEMPLATE_ADMINLOGIN = "JSM40618-0022";

    /**
     * The only numeric field here, a mutable long set to 3.
     */
    public static long CHANCEL_33E9 = 3;
    public static String JM_MESSAGE_TEMPLATE_COMMON_MSG = "JSM40618-0079";
    public static String JM_MESSAGE_TEMPLATE_COMMON_CODE = "JSM40618-0080";
}
