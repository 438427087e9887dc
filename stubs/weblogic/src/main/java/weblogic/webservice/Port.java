/* Stand-in for WebLogic 8's web-service Port (host class): the port of a service. */
package weblogic.webservice;

public class Port {
    private final Service service;

    public Port(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
