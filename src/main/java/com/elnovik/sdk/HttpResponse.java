/*
 * Mutable holder filled by HttpRequest.execute. It holds the status code, the error body text for
 * non-200 replies, and the parsed body for 200 replies that have a parser.
 */
package com.elnovik.sdk;

class HttpResponse<T> {
    private int code;
    private String message;
    private T body;

    int getCode() {
        return code;
    }

    void setCode(int code) {
        this.code = code;
    }

    String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    T getBody() {
        return body;
    }

    void setBody(T body) {
        this.body = body;
    }
}
