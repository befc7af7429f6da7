/*
 * Kinds of timed measurement, each carrying the prefix DefaultStatsCollector writes before the
 * message key.
 */
package com.atlassian.plugins.maven.statistics;

public enum Statistic {
    ARTIFACT_DOWNLOAD("maven.artifact"),
    PHASE("maven.phase");

    private final String eventName;

    Statistic(String eventName) {
        this.eventName = eventName;
    }

    public String eventName() {
        return eventName;
    }
}
