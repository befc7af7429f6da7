/*
 * Times Maven build events by pairing each end event with its start event, and reports the elapsed
 * time as a PHASE statistic. Every event still goes unchanged to a wrapped listener: each callback
 * first runs processEvent and then the delegate. Start events are stored in a concurrent map keyed
 * by event type, mojo execution and project. An end event maps to its start type through
 * eventPairs, removes the matching entry, and passes the difference of two nanosecond readings to
 * the StatsCollector.
 */
package com.atlassian.plugins.maven.statistics;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.maven.execution.AbstractExecutionListener;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

public class StatisticsExecutionListener extends AbstractExecutionListener {
    /**
     * Listener that was installed before this one; every callback is passed on to it after timing.
     */
    private final ExecutionListener delegate;
    private final StatsCollector statsCollector;
    /**
     * Pending starts, where key and value are the same object: equality ignores the start time and
     * the value supplies it. The concurrent map lets events from several build threads arrive at
     * once.
     */
    private final Map<EventStart, EventStart> starts = Maps.newConcurrentMap();

    public StatisticsExecutionListener(ExecutionListener delegate, StatsCollector statsCollector) {
        this.delegate = delegate;
        this.statsCollector = statsCollector;
    }

    /**
     * ProjectDiscoveryStarted is on neither side of eventPairs, so processEvent records nothing
     * for it; the same holds for projectSkipped and mojoSkipped.
     */
    @Override
    public void projectDiscoveryStarted(ExecutionEvent event) {
        processEvent(event);
        delegate.projectDiscoveryStarted(event);
    }

    @Override
    public void sessionStarted(ExecutionEvent event) {
        processEvent(event);
        delegate.sessionStarted(event);
    }

    @Override
    public void sessionEnded(ExecutionEvent event) {
        processEvent(event);
        delegate.sessionEnded(event);
    }

    @Override
    public void projectSkipped(ExecutionEvent event) {
        processEvent(event);
        delegate.projectSkipped(event);
    }

    @Override
    public void projectStarted(ExecutionEvent event) {
        processEvent(event);
        delegate.projectStarted(event);
    }

    @Override
    public void projectSucceeded(ExecutionEvent event) {
        processEvent(event);
        delegate.projectSucceeded(event);
    }

    @Override
    public void projectFailed(ExecutionEvent event) {
        processEvent(event);
        delegate.projectFailed(event);
    }

    @Override
    public void forkStarted(ExecutionEvent event) {
        processEvent(event);
        delegate.forkStarted(event);
    }

    @Override
    public void forkSucceeded(ExecutionEvent event) {
        processEvent(event);
        delegate.forkSucceeded(event);
    }

    @Override
    public void forkFailed(ExecutionEvent event) {
        processEvent(event);
        delegate.forkFailed(event);
    }

    @Override
    public void mojoSkipped(ExecutionEvent event) {
        processEvent(event);
        delegate.mojoSkipped(event);
    }

    @Override
    public void mojoStarted(ExecutionEvent event) {
        processEvent(event);
        delegate.mojoStarted(event);
    }

    @Override
    public void mojoSucceeded(ExecutionEvent event) {
        processEvent(event);
        delegate.mojoSucceeded(event);
    }

    @Override
    public void mojoFailed(ExecutionEvent event) {
        processEvent(event);
        delegate.mojoFailed(event);
    }

    @Override
    public void forkedProjectStarted(ExecutionEvent event) {
        processEvent(event);
        delegate.forkedProjectStarted(event);
    }

    @Override
    public void forkedProjectSucceeded(ExecutionEvent event) {
        processEvent(event);
        delegate.forkedProjectSucceeded(event);
    }

    @Override
    public void forkedProjectFailed(ExecutionEvent event) {
        processEvent(event);
        delegate.forkedProjectFailed(event);
    }

    private void processEvent(ExecutionEvent event) {
        // One reading per event serves as the start time for start types and as the end time for
        // end types.
        long currentTime = getCurrentTime();
        // If it's a starting type, store its start information
        if (eventPairs.containsValue(event.getType())) {
            // Store the start information
            EventStart eventStart = new EventStart(event.getType(), event.getMojoExecution(),
                    event.getProject(), currentTime);
            // A second start with an equal key replaces the stored value, so timing restarts from
            // the later event.
            starts.put(eventStart, eventStart);
        } else if (eventPairs.containsKey(event.getType())) {
            // else If it's an end type, try and find the matching start event
            ExecutionEvent.Type startType = eventPairs.get(event.getType());
            // The placeholder carries the start type with this event's mojo execution and project;
            // its time is unused because equality ignores it.
            EventStart eventPlaceholder = new EventStart(startType, event.getMojoExecution(),
                    event.getProject(), currentTime);
            EventStart eventStart = starts.remove(eventPlaceholder);
            // An end with no matching start produces no statistic.
            if (eventStart == null) {
                return;
            }
            // Example: a start read at 1,000,000,000 ns and an end at 1,250,000,000 ns give
            // 250,000,000 ns, which the collector converts to 250 ms.
            long duration = currentTime - eventStart.start;
            statsCollector.collect(Statistic.PHASE, getMessageKey(event),
                    duration,
                    TimeUnit.NANOSECONDS);
        }

    }

    /**
     * Package-private so tests can override it to supply fixed times.
     */
    @VisibleForTesting
    long getCurrentTime() {
        return System.nanoTime();
    }

    /**
     * Builds the key from the mojo's lifecycle phase, or from the event type when there is no
     * mojo, then appends the project's artifactId if a project is present. MojoSucceeded for a
     * compile mojo in project core gives compile.core; an event with neither mojo nor project
     * gives just its type name, such as SessionEnded.
     */
    private String getMessageKey(ExecutionEvent event) {
        StringBuilder message = new StringBuilder();
        MavenProject project = event.getProject();
        if (event.getMojoExecution() == null) {
            message.append(event.getType());
        } else {
            message.append(event.getMojoExecution().getLifecyclePhase());
        }
        if (project != null) {
            message.append(".").append(project.getArtifactId());
        }
        return message.toString();
    }

    /**
     * Pending start record; equals and hashCode use type, mojo execution and project but not
     * start, so an end event's placeholder finds it.
     */
    private static final class EventStart {
        private final ExecutionEvent.Type type;
        private final MojoExecution mojoExecution;
        private final MavenProject project;
        private final long start;

        private EventStart(ExecutionEvent.Type type, MojoExecution mojoExecution, MavenProject project, long start) {
            this.type = type;
            this.mojoExecution = mojoExecution;
            this.project = project;
            this.start = start;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EventStart that = (EventStart) o;

            if (mojoExecution != null ? !mojoExecution.equals(that.mojoExecution) : that.mojoExecution != null)
                return false;
            if (project != null ? !project.equals(that.project) : that.project != null) return false;
            if (type != that.type) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (mojoExecution != null ? mojoExecution.hashCode() : 0);
            result = 31 * result + (project != null ? project.hashCode() : 0);
            return result;
        }
    }

    /**
     * Maps each end type to its start type. Keys mark end events and values mark start events, and
     * several end types share one start type.
     */
    private static final EnumMap<ExecutionEvent.Type, ExecutionEvent.Type> eventPairs = new EnumMap<>(ExecutionEvent.Type.class);

    static {
        eventPairs.put(ExecutionEvent.Type.SessionEnded, ExecutionEvent.Type.SessionStarted);
        eventPairs.put(ExecutionEvent.Type.ProjectFailed, ExecutionEvent.Type.ProjectStarted);
        eventPairs.put(ExecutionEvent.Type.ProjectSucceeded, ExecutionEvent.Type.ProjectStarted);
        eventPairs.put(ExecutionEvent.Type.MojoSucceeded, ExecutionEvent.Type.MojoStarted);
        eventPairs.put(ExecutionEvent.Type.MojoFailed, ExecutionEvent.Type.MojoStarted);
        eventPairs.put(ExecutionEvent.Type.ForkSucceeded, ExecutionEvent.Type.ForkStarted);
        eventPairs.put(ExecutionEvent.Type.ForkFailed, ExecutionEvent.Type.ForkStarted);
        eventPairs.put(ExecutionEvent.Type.ForkedProjectFailed, ExecutionEvent.Type.ForkedProjectStarted);
        eventPairs.put(ExecutionEvent.Type.ForkedProjectSucceeded, ExecutionEvent.Type.ForkedProjectStarted);
    }

}
