/* Stand-in for WebLogic 10.3's HandlerListImpl (host class): the handler list implementation of that release. */
package weblogic.wsee.handler;

public class HandlerListImpl extends HandlerList {
}
