/*
 * Events for the stored push records are logged under the Push record category;
 * UPDATE_COMPLETED_FAILED uses level 3, so it is written as ERROR, and the others are written as
 * INFO.
 */
package app.logging;

import app.logging.AppLogger.LogCategory;

public enum PushRecordEvent {

    CLEAN_ALL(1, "User clean all push record."),
    OVER_COUNT(1, "More than 100 records,remove the oldest one."),
    UPDATE_COMPLETED(1, "Update record complete"),
    UPDATE_COMPLETED_FAILED(3, "Update record failed,because no match pgid.");

    PushRecordEvent(int logLevel, String msg) {
        this.level = logLevel;
        this.message = msg;
    }

    private int level;
    private String message;

    public void log(String remark, Class targetView) {
        // A null or empty remark logs only the message; otherwise the remark is added in
        // parentheses.
        if (remark != null && remark.length() > 0) {
            AppLogger.getInstance().log(LogCategory.PUSH_RECORD, this.level, this.message + "(" + remark + ")");
        } else {
            AppLogger.getInstance().log(LogCategory.PUSH_RECORD, this.level, this.message);
        }
    }
}
