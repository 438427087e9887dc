/* Stand-in for WebLogic 9/10's HandlerStats (host interface): what a handler list records about one handler. */
package weblogic.wsee.monitoring;

public interface HandlerStats {
    void reportInitError(Throwable throwable);

    void reportRequestTermination();

    void reportRequestError(Throwable throwable);

    void reportResponseTermination();

    void reportResponseError(Throwable throwable);
}
