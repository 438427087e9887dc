/* Stand-in for the APM agent's BTThreadLocalAdministrator (host class): per-thread named values of the running business transaction. */
package com.dorratra.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

public class BTThreadLocalAdministrator
{
    private static final BTThreadLocalAdministrator sInstance = new BTThreadLocalAdministrator();

    private final ThreadLocal<Map<String, Object>> fValues = new ThreadLocal<Map<String, Object>>()
    {
        protected Map<String, Object> initialValue()
        {
            return new HashMap<String, Object>();
        }
    };

    public static BTThreadLocalAdministrator getInstance()
    {
        return sInstance;
    }

    public void insert(String key, Object value)
    {
        fValues.get().put(key, value);
    }

    public Object get(String key)
    {
        return fValues.get().get(key);
    }
}
