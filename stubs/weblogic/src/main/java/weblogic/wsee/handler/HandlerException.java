/* Stand-in for WebLogic 9/10's HandlerException (host class): a handler list refused a change. */
package weblogic.wsee.handler;

public class HandlerException extends Exception {
    public HandlerException(String message) {
        super(message);
    }
}
