/*
 * Stand-in for the ksoap2 library: only the members the app calls, written from its callers.
 */
package org.ksoap2.transport;

import java.io.IOException;

/**
 * The server answered the SOAP call with an HTTP error status and no SOAP Fault.
 */
public class HttpResponseException extends IOException {

    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
