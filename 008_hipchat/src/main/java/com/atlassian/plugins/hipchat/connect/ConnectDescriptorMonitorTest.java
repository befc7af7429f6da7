package com.atlassian.plugins.hipchat.connect;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.hipchat.tasks.UnitTestHipChatTasksExecutor;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for ConnectDescriptorMonitor
 */
@RunWith(MockitoJUnitRunner.class)
public class ConnectDescriptorMonitorTest {

    @Mock
    private HipChatSynchronisationManager hipChatSynchronisationManager;
    @Mock
    private EventPublisher eventPublisher;
    /**
     * Scheduled tasks run only when the test advances this executor's clock, so the delay can be
     * checked without real waiting.
     */
    private UnitTestHipChatTasksExecutor tasksExecutor = new UnitTestHipChatTasksExecutor();
    private ConnectDescriptorMonitor connectDescriptorMonitor;

    @Before
    public void setUp() throws Exception {
        connectDescriptorMonitor = new ConnectDescriptorMonitor(eventPublisher, hipChatSynchronisationManager, tasksExecutor);
    }

    @Test
    public void testTriggerUpdateSchedulesDescriptorUpdate() {
        connectDescriptorMonitor.triggerUpdate();

        // Should not trigger immediately
        Mockito.verifyZeroInteractions(hipChatSynchronisationManager);

        // Fast forward time. Should now see it!
        tasksExecutor.advanceTime(2L, TimeUnit.MINUTES);
        // Together these checks show the scheduled update waits more than zero and at most two
        // minutes, and runs exactly once.
        Mockito.verify(hipChatSynchronisationManager).checkAndSynchronise();
    }

    @Test
    public void testTriggerEventsCauseSyncTimeDelay() {
        // Timeline: trigger at minute 0, trigger again at minute 1, nothing by minute 2, then sync
        // by minute 4. A second trigger restarts the delay rather than keeping the first deadline.
        connectDescriptorMonitor.triggerUpdate();

        // Should not trigger immediately
        Mockito.verifyZeroInteractions(hipChatSynchronisationManager);

        // Fast forward time
        tasksExecutor.advanceTime(1L, TimeUnit.MINUTES);

        // Trigger again.
        connectDescriptorMonitor.triggerUpdate();

        // Fast forward time to make scheduled update trigger if it was never reset
        tasksExecutor.advanceTime(1L, TimeUnit.MINUTES);
        Mockito.verifyZeroInteractions(hipChatSynchronisationManager);

        // Fast forward time. Should now see it!
        tasksExecutor.advanceTime(2L, TimeUnit.MINUTES);
        // The default verify mode means the two triggers produce a single sync.
        Mockito.verify(hipChatSynchronisationManager).checkAndSynchronise();
    }
}
