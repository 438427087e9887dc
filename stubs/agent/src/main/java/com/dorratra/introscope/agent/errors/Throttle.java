/* Stand-in for the APM agent's error snapshot Throttle (host class): limits how many snapshots a feature sends; this stand-in sets no limit. */
package com.dorratra.introscope.agent.errors;

public class Throttle
{
}
