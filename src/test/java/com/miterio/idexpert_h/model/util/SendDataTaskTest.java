/*
 * Posts form bodies with SendDataTask.postWithHolder and turns each callback into a string in
 * calls, so a test checks order and payload together. The tests expect complete first, then a
 * single success or fail entry.
 */
package com.miterio.idexpert_h.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miterio.idexpert_h.model.util.push.PushTestSupport;

import java.util.ArrayList;
import java.util.List;

import gateway.PushGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendDataTaskTest {

    private PushGateway gateway;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        gateway = PushGateway.start(0);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Posts and waits; calls holds "complete", then "success <message>" or "fail <code> <message>". */
    private void post(String url, String body) throws InterruptedException {
        new SendDataTask(url, body).postWithHolder(5000,
                () -> calls.add("complete"),
                result -> calls.add("success " + result.optString("message")),
                (code, message) -> calls.add("fail " + code + " " + message));
        PushTestSupport.waitFor(() -> calls.size() == 2);
    }

    @Test
    public void otherCodeFailsWithTheAnswersCodeAndMessage() throws Exception {
        // No profile NOBODY exists on the gateway. Its profile lookup refuses the sn with code
        // 66002 and the message unknown sn: NOBODY, which come back inside a normal JSON answer.
        post(gateway.url(), "operation=get_unverified_push&sn=NOBODY&pushId=p");

        assertEquals("complete", calls.get(0));
        assertEquals("fail 66002 unknown sn: NOBODY", calls.get(1));
    }

    @Test
    public void refusedConnectionFailsWithMinusFour() throws Exception {
        // deadUrl opens a server socket on a free port and closes it at once, so nothing listens
        // there and the connection is refused.
        post(PushTestSupport.deadUrl(), "operation=get_unverified_push");

        assertEquals("complete", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("fail -4 "));
    }
}
