/* Stand-in for the APM agent's ConfigurationWatcher (host class): rereads the profile into the agent's properties, lets the tweakers change them, then hands the changed values to the hot properties and listeners. */
package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationWatcher
{
    private final IResource fProfile;
    private final IndexedProperties fProperties;
    private final ConfigurationManager fConfigurationManager;
    private final List<IConfigurationListener> fListeners;
    private final IModuleFeedbackChannel fFeedback;
    private final List<IConfigurationListener> fTweakers = new CopyOnWriteArrayList<IConfigurationListener>();
    private volatile long fLastModified;

    public ConfigurationWatcher(IResource profile, IndexedProperties properties, ConfigurationManager configurationManager,
            List<IConfigurationListener> listeners, IModuleFeedbackChannel feedback)
    {
        fProfile = profile;
        fProperties = properties;
        fConfigurationManager = configurationManager;
        fListeners = listeners;
        fFeedback = feedback;
        fLastModified = new File(profile.IResource_getLocation()).lastModified();
    }

    /** A tweaker sees each newly read profile before it is applied and may change it. */
    public void addConfigurationTweaker(IConfigurationListener tweaker)
    {
        fTweakers.add(tweaker);
    }

    /** Rereads the profile if its file changed since the last read. */
    public void checkForChangeNow()
    {
        if (new File(fProfile.IResource_getLocation()).lastModified() != fLastModified)
        {
            reloadConfig();
        }
    }

    /** Rereads the profile and applies it. */
    public void reloadConfig()
    {
        IndexedProperties newProperties = new IndexedProperties();
        try
        {
            fLastModified = new File(fProfile.IResource_getLocation()).lastModified();
            InputStream in = fProfile.IResource_getContents();
            try
            {
                newProperties.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            fFeedback.error("Cannot read the profile " + fProfile.IResource_getLocation() + ": " + e);
            return;
        }
        List<String> changed = new ArrayList<String>();
        IndexedProperties before = new IndexedProperties();
        synchronized (fProperties)
        {
            before.putAll(fProperties);
            fProperties.keySet().retainAll(newProperties.keySet());
            fProperties.putAll(newProperties);
        }
        // the tweakers change the agent's properties as just read
        for (IConfigurationListener tweaker : fTweakers)
        {
            tweaker.onChange(fProperties);
        }
        synchronized (fProperties)
        {
            Set<String> keys = new HashSet<String>(before.stringPropertyNames());
            keys.addAll(fProperties.stringPropertyNames());
            for (String key : keys)
            {
                String value = fProperties.getProperty(key);
                if (value == null ? before.getProperty(key) != null : !value.equals(before.getProperty(key)))
                {
                    changed.add(key);
                }
            }
        }
        for (String key : changed)
        {
            fFeedback.debug("Profile property changed: " + key + "=" + fProperties.getProperty(key));
            fConfigurationManager.propertyChanged(key);
        }
        if (!changed.isEmpty())
        {
            for (IConfigurationListener listener : fListeners)
            {
                listener.onChange(fProperties);
            }
        }
    }
}
