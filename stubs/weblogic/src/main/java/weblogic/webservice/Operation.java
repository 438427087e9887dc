/* Stand-in for WebLogic 8's web-service Operation (host class): the operation's input message and its port. */
package weblogic.webservice;

public class Operation {
    private final Port port;
    private final Message input;

    public Operation(Port port, Message input) {
        this.port = port;
        this.input = input;
    }

    public Message getInput() {
        return input;
    }

    public Port getPort() {
        return port;
    }
}
