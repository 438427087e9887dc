/* Stand-in for WebLogic 8's HttpServerBinding (host class): the HTTP request a SOAP call came in on. */
package weblogic.webservice.binding.soap;

import javax.servlet.http.HttpServletRequest;

public class HttpServerBinding {
    private final HttpServletRequest request;

    public HttpServerBinding(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
