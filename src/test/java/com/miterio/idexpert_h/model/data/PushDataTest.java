/*
 * Checks how PushData turns a push's JSON content into localized text, and how it judges request
 * and receive times. Every push built by the push helper gets the fixed receive time RECEIVED, so
 * localTime can rebuild the expected receive-time line through the Y1 string. getLocalize is
 * driven with JSON otherInfo, a JSON message, and plain HTML messages. Its showAll flag adds the
 * Request_Time line.
 */
package com.miterio.idexpert_h.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.miterio.idexpert_h.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDataTest {

    /**
     * A fixed instant keeps the expected text the same on every run.
     */
    private static final long RECEIVED = 1_700_000_000_000L;

    private final Context context = ApplicationProvider.getApplicationContext();

    private static PushData push(JSONObject content) {
        PushData push = new PushData("Sign-in", content.toString());
        push.setReceiveTime(RECEIVED);
        return push;
    }

    private String s(int id) {
        return context.getString(id);
    }

    private String localTime() {
        // The pattern and default time zone match the text PushData produces, so the expectation
        // holds in any zone.
        return context.getString(R.string.Y1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(RECEIVED)));
    }

    @Test
    public void jsonOtherInfoGoesThroughInfoShow() throws Exception {
        JSONObject otherInfo = new JSONObject()
                .put("zeta", "z").put("Alpha", "a").put("Application_IP", "10.0.0.3")
                .put("Operator_IP", "10.0.0.2").put("Client_IP", "10.0.0.1").put("PC_Name", "PC1")
                .put("Request_Time", "2020-01-01 00:00:00").put("Account", "alice").put("Application", "Bank");
        // Nine otherInfo keys are inserted out of display order, to show that the output order
        // does not follow insertion.
        PushData push = push(new JSONObject().put("pgId", "pg1").put("message", "m").put("otherInfo", otherInfo));

        String basic = s(R.string.o) + ": Bank\n" + s(R.string.i) + ": alice\n";
        // Fixed keys first, then the rest sorted; only five keys past the basic three are shown.
        String rest = localTime() + "\n" + s(R.string.v2) + ": PC1\n" + s(R.string.O) + ": 10.0.0.1\n"
                + s(R.string.t2) + ": 10.0.0.2\n" + s(R.string.p) + ": 10.0.0.3\nAlpha: a";
        // Alpha sorts before zeta, so zeta is the key that falls past the five-key limit and is
        // left out.
        assertEquals(basic + s(R.string.i3) + ": 2020-01-01 00:00:00\n" + rest, push.getLocalize(context, true));
        // Each call reads a fresh copy of otherInfo.
        assertEquals(basic + rest, push.getLocalize(context, false));

        // A request time equal to the local time is not repeated, even with showAll.
        otherInfo = new JSONObject().put("Application", "Bank")
                .put("Request_Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(RECEIVED)));
        push = push(new JSONObject().put("pgId", "pg2").put("otherInfo", otherInfo));
        // When the output ends on the local time line, no trailing newline follows it.
        assertEquals(s(R.string.o) + ": Bank\n" + localTime(), push.getLocalize(context, true));

        // Without otherInfo a JSON message is shown the same way.
        push = push(new JSONObject().put("pgId", "pg3").put("message", "{\"Account\":\"bob\",\"QPin\":\"77\"}"));
        // The QPin key is labelled with E2 and follows the local time line.
        assertEquals(s(R.string.i) + ": bob\n" + localTime() + "\n" + s(R.string.E2) + ": 77\n",
                push.getLocalize(context, false));
    }

    @Test
    public void plainTextMessageGoesThroughLegacyRewrite() throws Exception {
        // Three labelled lines in HTML markup, where "<br/> <br/>" leaves a lone space between the
        // two breaks.
        String message = "<p>Application: Bank</p><br/>Account: alice<br/>Request time: 2020-01-01 00:00:00<br/> <br/>PC: x";
        PushData push = push(new JSONObject().put("pgId", "pg1").put("message", message));

        String head = s(R.string.o) + ": Bank\n" + s(R.string.i) + ": alice\n";
        // The request time line is replaced by the local time, and the stray space survives as
        // that line's leading character.
        assertEquals(head + " " + localTime() + "\nPC: x\n", push.getLocalize(context, false));
        assertEquals(head + s(R.string.i3) + ": 2020-01-01 00:00:00\n " + localTime() + "\nPC: x\n",
                push.getLocalize(context, true));

        // Without all three labels the text is only stripped of its markup.
        push = push(new JSONObject().put("pgId", "pg2").put("message", "<strong>Hello</strong><br />there"));
        // Both <strong> tags are removed, and "<br />" with a space still becomes a newline.
        assertEquals("Hello\nthere", push.getLocalize(context, true));
    }

    @Test
    public void timeChecksUseTheReceiveTime() throws Exception {
        long now = System.currentTimeMillis();
        // A requestTime in seconds 301 s in the past counts as wrong. With no receive time set,
        // the 30 s timeout has not passed.
        PushData push = new PushData("t", new JSONObject().put("pgId", "pg1").put("timeout", "30")
                .put("requestTime", String.valueOf(now / 1000 - 301)).toString());
        assertTrue(push.isTimeWrong());
        assertFalse(push.isTimeout());

        push = new PushData("t", new JSONObject().put("pgId", "pg1")
                .put("requestTime", String.valueOf(now / 1000 + 200)).toString());
        assertFalse(push.isTimeWrong());
        // Timeout is measured from the receive time, here 31 s before now.
        push.setReceiveTime(now - 31_000); // default timeout is 30 s
        assertTrue(push.isTimeout());
    }
}
