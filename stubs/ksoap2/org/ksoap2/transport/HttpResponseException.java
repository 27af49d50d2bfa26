// Stand-in for the ksoap2 class org.ksoap2.transport.HttpResponseException: an HTTP status other
// than success.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {

    public final int statusCode;

    public HttpResponseException(String detailMessage, int statusCode) {
        super(detailMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
