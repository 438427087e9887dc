/* Stand-in for WebLogic 9/10's HttpServerTransport (host class): the HTTP request a call came in on. */
package weblogic.wsee.connection.transport.servlet;

import javax.servlet.http.HttpServletRequest;

import weblogic.wsee.connection.transport.Transport;

public class HttpServerTransport implements Transport {
    private final HttpServletRequest request;

    public HttpServerTransport(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
