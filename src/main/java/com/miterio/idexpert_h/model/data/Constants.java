/*
 * Collects shared preference and intent-extra keys, request and result codes, and the push field
 * names and status strings. Several names share one value: MSG and MESSAGE are both "msg", and
 * PUSH_CONFIRM equals STATUS_CONFIRM, as PUSH_CANCEL equals STATUS_CANCEL.
 */
package com.miterio.idexpert_h.model.data;

public class Constants {

    public static final int mobileType = 99;

    public static final String BROADCAST_PUSH = "push";

    public static final String CHANNEL_ID = "IDExpert_Notification";
    public static final String ACTION_PUSH = "ACTION_PUSH";
    public static final String ACTION_REGISTER = "ACTION_REGISTER";


    public static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";
    public static final String PREF_PUSH_ID = "PREF_PUSH_ID";


    public static final String NEW_RECORD = "newRecord";

    public static final String MSG = "msg";

    /**
     * Intent
     **/
    public static final String MESSAGE = "msg";

    public static final String TITLE = "title";

    public static final String RETURN_CODE = "returnCode";

    public static final String READ_DONE_PERMISSION = "READ_DONE_PERMISSION";

    public static final String PROFILE_LIST_IS_EMPTY = "profileListIsEmpty";

    public static final String SEND_ERROR = "SEND_ERROR";

    public static final String SEND_SUCCESS = "SEND_SUCCESS";

    public static final String SEND_RESPONSE_NULL = "SEND_RESPONSE_NULL";

    /**
     * -1 sits outside the range 0 to 4 used by the codes that follow, so it cannot clash with
     * them.
     */
    public static final int NOW = -1;

    public static final int REGISTER = 0;

    public static final int SERVER_LIST = 1;

    public static final int VERIFY_PIN = 2;

    public static final int RECORD_ITEM = 3;

    public static final int URL_REGISTER = 4;

    public static final int RESULT_CHECKED_ACTIVITY = 103;

    /**
     * Unlike its neighbours this field is not static, so it is read through a Constants instance.
     */
    public final int READ_PHONE_STATE_RESULT_CODE = 101;

    public static final int ACCESS_FINE_LOCATION = 102;

    public static final int ACCESS_CAMERA = 104;

    /**
     * Failure codes run from -2 to -6 and are listed out of numeric order; -1 is taken by NOW.
     */
    public static final int DUPLICATE_PROFILE = -2;
    public static final int PREPARE_PUSH_KEY_FAILED = -4;
    public static final int SEND = -3;
    public static final int UNKNOW_FAIL = -5;
    public static final int NOT_INTERNET = -6;

    public static final String IN_APP = "inApp";

    public static final String PUSH_RETURN_CODE = "code";

    /**
     * push json
     **/
    public static final String PUSH_CANCEL = "cancel";

    public static final String PUSH_CONFIRM = "confirm";

    public static final String PUSH_MSG = "message";

    public static final String STATUS_CONFIRM = "confirm";

    public static final String STATUS_CANCEL = "cancel";

    public static final String STATUS_TIMEOUT = "timeout";

    public static final String STATUS_NOT_ARRIVED = "not arrived";

    public static final String SCREENSHOT = "SCREENSHOT";
}
