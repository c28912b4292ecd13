/*
 * A mutable holder with no checks: each getter returns exactly what its setter last stored, or
 * null or zero until it is set.
 */
package com.miterio.idexpert_h.model.util.PushVerify;

import com.miterio.idexpert_h.model.data.Profile;

/**
 * One QR verification request as PushSecondGeneration checks and sends it.
 */
public class PushSecondGenerationBean {
    private String pg;
    private String qrId;
    private Profile profile;
    private String pushID;
    private String URL;
    private long receiveTime;

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public String getQrId() {
        return qrId;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    /**
     * The request counts as received now (epoch milliseconds).
     */
    public void setReceiveTime() {
        // This is wall-clock time, so a request's age is System.currentTimeMillis() minus this
        // value (30,000 ms for a check 30 s later), and a clock change skews that age.
        this.receiveTime = System.currentTimeMillis();
    }
}
