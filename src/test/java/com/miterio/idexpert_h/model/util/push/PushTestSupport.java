package com.miterio.idexpert_h.model.util.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.util.SendDataTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gateway.PushGateway;

import org.json.JSONObject;

/** Shared by the push core tests: a profile on the gateway stand-in and waiting for main-looper callbacks. */
public final class PushTestSupport {

    public static final String SN = "SN0001";
    public static final String PUSH_KEY = "push-key-0001";

    private PushTestSupport() {
    }

    /** Loops the main looper until the condition holds (at most 5 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The profile SN on the gateway and on the phone, its url and pgUrl pointing at the gateway. */
    public static Profile addProfile(PushGateway gateway) {
        gateway.addProfile(SN, PUSH_KEY, "alice");
        Profile profile = new Profile();
        profile.setSn(SN);
        profile.setAccount("alice");
        profile.setPushKey(PUSH_KEY);
        profile.setUrl(gateway.url());
        profile.setPgUrl(gateway.url());
        ProfileManager.getInstance().updateProfile(profile);
        return profile;
    }

    /** Fetches the pending push of SN the way the push tab's manual fetch does. */
    public static PushData fetchPush(String url, String pushId) throws InterruptedException {
        JSONObject[] answer = new JSONObject[1];
        new SendDataTask(url, "operation=get_unverified_push&sn=" + SN + "&pushId=" + pushId)
                .postWithHolder(5000, null, result -> answer[0] = result, (code, message) -> {
                    throw new AssertionError(message + "(" + code + ")");
                });
        waitFor(() -> answer[0] != null);
        return new PushData(answer[0].optString("pushTitle"), answer[0].optString("pushContent"));
    }

    /** A local URL nothing listens on. */
    public static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/PushGateway/PS";
        }
    }

    /** Records every holder call as text, in order. */
    public static class RecordingHolder implements PushVerification.PushVerificationHolder {
        public final List<String> calls = new ArrayList<>();
        public PushData push;
        public JSONObject response;

        @Override public void show(long timeout) { calls.add("show " + timeout); }
        @Override public void update(long timeout) { calls.add("update " + timeout); }
        @Override public void timeout(PushData push) { this.push = push; calls.add("timeout"); }
        @Override public void replySuccess(PushData push, JSONObject response) {
            this.push = push;
            this.response = response;
            calls.add("success");
        }
        @Override public void replyError(PushData push, PushVerifyError error) { this.push = push; calls.add("error " + error); }
        @Override public void replyFailed(PushData push, int code, String message) { this.push = push; calls.add("failed " + code); }
        @Override public void replyComplete() { calls.add("complete"); }
        @Override public void reset() { calls.add("reset"); }
        @Override public void disableView() { calls.add("disable"); }
        @Override public void fidoCancel() { calls.add("fidoCancel"); }
        @Override public void fidoFailed(com.miterio.idexpert_h.model.fido.FidoError error, String message) { calls.add("fidoFailed " + error.getErrorCode()); }

        public boolean has(String call) {
            return calls.contains(call);
        }
    }
}
