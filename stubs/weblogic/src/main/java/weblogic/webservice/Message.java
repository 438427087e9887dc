/* Stand-in for WebLogic 8's web-service Message (host interface): a message part of an operation. */
package weblogic.webservice;

public interface Message {
    String getName();
}
