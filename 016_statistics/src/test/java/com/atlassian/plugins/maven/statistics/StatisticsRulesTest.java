/*
 * Tests how StatisticsExecutionListener pairs start and end events and how DefaultStatsCollector
 * formats the lines it emits. The collector's outputMessage is overridden to gather each line into
 * the lines list, and the listener's getCurrentTime returns the field now, so each test sets the
 * clock before an end event and then compares the exact lines. Each test builds these fields
 * afresh, so lines starts empty and now starts at 0.
 */
package com.atlassian.plugins.maven.statistics;

import com.atlassian.plugins.maven.statistics.StatisticsExtensionTest.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.maven.execution.AbstractExecutionListener;
import org.apache.maven.execution.ExecutionEvent.Type;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;

import static com.atlassian.plugins.maven.statistics.StatisticsExtensionTest.mojo;
import static com.atlassian.plugins.maven.statistics.StatisticsExtensionTest.project;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StatisticsRulesTest
{
    private final List<String> lines = new ArrayList<>();
    /**
     * Output goes into the list rather than out of the test, so assertEquals can compare the lines
     * in order.
     */
    private final DefaultStatsCollector collector = new DefaultStatsCollector()
    {
        @Override
        void outputMessage(String message)
        {
            lines.add(message);
        }
    };
    private long now;
    private final StatisticsExecutionListener listener = new StatisticsExecutionListener(new AbstractExecutionListener(), collector)
    {
        @Override
        long getCurrentTime()
        {
            return now;
        }
    };

    @Test
    void endIsPairedWithTheStartOfTheSameTypeMojoAndProject()
    {
        MavenProject core = project("core");
        MojoExecution compile = mojo("compile");
        listener.mojoStarted(new Event(Type.MojoStarted, core, compile));
        // A start for the same mojo in another project stays open and gives no line, since only
        // core ends.
        listener.mojoStarted(new Event(Type.MojoStarted, project("other"), compile));
        // Both starts were taken at time 0; the elapsed 2,500,000,000 comes out as 2500, so the
        // emitted value is the elapsed time divided by 1,000,000.
        now = 2_500_000_000L;
        listener.mojoFailed(new Event(Type.MojoFailed, core, compile));
        assertEquals(List.of("maven.phase.compile.core,2500"), lines);
    }

    @Test
    void unmatchedOrRepeatedEndIsDropped()
    {
        MavenProject core = project("core");
        // A fork end with no fork start before it is dropped.
        listener.forkSucceeded(new Event(Type.ForkSucceeded, core, null));
        listener.projectStarted(new Event(Type.ProjectStarted, core, null));
        now = 1_000_000L;
        listener.projectSucceeded(new Event(Type.ProjectSucceeded, core, null));
        // The project's start was already used by the success, so this failure and the skip that
        // follows have no start to pair with.
        listener.projectFailed(new Event(Type.ProjectFailed, core, null));
        listener.projectSkipped(new Event(Type.ProjectSkipped, core, null));
        assertEquals(List.of("maven.phase.ProjectSucceeded.core,1"), lines);
    }

    @Test
    void keyIsThePhaseOrTheEventTypeThenTheArtifactId()
    {
        listener.sessionStarted(new Event(Type.SessionStarted, null, null));
        listener.sessionEnded(new Event(Type.SessionEnded, null, null));
        // With a null unit the value 1234567 is emitted unchanged.
        collector.collect(Statistic.ARTIFACT_DOWNLOAD, "central", 1234567, null);
        // SECONDS turns 3 into 3000.
        collector.collect(Statistic.PHASE, "x", 3, TimeUnit.SECONDS);
        assertEquals(List.of("maven.phase.SessionEnded,0", "maven.artifact.central,1234567", "maven.phase.x,3000"), lines);
    }
}
