/* Stand-in for WebLogic 8's web-service Service (host class): the service's name. */
package weblogic.webservice;

public class Service {
    private final String name;

    public Service(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
