package com.dorratra.powerpack.webservices.metricgrouping;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Groups web service namespaces (and service names) so that they do not explode the metric space,
 * in the manner of URL groups:
 * <pre>
 * introscope.agent.webservicesnamespacegroup.keys=partners,internal
 * introscope.agent.webservicesnamespacegroup.group.partners.pathprefix=http://partner
 * introscope.agent.webservicesnamespacegroup.group.partners.format=Partners
 * introscope.agent.webservicesnamespacegroup.clamp=5
 * </pre>
 * A path is given the format of the first group (in keys order) whose path prefix it starts with,
 * "*" matching every path; {namespace} in a format stands for the path itself. A path matching no
 * group stays as it is. At most clamp distinct names are handed out; any further new name is
 * reported as "Default". The settings are read again when the agent's properties change.
 */
public class WebservicesGroupPropertyHandler implements IConfigurationListener, KConstants
{
    private static final String kClampedName = "Default";

    private static final String kMatchAllPathPrefix = "*";

    private final IModuleFeedbackChannel fFeedback;

    private List<String[]> fGroups = new ArrayList<String[]>();

    /**
     * Used only until the constructor's onChange replaces it.
     */
    private int fClamp = Integer.parseInt(kNamespaceGroupKeyClampDefaultValue);

    private final Set<String> fNormalizedPaths = new HashSet<String>();

    public WebservicesGroupPropertyHandler(IAgent agent)
    {
        // Must be set before onChange, which warns through it.
        fFeedback = agent.IAgent_getModuleFeedback();
        onChange(agent.IAgent_getIndexedProperties());
    }

    public synchronized void onChange(IndexedProperties properties)
    {
        List<String[]> groups = new ArrayList<String[]>();
        String keys = properties.getProperty(kNamespaceGroupKeysKey);
        if (keys != null)
        {
            StringTokenizer tokens = new StringTokenizer(keys, ",");
            while (tokens.hasMoreTokens())
            {
                String id = tokens.nextToken().trim();
                String pathPrefix = properties.getProperty(kNamespaceGroupKeyPrefix + id + kNamespaceGroupPathPrefixSuffix);
                String format = properties.getProperty(kNamespaceGroupKeyPrefix + id + kNamespaceGroupFormatSuffix);
                // An empty id (for example keys "a,,b") or a group missing its prefix or format is
                // skipped with a warning; the other groups still load.
                if (id.length() == 0 || pathPrefix == null || format == null)
                {
                    fFeedback.warn("Web services namespace group \"" + id + "\" needs both " + kNamespaceGroupKeyPrefix + id
                            + kNamespaceGroupPathPrefixSuffix + " and " + kNamespaceGroupFormatSuffix + "; it is ignored");
                    continue;
                }
                // The prefix is stored after formatToBeResourceSafe, and getNormalizedPath
                // compares incoming paths against that form. The format is stored trimmed.
                groups.add(new String[] { WSMUtils.formatToBeResourceSafe(pathPrefix.trim()), format.trim() });
            }
        }
        int clamp;
        try
        {
            // A missing clamp takes the default, and a non-number warns and takes it too. A clamp
            // of 0 or less is accepted and sends every new name to Default.
            clamp = Integer.parseInt(properties.getProperty(kNamespaceGroupKeyClampKey, kNamespaceGroupKeyClampDefaultValue).trim());
        }
        catch (NumberFormatException e)
        {
            fFeedback.warn("Invalid " + kNamespaceGroupKeyClampKey + ", using " + kNamespaceGroupKeyClampDefaultValue);
            clamp = Integer.parseInt(kNamespaceGroupKeyClampDefaultValue);
        }
        fGroups = groups;
        fClamp = clamp;
        // Emptied because names counted under the old groups and clamp no longer apply; counting
        // starts again from zero.
        fNormalizedPaths.clear();
    }

    public synchronized String getNormalizedPath(String path)
    {
        String normalized = path;
        for (String[] group : fGroups)
        {
            // Groups are tried in keys order and the first match wins. "*" matches anything, so
            // groups listed after it are never reached.
            if (group[0].equals(kMatchAllPathPrefix) || path.startsWith(group[0]))
            {
                normalized = group[1].replace(kNamespacePlaceholder, path);
                break;
            }
        }
        // A name already handed out is always returned, even after the clamp is reached. With
        // clamp 2, the sequence a, b, c gives a, b, Default, and a again gives a.
        if (!fNormalizedPaths.contains(normalized))
        {
            if (fNormalizedPaths.size() >= fClamp)
            {
                return kClampedName;
            }
            fNormalizedPaths.add(normalized);
        }
        return normalized;
    }
}
