/*
 * Empty marker interface with no methods, which ActivityReportMetric implements.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.metrics;

public interface IMetric {
}
