package com.zennotia.mobile.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiClient;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.acmn.net.ApiStatus;
import com.zennotia.mobile.AppDriver;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The API client's rules: how the answers of the replacement server reach the app, through the
 * two forms the app calls it in (ApiRequest's callback on the main thread, ApiClient.request in a task).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {

    private StubServer server;
    private Context app;

    @Before
    public void fresh() {
        server = AppDriver.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs one ApiRequest as the screens do and returns {success or failure, the answer}. */
    private Object[] send(String method, Map<String, ?> params, Object state) {
        Object[] got = new Object[2];
        new ApiRequest(new ApiRequest.ApiCallback(app) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                got[0] = Boolean.TRUE;
                got[1] = response;
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                got[0] = Boolean.FALSE;
                got[1] = response;
            }
        }, method, params, state).execute();
        assertTrue("no answer for " + method, AppDriver.waitFor(() -> got[0] != null, 10000));
        return got;
    }

    @Test
    public void theCallbackHearsSuccessOrTheServersErrorWithItsCodeMessageAndStateData() throws Exception {
        Map<String, Object> city = new HashMap<>();
        city.put("city", Collections.singletonList("1"));
        Object[] ok = send("sellItem.search.count", city, "count-1");
        ApiResponse response = (ApiResponse) ok[1];
        assertEquals(Boolean.TRUE, ok[0]);
        assertTrue(response.scOk());
        assertEquals("count-1", response.getStateData());
        assertEquals("sellItem.search.count", response.getTask());
        assertEquals(2, JsonParser.parseString(response.getJsonData()).getAsJsonObject().get("total").getAsInt());

        // a member's call without a member: the server's 401 and its message
        Object[] guest = send("app.member.profile", null, 7);
        response = (ApiResponse) guest[1];
        assertEquals(Boolean.FALSE, guest[0]);
        assertTrue(ApiStatus.SESSION_INVALID.equals(response.getStatusCode()));
        assertEquals("請先登入會員", response.getMessage());
        assertEquals(7, response.getStateData());
        assertFalse(response.scOk());

        // the service under maintenance: every call answers busy with the notice
        server.advanceClock(30.5);
        response = ApiClient.getInstance(app).request("sellItem.search.count", city);
        assertFalse(response.getStatus());
        assertTrue(ApiStatus.BUSY.equals(response.getStatusCode()));
        assertFalse(response.getMessage().isEmpty());
        server.reset();
    }

    @Test
    public void anAnswerThatIsNoEnvelopeOrNoAnswerAtAllFailsOnTheClientSide() throws Exception {
        // an HTTP error (a path under the base that serves nothing)
        ApiResponse missing = ApiClient.getInstance(app).request("/files/none.png", new HashMap<String, Object>());
        assertFalse(missing.getStatus());
        assertEquals(Integer.valueOf(-1), missing.getStatusCode());
        assertTrue(missing.getMessage(), missing.getMessage().startsWith("HTTP 404"));
        assertNull(missing.getJsonData());

        // a page, not JSON; then a method the server doesn't have, which is its own 404 in the envelope
        Object[] page = send("/web/privacy", null, "p");
        assertEquals(Boolean.FALSE, page[0]);
        assertEquals(Integer.valueOf(-1), ((ApiResponse) page[1]).getStatusCode());
        assertEquals("p", ((ApiResponse) page[1]).getStateData());
        ApiResponse unknown = ApiClient.getInstance(app).request("no.such.method", (Map<String, ?>) null);
        assertEquals(Integer.valueOf(404), unknown.getStatusCode());

        // no server at the base URL: the connection fails, the callback still hears it
        String base = System.getProperty("zennotia.server");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("zennotia.server", "http://127.0.0.1:" + port);
        try {
            Object[] down = send("sellItem.search.count", null, "down");
            assertEquals(Boolean.FALSE, down[0]);
            assertEquals(Integer.valueOf(-1), ((ApiResponse) down[1]).getStatusCode());
            assertEquals("down", ((ApiResponse) down[1]).getStateData());
        } finally {
            System.setProperty("zennotia.server", base);
        }
        assertTrue(ApiClient.getInstance(app).request("sellItem.search.count", (Map<String, ?>) null).getStatus());
    }
}
