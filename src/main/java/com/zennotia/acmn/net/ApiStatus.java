package com.zennotia.acmn.net;

/**
 * Status codes of a failed {@link ApiResponse}, compared with
 * {@code X.equals(response.getStatusCode())}.
 */
public final class ApiStatus {

    /** The server or the network is busy; try again later. */
    public static final Integer BUSY = 503;
    /** The same code as {@link #BUSY}. */
    public static final Integer SERVER_BUSY = BUSY;
    /** The member's session is invalid or no member is signed in. */
    public static final Integer SESSION_INVALID = 401;
    /** The answer is not ready yet; the same request should be sent again. */
    public static final Integer RETRY = 408;

    private ApiStatus() {
    }
}
