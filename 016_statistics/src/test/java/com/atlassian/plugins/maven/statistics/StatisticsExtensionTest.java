/*
 * Checks the statistics extension as a real Plexus container discovers its lifecycle participants
 * and its repository listener, capturing the collector's log4j messages as statistic lines. The
 * first test runs every participant's afterProjectsRead and then fires a project and mojo sequence
 * on the listener left in the request. It expects both timing lines, and expects the build's
 * original listener to still receive the mojo events. The second test times an artifact download,
 * pairing its start and finish by a shared request trace.
 */
package com.atlassian.plugins.maven.statistics;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.AbstractExecutionListener;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.aether.RepositoryEvent;
import org.sonatype.aether.RepositoryListener;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.util.DefaultRepositorySystemSession;
import org.sonatype.aether.util.DefaultRequestTrace;
import org.sonatype.aether.util.listener.DefaultRepositoryEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The extension's components as Maven's Plexus container creates and calls them.
 */
class StatisticsExtensionTest
{
    /**
     * Rendered messages from DefaultStatsCollector, one per statistic, in order. Each test gets a
     * new instance, so the list starts empty.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Needs no layout, so each captured line is the bare message; close has nothing to release.
     */
    private final AppenderSkeleton capture = new AppenderSkeleton()
    {
        @Override
        protected void append(LoggingEvent event)
        {
            lines.add(event.getRenderedMessage());
        }

        @Override
        public void close()
        {
        }

        @Override
        public boolean requiresLayout()
        {
            return false;
        }
    };
    private DefaultPlexusContainer container;

    @BeforeEach
    void startContainer() throws Exception
    {
        // Attached before the container exists and detached after dispose, so only this test's
        // statistics are captured.
        Logger.getLogger(DefaultStatsCollector.class).addAppender(capture);
        container = new DefaultPlexusContainer();
    }

    @AfterEach
    void stopContainer()
    {
        container.dispose();
        Logger.getLogger(DefaultStatsCollector.class).removeAppender(capture);
    }

    @Test
    void lifecycleParticipantTimesMojosAndProjectsAndKeepsTheBuildsListener() throws Exception
    {
        // Records which events reach the listener set before the participants run, showing that it
        // is still called afterwards.
        List<ExecutionEvent.Type> delegated = new ArrayList<>();
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setExecutionListener(new AbstractExecutionListener()
        {
            @Override
            public void mojoStarted(ExecutionEvent event)
            {
                delegated.add(event.getType());
            }

            @Override
            public void mojoSucceeded(ExecutionEvent event)
            {
                delegated.add(event.getType());
            }
        });
        MavenSession session = new MavenSession(container, request, new DefaultMavenExecutionResult(), new ArrayList<MavenProject>());
        // Every participant the container finds runs, as in a build after projects are read. The
        // listener is then read back from the request, because that is the one the build would
        // call.
        for (AbstractMavenLifecycleParticipant participant : container.lookupList(AbstractMavenLifecycleParticipant.class))
        {
            participant.afterProjectsRead(session);
        }
        ExecutionListener listener = session.getRequest().getExecutionListener();

        MavenProject project = project("core");
        MojoExecution compile = mojo("compile");
        // Mojo start and success pair up into the compile line, and the project start and success
        // pair up into the project line.
        listener.projectStarted(new Event(ExecutionEvent.Type.ProjectStarted, project, null));
        listener.mojoStarted(new Event(ExecutionEvent.Type.MojoStarted, project, compile));
        listener.mojoSucceeded(new Event(ExecutionEvent.Type.MojoSucceeded, project, compile));
        listener.projectSucceeded(new Event(ExecutionEvent.Type.ProjectSucceeded, project, null));

        assertEquals(2, lines.size(), lines.toString());
        // The mojo line is named by its lifecycle phase and the project's artifact ID, followed by
        // a duration in digits.
        assertTrue(lines.get(0).matches("maven\\.phase\\.compile\\.core,\\d+"), lines.get(0));
        // The project line is named by the event type rather than a phase.
        assertTrue(lines.get(1).matches("maven\\.phase\\.ProjectSucceeded\\.core,\\d+"), lines.get(1));
        // Only mojo events are recorded, because the original listener overrides just those two
        // methods.
        assertEquals(List.of(ExecutionEvent.Type.MojoStarted, ExecutionEvent.Type.MojoSucceeded), delegated);
    }

    @Test
    void repositoryListenerTimesArtifactDownloads() throws Exception
    {
        RepositoryListener listener = container.lookup(RepositoryListener.class);
        // Start and finish events are linked through the same trace instance.
        DefaultRequestTrace trace = new DefaultRequestTrace("junit:junit:4.13.2");
        listener.artifactDownloading(download(RepositoryEvent.EventType.ARTIFACT_DOWNLOADING, trace));
        listener.artifactDownloaded(download(RepositoryEvent.EventType.ARTIFACT_DOWNLOADED, trace));
        // A finish without its start gives no statistic.
        listener.artifactDownloaded(download(RepositoryEvent.EventType.ARTIFACT_DOWNLOADED, trace));

        assertEquals(1, lines.size(), lines.toString());
        // The statistic is named by the repository ID, central here, not by the artifact.
        assertTrue(lines.get(0).matches("maven\\.artifact\\.central,\\d+"), lines.get(0));
    }

    private static DefaultRepositoryEvent download(RepositoryEvent.EventType type, DefaultRequestTrace trace)
    {
        // Each call builds a new event with a fresh session but the same trace and repository.
        return new DefaultRepositoryEvent(type, new DefaultRepositorySystemSession(), trace)
                .setRepository(new RemoteRepository("central", "default", "https://repository.example.com/maven2"));
    }

    static MavenProject project(String artifactId)
    {
        MavenProject project = new MavenProject();
        project.setArtifactId(artifactId);
        return project;
    }

    static MojoExecution mojo(String phase)
    {
        // The execution ID is default- plus the phase. The lifecycle phase names the mojo
        // statistic: compile gives maven.phase.compile.core for project core.
        MojoExecution execution = new MojoExecution(new MojoDescriptor(), "default-" + phase);
        execution.setLifecyclePhase(phase);
        return execution;
    }

    /** An execution event as Maven fires it. */
    static class Event implements ExecutionEvent
    {
        private final Type type;
        private final MavenProject project;
        private final MojoExecution mojoExecution;

        Event(Type type, MavenProject project, MojoExecution mojoExecution)
        {
            this.type = type;
            this.project = project;
            this.mojoExecution = mojoExecution;
        }

        public Type getType()
        {
            return type;
        }

        /**
         * These events are built outside a real build, so they carry no session and no exception.
         */
        public MavenSession getSession()
        {
            return null;
        }

        public MavenProject getProject()
        {
            return project;
        }

        public MojoExecution getMojoExecution()
        {
            return mojoExecution;
        }

        public Exception getException()
        {
            return null;
        }
    }
}
