/*
 * Static helpers for flexible web service tracers. They extract the {DynamicParams...} schema text
 * from a tracer name, and build client strings by substituting a correlation value and a fixed
 * namespace URI for placeholder words. They also read a correlation context through reflection,
 * choose a correlation id from a property map, and splice formatted text back into a name. The
 * methods share no mutable state.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;

import java.util.HashMap;

/**
 * Util class for the Flexible Java agents
 *
 */
public class WSFlexibleUtil implements KConstants {
    /**
     * Each regex pattern matches one or more consecutive repeats of its placeholder word, or of a
     * space, so a run such as "correlationidcorrelationid" is replaced as a single match.
     */
    public static final String CorrelationReplaceExpression = "(?:CORRELATION_NAMESPACE)+";
    public static final String CorrelationInsertionExpression = "(?:correlationid)+";

    /**
     * Keys that setCorrelationId looks up in the dynamic property map; the first is preferred over
     * the second.
     */
    public static final String LocalCorrelationId = "Local_CorrelationId";
    public static final String LocalCorrelationId2 = "Local_CorrelationId2";
    public static final String SpaceReplacementExpression = "(?: )+";

    /**
     * Returns the text between "{DynamicParams" and the next "}", and throws when either is
     * missing.
     */
    public static final String getDynamicParamsString(String formattedName) throws Exception
    {
        String formattingName = null;
        int startIndex = formattedName.indexOf("{DynamicParams");
        if (startIndex != -1) {
            formattingName = formattedName.substring(startIndex);
            int finishIndex = formattingName.indexOf("}");
            if (finishIndex != -1) {
                formattingName = formattingName.substring("{DynamicParams".length(),finishIndex);
            } else {
             throw new Exception("'}' is missing in trace param schema. ");
            }
        } else {
          throw new Exception("'{' is missing in trace param schema. ");
        }
        return formattingName;
    }

    public static final String processNamespace(String formattedName) {

    	String newName = null;

            // Every run of CORRELATION_NAMESPACE is replaced by a fixed namespace URI. A null
            // input throws NullPointerException.
            newName = formattedName.replaceAll(CorrelationReplaceExpression, "http://www.vendor.example/apm");

        return newName;

    }

    // Insert the correlation string (spaces encoded) and then the namespace
    public static final String processClientString(String formattedName, String correlationString) {

        String newName = null;

            // Spaces are encoded first so the inserted value contains none: "a b  c" becomes
            // "aSPACEQQbSPACEQQc". That string then replaces each run of correlationid before the
            // namespace step.
            correlationString = correlationString.replaceAll(SpaceReplacementExpression, "SPACEQQ");
            WSMUtils.getLogger().debug("WSFlexibleUtil processClientString correlationString=" + correlationString);
            newName = formattedName.replaceAll(CorrelationInsertionExpression, correlationString);

        // Now replace with the appropriate namespace
        newName = processNamespace(newName);

        return newName;

    }

    public static final String createCorrelationString(Class cache) throws Exception {
        // The correlation context is read by reflection from the given class. A null result makes
        // the substring call throw, and the exception reaches the caller.
        String correlationString = (String) WSMUtils.invokeMethodOnClass(cache, "getCorrelationContext");
        WSMUtils.getLogger().debug("WSFlexibleUtil createCorrelationString correlationString=" + correlationString);
        // Keeps only the text after the first '=', so "id=abc" gives "abc". With no '=', indexOf
        // gives -1 and the whole string is returned.
        return correlationString.substring(correlationString.indexOf("=")+1);
    }

    public static final void setCorrelationId(HashMap dynamicProperties) throws Exception {
        String returnCorrelationId = (String) dynamicProperties.get(LocalCorrelationId);

        // Only get this if the first one failed
        if ((returnCorrelationId == null) || returnCorrelationId.equals("")) {
            returnCorrelationId = (String) dynamicProperties
                .get(LocalCorrelationId2);
        }
        if (WSMUtils.getLogger().isDebugEnabled()) {
            WSMUtils.getLogger().debug("WSFlexibleUtil setCorrelationId returnCorrelationId=" + returnCorrelationId);
        }

        // A CorrelationId is constructed only when one of the two keys holds a non-empty value.
        // Otherwise nothing happens beyond the debug log.
        if ((returnCorrelationId != null) && (!returnCorrelationId.equals(""))) {
            new CorrelationId(
                returnCorrelationId.toString());
            WSMUtils.getLogger().debug("WSClientFlexibleStartCorrelationTracer correlationId set" + " in cache=" + returnCorrelationId.toString());
        }


    }

    public static final String removeFormatting(String name, String formattedName)
    {
        if (name != null) {
            int index = name.indexOf("{DynamicParams");
            if (index != -1) {
                String formattingName = name.substring(index);
                name = name.substring(0,index-1); // Make sure to remove "|" but not include '}'
                index = formattingName.indexOf("}");
                if (index != -1) {
                    String tailPart = formattingName.substring(index+1);
                    name = name + formattedName + tailPart;
                } else {
                    WSMUtils.getLogger().debug("WSFlexibleNameFormatter removeFormatting'}' is missing in trace param schema. ");
                }
            } else {
                WSMUtils.getLogger().debug("WSFlexibleNameFormatter removeFormatting'{DynamicParams' is missing in trace param schema. ");
            }
        }
        return name;
    }


}
