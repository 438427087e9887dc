/* Stand-in for the APM agent's MetricExclusionFilter (host class): metric name patterns ('*' matches any text) kept out of an operation. */
package com.dorratra.introscope.agent.recording;

import java.util.regex.Pattern;

public class MetricExclusionFilter
{
    private final Pattern[] fPatterns;

    public MetricExclusionFilter(String[] patterns)
    {
        fPatterns = new Pattern[patterns.length];
        for (int i = 0; i < patterns.length; i++)
        {
            StringBuilder regex = new StringBuilder();
            String[] parts = patterns[i].split("\\*", -1);
            for (int j = 0; j < parts.length; j++)
            {
                regex.append(j == 0 ? "" : ".*").append(Pattern.quote(parts[j]));
            }
            fPatterns[i] = Pattern.compile(regex.toString());
        }
    }

    public boolean isExcluded(String metricName)
    {
        for (Pattern pattern : fPatterns)
        {
            if (pattern.matcher(metricName).matches())
            {
                return true;
            }
        }
        return false;
    }
}
