/* Stand-in for WebLogic 9's HandlerList (host class): the named handlers of a dispatcher, in order, with their statistics when the list keeps them. */
package weblogic.wsee.handler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.handler.HandlerInfo;

import weblogic.wsee.monitoring.HandlerStats;

public class HandlerList {
    private final List<String> names = new ArrayList<String>();
    private final List<HandlerInfo> infos = new ArrayList<HandlerInfo>();
    private final List<HandlerStats> stats = new ArrayList<HandlerStats>();

    public void add(String name, HandlerInfo info) {
        names.add(name);
        infos.add(info);
    }

    public void insert(String name, int index, HandlerInfo info) throws HandlerException {
        if (contains(name)) {
            throw new HandlerException("Handler " + name + " is already in the list");
        }
        names.add(index, name);
        infos.add(index, info);
    }

    /** The statistics kept for the handler at index; a list that keeps none answers null. */
    public HandlerStats getStats(int index) {
        return index < stats.size() ? stats.get(index) : null;
    }

    public void insert(int index, HandlerStats handlerStats) {
        stats.add(index, handlerStats);
    }

    public boolean contains(String name) {
        return names.contains(name);
    }

    public String getName(int index) {
        return names.get(index);
    }

    public HandlerInfo getInfo(int index) {
        return infos.get(index);
    }

    public int size() {
        return names.size();
    }

    public void remove(int index) {
        names.remove(index);
        infos.remove(index);
    }
}
