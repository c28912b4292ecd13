/*
 * Profile selection and profile update events, both at info level, are sent through AppLogger
 * under the Profile category.
 */
package app.logging;

import app.logging.AppLogger.LogCategory;

public enum ProfileEvent {

    SELECT_PROFILE(1, "Select profile"),
    UPDATE_PROFILE(1, "update profile");

    ProfileEvent(int logLevel, String msg) {
        this.level = logLevel;
        this.message = msg;
    }

    private int level;
    private String message;

    public void log(String remark, Class targetView) {
        // A non-empty remark is added in parentheses; a null or empty remark leaves the message as
        // it is.
        if (remark != null && remark.length() > 0) {
            AppLogger.getInstance().log(LogCategory.PROFILE, this.level, this.message + "(" + remark + ")");
        } else {
            AppLogger.getInstance().log(LogCategory.PROFILE, this.level, this.message);
        }
    }
}
