package com.miterio.idexpert_h.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.util.push.PushTestSupport;

import gateway.PushGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UmengHelperTest {

    private PushGateway gateway;

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Sends the task as the push tab does (returnCode/msg) and returns the code it ended with. */
    private static int send(SendDataTask task) throws InterruptedException {
        int[] code = {Integer.MIN_VALUE};
        task.setResponseCodeName("returnCode");
        task.setResponseMessageName("msg");
        task.postWithHolder(5000, null, result -> code[0] = 0, (c, message) -> code[0] = c);
        PushTestSupport.waitFor(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    @Test
    public void registersAndWithdrawsThisPhonesPushId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.PREF_PUSH_ID, "id+1/2").commit();
        gateway = PushGateway.start(0);
        Profile profile = PushTestSupport.addProfile(gateway);
        UmengHelper umengHelper = UmengHelper.getInstance();
        umengHelper.init(context);

        assertEquals(0, send(umengHelper.offlineRegisterUploadPushId(profile)));
        assertEquals("id+1/2", gateway.pushId(PushTestSupport.SN));

        assertEquals(0, send(umengHelper.offlineCancelPushActivate(profile)));
        assertNull(gateway.pushId(PushTestSupport.SN));
    }
}
