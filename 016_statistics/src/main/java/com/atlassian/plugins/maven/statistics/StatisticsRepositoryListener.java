/*
 * Times artifact downloads by taking a nanosecond reading when a download begins. When it
 * finishes, the elapsed time is reported as an ARTIFACT_DOWNLOAD statistic keyed by the repository
 * id. Start and finish are matched through the event's trace object in a concurrent map.
 */
package com.atlassian.plugins.maven.statistics;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.Logger;
import org.sonatype.aether.AbstractRepositoryListener;
import org.sonatype.aether.RepositoryEvent;
import org.sonatype.aether.RepositoryListener;

@Component(role = RepositoryListener.class)
public class StatisticsRepositoryListener extends AbstractRepositoryListener {
    @Requirement
    private Logger plexusLogger;

    @Requirement
    private StatsCollector collector;
    private final Map<Object, Long> starts = Maps.newConcurrentMap();

    @Override
    public void artifactDownloading(RepositoryEvent event) {
        starts.put(event.getTrace(), getCurrentTime());
    }

    long getCurrentTime() {
        return System.nanoTime();
    }

    public void artifactDownloaded(RepositoryEvent event) {
        Long start = starts.remove(event.getTrace());
        // A finish whose trace was never recorded, or was already removed, is logged as a warning
        // and not reported.
        if (start == null) {
            plexusLogger.warn("Finish event without start event=" + event);
            return;
        }

        long duration = getCurrentTime() - start;
        StringBuilder message = new StringBuilder();
        // Without a repository the key is the empty string.
        if (event.getRepository() != null) {
            message.append(event.getRepository().getId());
        }

        collector.collect(Statistic.ARTIFACT_DOWNLOAD,
                message.toString(),
                duration,
                TimeUnit.NANOSECONDS);
    }
}
