/*
 * Lists the camera-screen events, each with a fixed log level and message; log adds a non-empty
 * remark in parentheses and passes the text to AppLogger under the Camera category.
 */
package app.logging;

import app.logging.AppLogger.LogCategory;

public enum CameraEvent {

    QR_TYPE(1, "QRCode Type"),
    MANUAL_INPUT_ID(1, "Input QR Code ID,Type");

    private boolean enabled = false;
    private int level;
    private String message;

    CameraEvent(int logLevel, String msg) {
        this.level = logLevel;
        this.message = msg;
    }

    public void log(String remark, Class targetView) {
        // A null or empty remark logs the bare message; QR_TYPE with "abc" logs "QRCode Type(abc)"
        // at info.
        if (remark != null && remark.length() > 0) {
            String message = this.message + "(" + remark + ")";
            AppLogger.getInstance().log(LogCategory.CAMERA, this.level, message);
        } else {
            String message = this.message;
            AppLogger.getInstance().log(LogCategory.CAMERA, this.level, message);
        }
    }


}
