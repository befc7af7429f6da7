/*
 * Maven lifecycle participant that runs once the session's projects are read and swaps the
 * request's execution listener for a StatisticsExecutionListener wrapping the previous one. Build
 * events are then timed and reported to the injected StatsCollector, and they still reach the
 * earlier listener.
 */
package com.atlassian.plugins.maven.statistics;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;

@Component(role = AbstractMavenLifecycleParticipant.class)
public class ExecutionListenerInjector extends AbstractMavenLifecycleParticipant {
    @Requirement
    private StatsCollector statsCollector;

    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        ExecutionListener currentListener = session.getRequest().getExecutionListener();

        StatisticsExecutionListener executionListener = new StatisticsExecutionListener(currentListener, statsCollector);

        session.getRequest().setExecutionListener(executionListener);
    }
}
