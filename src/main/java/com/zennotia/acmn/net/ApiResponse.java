package com.zennotia.acmn.net;

/**
 * The answer of one API call: the envelope's status, status code and message, its data as JSON
 * text, and the state data the request was given.
 */
public class ApiResponse {

    /** The status code of a successful call. */
    static final int STATUS_CODE_OK = 0;
    /** The status code of a call that failed on the client side (network, HTTP, parsing). */
    static final int STATUS_CODE_CLIENT_ERROR = -1;

    private final String task;
    private final boolean status;
    private final Integer statusCode;
    private final String message;
    private final String jsonData;
    private final Object stateData;

    ApiResponse(String task, boolean status, Integer statusCode, String message, String jsonData, Object stateData) {
        this.task = task;
        this.status = status;
        this.statusCode = statusCode;
        this.message = message;
        this.jsonData = jsonData;
        this.stateData = stateData;
    }

    /**
     * A failed answer made on the client side, with the error's text as message.
     */
    static ApiResponse failure(String task, String message, Object stateData) {
        return new ApiResponse(task, false, STATUS_CODE_CLIENT_ERROR, message, null, stateData);
    }

    public boolean getStatus() {
        return status;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The envelope's data as JSON text; a JSON string is given as its plain value. Null when the
     * answer carries no data.
     */
    public String getJsonData() {
        return jsonData;
    }

    public boolean empty() {
        return jsonData == null || jsonData.trim().isEmpty();
    }

    public Object getStateData() {
        return stateData;
    }

    /**
     * The API method name of the request.
     */
    public String getTask() {
        return task;
    }

    public boolean scOk() {
        return statusCode != null && statusCode.intValue() == STATUS_CODE_OK;
    }

    @Override
    public String toString() {
        return "ApiResponse{task=" + task
                + ", status=" + status
                + ", statusCode=" + statusCode
                + ", message=" + message
                + ", data=" + jsonData
                + ", stateData=" + stateData
                + "}";
    }
}
