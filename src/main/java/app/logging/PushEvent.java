/*
 * Push-notification events, from the receiver service starting through the display choices to the
 * reply to the server; each one holds a numeric level and a message. log adds an optional remark
 * and writes the text through AppLogger under the Push category.
 */
package app.logging;

import app.logging.AppLogger.LogCategory;

public enum PushEvent {

    PUSH_SERVICE_ON_CREATE(1, "Push Receiver Service is started.",true),
    PUSH_SERVICE_ON_DESTROY(1, "Push Receiver Service is destroy.",true),
    PUSH_MANAGER_CATCH_PUSH(1, "PushManager handle receive push.",true),
    DISPLAY_ON_VIEW_BY_BROADCAST(1, "Display push on view by broadcast" ,true),
    DISPLAY_ON_FRAGMENT(1, "Display push on PushSIFragment" ,true),
    DISPLAY_ON_ACTIVITY(1, "Display push on PushSIActivity" ,true),
    DISPLAY_NOTIFICATION(1, "Display IDExpert Notification on System status bar" ,true),
    /**
     * Level 2 makes this the only WARNING among these events; every other event is logged at INFO.
     */
    WARN_PUSH_MANAGER_CATCH_PUSH(2, "PushManager can not handle push,because receive push is null.",true),

    NO_DISPLAY_ON_FRAGMENT(1, "No Display push on view,because other push is replying to Server."),
    NO_DISPLAY_ON_VIEW(1, "No Display push on view,because not allow DrawOverlay permission,need to click notification."),
    REFRESH_FCM_TOKEN(1, "Refresh new Push token to app."),
    NO_NEW_FCM_TOKEN(1, "Do not Refresh Push token to app,because no new Push Token in app."),
    CONFIRM_WITH_FIDO(1, "will verify push with FIDO"),
    REPLY_TO_SERVER(1, "Reply to server.");
    ;
    /**
     * Defaults to false and is set to true only by the three-argument constructor.
     */
    private boolean enabled = false;
    private int level;
    private String message;

    PushEvent(int logLevel, String msg) {
        this.level = logLevel;
        this.message = msg;
    }

    /**
     * Used by the first eight constants, which pass true for the enabled flag.
     */
    PushEvent(int logLevel, String msg, boolean aEnabled) {
        this.level = logLevel;
        this.message = msg;
        enabled = aEnabled;
    }

    public void log(String remark, Class targetView) {
        // With the remark "abc", REPLY_TO_SERVER logs "[Push] Reply to server.(abc)".
        if (remark != null && remark.length() > 0) {
            String message = this.message + "(" + remark + ")";
            AppLogger.getInstance().log(LogCategory.PUSH, this.level, message);
        } else {
            String message = this.message;
            AppLogger.getInstance().log(LogCategory.PUSH, this.level, message);
        }
    }


}
