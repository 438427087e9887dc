/* Stand-in for WebLogic 9/10's Transport (host interface): a transport of web-service calls. */
package weblogic.wsee.connection.transport;

public interface Transport {
}
