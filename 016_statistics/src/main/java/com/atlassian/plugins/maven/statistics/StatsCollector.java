/*
 * Receives one timed measurement whose duration is expressed in timeUnit.
 */
package com.atlassian.plugins.maven.statistics;

import java.util.concurrent.TimeUnit;

public interface StatsCollector {
    void collect(Statistic type, String messageKey, long duration, TimeUnit timeUnit);

}
