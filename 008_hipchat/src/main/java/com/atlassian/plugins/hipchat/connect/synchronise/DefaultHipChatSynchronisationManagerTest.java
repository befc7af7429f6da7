/*
 * Tests DefaultHipChatSynchronisationManager by wiring it to Mockito mocks for the descriptor
 * resolvers, link provider, persister, update service and scopes manager, plus a
 * UnitTestHipChatTasksExecutor whose clock the tests move forward explicitly. Each test stubs a
 * last-synchronised ("from") descriptor and a current ("to") descriptor, and first asserts which
 * compatibility class the pair falls into. It then calls checkAndSynchronise, steps the executor's
 * time, and asserts isSynchronising, isWaitingForLinkInstallation and the current activity name.
 * Finally it counts calls to the update service and the persister. Operations submitted through
 * doOperation are expected to stay pending until synchronisation ends, and then either run exactly
 * once or be cancelled.
 */
package com.atlassian.plugins.hipchat.connect.synchronise;

import com.atlassian.fugue.Option;
import com.atlassian.hipchat.api.HipChatAPI;
import com.atlassian.hipchat.api.HipChatScope;
import com.atlassian.hipchat.api.ResourceError;
import com.atlassian.hipchat.api.Result;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptor;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptorCapabilities;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptorCompatibility;
import com.atlassian.hipchat.api.connect.descriptor.ConnectDescriptorTestSupport;
import com.atlassian.hipchat.api.connect.descriptor.HipChatApiConsumer;
import com.atlassian.hipchat.api.connect.descriptor.Installable;
import com.atlassian.hipchat.api.connect.descriptor.OAuth2Consumer;
import com.atlassian.hipchat.api.connect.descriptor.SynchronisationClassification;
import com.atlassian.hipchat.api.connect.descriptor.Vendor;
import com.atlassian.hipchat.api.connect.descriptor.Webhook;
import com.atlassian.plugins.hipchat.api.HipChatLink;
import com.atlassian.plugins.hipchat.api.link.HipChatLinkProvider;
import com.atlassian.plugins.hipchat.connect.ConnectDescriptorPersister;
import com.atlassian.plugins.hipchat.connect.CurrentConnectDescriptorResolver;
import com.atlassian.plugins.hipchat.connect.HipChatDescriptorUpdateService;
import com.atlassian.plugins.hipchat.connect.HipChatSynchronisationManager;
import com.atlassian.plugins.hipchat.connect.StoredConnectDescriptorResolver;
import com.atlassian.plugins.hipchat.descriptor.HipChatConnectDescriptorConstants;
import com.atlassian.plugins.hipchat.descriptor.HipChatScopesManager;
import com.atlassian.plugins.hipchat.spi.RetryPolicy;
import com.atlassian.plugins.hipchat.tasks.UnitTestHipChatTasksExecutor;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

@RunWith(MockitoJUnitRunner.class)
public class DefaultHipChatSynchronisationManagerTest
{
    /**
     * Yields the "from" descriptor; it takes a HipChatLink, so stubs are keyed on the hipChatLink
     * mock that the link provider returns.
     */
    @Mock private StoredConnectDescriptorResolver lastSynchronisedConnectDescriptorResolver;
    /**
     * Yields the "to" descriptor; it takes no arguments, so each stub simply replaces the previous
     * one.
     */
    @Mock private CurrentConnectDescriptorResolver currentCapabilitiesConnectDescriptorResolver;
    @Mock private HipChatLinkProvider hipChatLinkProvider;
    @Mock private ConnectDescriptorPersister connectDescriptorPersister;
    /**
     * The Option is mocked rather than built; setUp makes it report defined and return
     * hipChatLink, so the manager always sees a default link.
     */
    @Mock private Option<HipChatLink> hipChatLinkOption;
    @Mock private HipChatLink hipChatLink;
    @Mock private HipChatDescriptorUpdateService hipChatDescriptorUpdateService;
    @Mock private Result<Void> updateResult;

    /**
     * The test clock: tests call advanceTime instead of sleeping, and check state after each step,
     * so timing is deterministic.
     */
    private com.atlassian.plugins.hipchat.tasks.UnitTestHipChatTasksExecutor executor;
    private HipChatSynchronisationManager hipChatSynchronisationManager;
    private ScheduledExecutorService manualActionsExecutorService;

    // Retry policy whose reported delay is controlled by the tests.
    private class MyRetryPolicy implements RetryPolicy<ResourceError>
    {
        /**
         * At 1 ms, any advance in these tests (1 ms, 1 minute or 1 day) is at least as long as the
         * delay this policy reports.
         */
        private long nextDelayMilliseconds = 1L;
        @Override
        public long getDelayMilliseconds(final ResourceError resourceError)
        {
            // The error is ignored, so every ResourceError, including the 503 built by
            // makeNextUpdateResponseAHipChatError, gets the same delay.
            return nextDelayMilliseconds;
        }
        /**
         * Restores the initial 1 ms delay.
         */
        public void reset() {nextDelayMilliseconds = 1L;}
    }
    /**
     * Rebuilt in setUp, so each test starts with the 1 ms delay.
     */
    private MyRetryPolicy retryPolicy;

    /**
     * Never stubbed here, so its calls return Mockito's defaults: null, false, zero or empty.
     */
    @Mock private HipChatScopesManager hipChatScopesManager;

    @Before
    public void setUp()
    {
        executor = new com.atlassian.plugins.hipchat.tasks.UnitTestHipChatTasksExecutor();
        retryPolicy = new MyRetryPolicy();
        // The manager is built before the stubs below are set; Mockito mocks are consulted at call
        // time, so those stubs still take effect.
        hipChatSynchronisationManager = new DefaultHipChatSynchronisationManager
                (
                        lastSynchronisedConnectDescriptorResolver,
                        currentCapabilitiesConnectDescriptorResolver,
                        hipChatLinkProvider,
                        connectDescriptorPersister,
                        hipChatDescriptorUpdateService,
                        executor,
                        retryPolicy,
                        hipChatScopesManager
                );

        // These three stubs form the chain getDefaultLink -> defined Option -> hipChatLink, which
        // the stored resolver stubs depend on.
        Mockito.when(hipChatLinkOption.isDefined()).thenReturn(true);
        Mockito.when(hipChatLinkOption.get()).thenReturn(hipChatLink);
        Mockito.when(hipChatLinkProvider.getDefaultLink()).thenReturn(hipChatLinkOption);
        // Updates succeed by default; tests that need failures override this with
        // makeNextUpdateResponseAHipChatError.
        makeNextUpdateResponseASuccess();
        manualActionsExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * With one descriptor instance behind both resolvers, the pair is COMPATIBLE, and the manager
     * must neither start synchronising nor call the update service or the persister.
     */
    @Test
    public void testWhenNoUpgradeIsRequired() throws Exception
    {
        final ConnectDescriptor connectDescriptor = ConnectDescriptorTestSupport.newConnectDescriptorWithCapabilities();
        resolveToConnectDescriptorExactly(lastSynchronisedConnectDescriptorResolver, connectDescriptor);
        resolveToConnectDescriptorExactly(currentCapabilitiesConnectDescriptorResolver, connectDescriptor);
        // Asserts the test's premise with the same compatibility computation the manager is given
        // data for, so a change in ConnectDescriptor fails here first.
        checkCompatibility(ConnectDescriptorCompatibility.COMPATIBLE);

        hipChatSynchronisationManager.checkAndSynchronise();
        // Checked straight after the call, before any time passes: no synchronisation should even
        // be scheduled.
        assertFalse(hipChatSynchronisationManager.isSynchronising()); // should get not started even.

        // A full day covers any delayed work, so still being idle afterwards shows nothing was
        // queued.
        executor.advanceTime(1L, TimeUnit.DAYS);
        assertFalse(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());

        // claim on the stubbed promise returns the same instance, so eq matches exactly the
        // descriptor an update would have carried.
        final ConnectDescriptor currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));
        verify(connectDescriptorPersister, times(0)).persist(currentConnectDescriptor, hipChatLink);
    }

    @Test
    public void testStagedSynchronisationThroughToCompletion() throws Exception
    {
        // No interruption between the modify and reinstall stages; the run ends once the link is
        // reported installed.
        testStagedSynchronisation(false, false, false, false);
    }

    @Test
    public void testLinkReinstallInStagedSynchronisation() throws Exception
    {
        // The link is uninstalled as part of a reinstall, so the reinstall stage is expected to
        // carry on.
        testStagedSynchronisation(true, true, false, false);
    }

    @Test
    public void testLinkUninstallInStagedSynchronisation() throws Exception
    {
        // A plain uninstall between stages leaves the manager synchronising, but with the NoOp
        // activity.
        testStagedSynchronisation(true, false, false, false);
    }

    @Test
    public void testLinkUninstallAndOperationCancellationInStagedSynchronisation() throws Exception
    {
        // An uninstall followed by cancelling pending operations is expected to stop
        // synchronisation entirely.
        testStagedSynchronisation(true, false, true, false);
    }

    // override fromDescriptor
    @Test
    public void testStagedSynchronisationThroughToCompletionFromNullDescriptor() throws Exception
    {
        // Same as the full run, but with no stored descriptor, so the fallback-scope clone stands
        // in as the "from" descriptor.
        testStagedSynchronisation(false, false, false, true);
    }

    @Test
    public void testLinkUninstallAndOperationCancellationInStagedSynchronisationFromNullDescriptor() throws Exception
    {
        // The null "from" case combined with uninstall and cancellation, which should end in NoOp
        // and not synchronising.
        testStagedSynchronisation(true, false, true, true);
    }


    /**
     * Builds a descriptor pair that differs both in capabilities and in API scopes, so the change
     * splits into two classifications.
     */
    private void testStagedSynchronisation(boolean uninstallLinkBetweenStages, boolean linkUninstalledAsPartOfReinstall, boolean cancelOperationsBetweenStages, boolean nullFromDescriptor) throws Exception
    {
        ConnectDescriptor fromDescriptor;
        if(nullFromDescriptor)
        {
            // Null means no stored descriptor; the compatibility helpers then fall back to a clone
            // of the "to" descriptor with limited scopes.
            fromDescriptor = null;
        }
        else
        {
            // The baseline has only the AdminRoom scope and no OAuth2 consumer or installable.
            fromDescriptor = new ConnectDescriptor.Builder()
                    .setName("any-name")
                    .setDescription("any-description")
                    .setKey("any-key")
                    .setVendor(new Vendor(new URI("http://www.any-vendor-uri.com"),"any-vendor-name"))
                    .setSelfLink(new URI("http://www.static-self-link.com"))
                    .setHomePageLink(new URI("http://www.any-home-page-link.com"))
                    .setCapabilities(new ConnectDescriptorCapabilities.Builder()
                            .setOauth2Consumer(null)
                            .setHipChatApiConsumer(new HipChatApiConsumer("any-consumer-name", new HipChatScope[]{HipChatScope.AdminRoom}))
                            .setInstallable(null)
                            .build())
                    .build();
        }

        // Relative to the baseline this changes the key, adds a webhook, an OAuth2 consumer and an
        // installable, and adds AdminGroup, giving both CAPABILITIES_ADDED and SCOPE_INCREASE.
        final ConnectDescriptor toDescriptor = new ConnectDescriptor.Builder()
                .setName("any-name")
                .setDescription("any-description")
                .setKey("updated-key")
                .setVendor(new Vendor(new URI("http://www.any-vendor-uri.com"), "any-vendor-name"))
                .setSelfLink(new URI("http://www.static-self-link.com"))
                .setHomePageLink(new URI("http://www.any-home-page-link.com"))
                .setCapabilities(new ConnectDescriptorCapabilities.Builder()
                        .addWebhook(new Webhook(new URI("http://www.any-webhook-uri.com"),"any-pattern", Webhook.EventType.room_exit,"any-name")) // added
                        .setOauth2Consumer(new OAuth2Consumer(new URI[]{new URI("http://www.redirection-uri-a.com")})) // added
                        .setHipChatApiConsumer(new HipChatApiConsumer("any-consumer-name", new HipChatScope[]{HipChatScope.AdminRoom, HipChatScope.AdminGroup})) // SCOPE-INCREASE - scope increased for HipChatAPI
                        .setInstallable(new Installable(new URI("http://www.any-installed-uri.com"), new URI("http://www.any-uninstalled-uri.com"))) // added
                        .build())
                .build();

        testStagedSynchronisation(uninstallLinkBetweenStages, linkUninstalledAsPartOfReinstall, cancelOperationsBetweenStages, fromDescriptor, toDescriptor);
    }


    // Runs a synchronisation that is staged as a descriptor modification followed by a reinstall,
    // optionally uninstalling the link and/or cancelling pending operations between the stages.
    private void testStagedSynchronisation(boolean uninstallLinkBetweenStages, boolean linkUninstalledAsPartOfReinstall, boolean cancelOperationsBetweenStages, ConnectDescriptor fromDescriptor, ConnectDescriptor toDescriptor ) throws Exception
    {
        // Both resolvers return already-resolved promises, so the manager's reads complete without
        // advancing the clock.
        resolveToConnectDescriptorExactly(lastSynchronisedConnectDescriptorResolver, fromDescriptor);
        resolveToConnectDescriptorExactly(currentCapabilitiesConnectDescriptorResolver, toDescriptor);
        // Only the number of classifications is checked: two expected values mean
        // computeCategorisedCompatibilities must return exactly two entries.
        checkStagedCompatibilities(ConnectDescriptorCompatibility.CAPABILITIES_ADDED, ConnectDescriptorCompatibility.SCOPE_INCREASE);

        // Staging starts synchronously inside checkAndSynchronise, so the first stage is visible
        // before any time passes.
        hipChatSynchronisationManager.checkAndSynchronise();
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertCurrentSynchronisationActivityIsModify(); // The STAGING should be to MODIFY.

        // Verify that the descriptor has not been updated
        ConnectDescriptor currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        // The modify stage has not had clock time to run, so no update may have been sent yet.
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));

        // move on to the next stage
        executor.advanceTime(1L, TimeUnit.MILLISECONDS);
        // Runs after the 1 ms step, so the manager has already moved from modify to reinstall when
        // the uninstall arrives.
        if (uninstallLinkBetweenStages)
        {
            hipChatSynchronisationManager.handleHipChatLinkUninstalled(linkUninstalledAsPartOfReinstall);
        }
        // Cancelling here happens after any uninstall, and the expected outcome below depends on
        // that order.
        if (cancelOperationsBetweenStages)
        {
            hipChatSynchronisationManager.cancelPendingOperations();
        }

        // checks the state between stages of the synchronisation
        if (uninstallLinkBetweenStages && cancelOperationsBetweenStages)
        {
            // Uninstall plus cancel leaves nothing running: synchronisation stops and the activity
            // reports NoOp.
            assertFalse(hipChatSynchronisationManager.isSynchronising());
            assertCurrentSynchronisationActivityIsNoOp();
        }
        else if (uninstallLinkBetweenStages && !cancelOperationsBetweenStages)
        {
            // Uninstall alone keeps synchronisation active; which activity is current depends on
            // whether the uninstall belonged to a reinstall.
            assertTrue(hipChatSynchronisationManager.isSynchronising());
            if(linkUninstalledAsPartOfReinstall)
            {
                // the uninstall was part of a HipChat link reinstall, so the reinstall stage carries on
                assertCurrentSynchronisationActivityIsReinstall();
            }
            else
            {
                // A plain uninstall replaces the reinstall activity with NoOp while the manager
                // still reports synchronising.
                assertCurrentSynchronisationActivityIsNoOp();
            }
        }
        else
        {
            // Covers the uninterrupted run, and would also cover a cancel without an uninstall:
            // the reinstall stage is expected to stay current.
            assertTrue(hipChatSynchronisationManager.isSynchronising());
            assertCurrentSynchronisationActivityIsReinstall();
        }

        // Reporting the link as installed, then advancing one minute, is what lets every variant
        // reach the idle state.
        hipChatSynchronisationManager.handleHipChatLinkInstalled();
        executor.advanceTime(1L, TimeUnit.MINUTES);
        assertFalse(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());

        // Verify that the descriptor was neither updated nor persisted
        currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        // This staged path must finish without any descriptor update or persist call for the "to"
        // descriptor.
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));
        verify(connectDescriptorPersister, times(0)).persist(currentConnectDescriptor, hipChatLink);
    }

    /**
     * Each helper call builds a fresh descriptor; checkCompatibility asserts that this pair
     * compares as CAPABILITIES_ADDED, which is the premise for the rest of the test.
     */
    @Test
    public void testWhenCapabilitiesAdded() throws Exception
    {
        resolveToConnectDescriptorWithCapabilities(lastSynchronisedConnectDescriptorResolver);
        resolveToConnectDescriptorWithCapabilities(currentCapabilitiesConnectDescriptorResolver);
        checkCapabilitiesAddedAndDescriptorInstalled(ConnectDescriptorCompatibility.CAPABILITIES_ADDED);
    }

    @Test
    public void shouldGetCapabilitiesAddedWhenActionsIsAdded() throws Exception
    {
        // Only the actions flag differs from the all-false baseline, so one capability list is
        // added.
        testListCapabilityOf(true, false, false, false, ConnectDescriptorCompatibility.CAPABILITIES_ADDED);
    }

    @Test
    public void shouldGetCapabilitiesAddedWhenWebPanelsAdded() throws Exception
    {
        // Only the web panels flag differs from the baseline.
        testListCapabilityOf(false, true, false, false, ConnectDescriptorCompatibility.CAPABILITIES_ADDED);
    }

    @Test
    public void shouldGetCapabilitiesAddedWhenExternalPageIsAdded() throws Exception
    {
        // Only the external pages flag differs from the baseline.
        testListCapabilityOf(false, false, true, false, ConnectDescriptorCompatibility.CAPABILITIES_ADDED);
    }


    @Test
    public void shouldGetCapabilitiesAddedWhenDialoglsAdded() throws Exception
    {
        // Only the dialogs flag differs from the baseline.
        testListCapabilityOf(false, false, false, true, ConnectDescriptorCompatibility.CAPABILITIES_ADDED);
    }

    @Test
    public void shouldBeCompatibleIfNothingChanged() throws Exception
    {
        // All flags match the baseline, so the pair is COMPATIBLE, and the helper asserts only
        // that and starts no synchronisation.
        testListCapabilityOf(false, false, false, false, ConnectDescriptorCompatibility.COMPATIBLE);
    }

    /**
     * Update calls fail with a 503 five times before succeeding; an operation queued meanwhile
     * must wait through every retry and run only after the final success.
     */
    @Test
    public void testPendingOperationsAreDoneAfterAutoUpgradeFollowingHipChatErrors() throws Exception
    {
        resolveToConnectDescriptorWithCapabilities(lastSynchronisedConnectDescriptorResolver);
        resolveToConnectDescriptorWithCapabilities(currentCapabilitiesConnectDescriptorResolver);
        // Set before checkAndSynchronise, so the very first update attempt fails.
        makeNextUpdateResponseAHipChatError();
        checkCompatibility(ConnectDescriptorCompatibility.CAPABILITIES_ADDED);

        hipChatSynchronisationManager.checkAndSynchronise();
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());
        ConnectDescriptor currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));

        final TestOperation operationA = new TestOperation();
        // Submitted during synchronisation, so the returned promise stays pending and the callable
        // is not invoked yet.
        final Promise<Void> operationAPromise = hipChatSynchronisationManager.doOperation(operationA);
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertFalse(operationA.called);
        assertFalse(operationAPromise.isDone());
        assertFalse(operationAPromise.isCancelled());

        // All these failures should happen whilst the operation is still not getting called.
        final int failureCount = 5;
        // Each one-day step is far longer than the 1 ms retry delay, giving one failed update and
        // a rescheduled retry per step: five failures in all.
        for (int i = 0; i < failureCount; i++)
        {
            executor.advanceTime(1L, TimeUnit.DAYS);
        }

        // Last updates failed, and a new update is now pending - let's succeed this time
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());
        // Restubbing replaces the error answer, so the next retry receives a successful result.
        makeNextUpdateResponseASuccess();
        executor.advanceTime(1L, TimeUnit.DAYS);
        assertFalse(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());

        // Verify the descriptor was installed
        currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        // Five failed attempts plus the one success gives failureCount + 1 = 6 calls with the same
        // descriptor.
        verify(hipChatDescriptorUpdateService, times(failureCount + 1)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));
        // Persisting happens once, and only after the successful update.
        verify(connectDescriptorPersister, times(1)).persist(currentConnectDescriptor, hipChatLink);

        // The held operation ran when synchronisation ended; TestOperation fails if it is called a
        // second time.
        assertFalse(operationAPromise.isCancelled());
        assertTrue(operationAPromise.isDone());
        assertTrue(operationA.called);
    }

    /**
     * Cancels both the synchronisation and a queued operation that another thread is blocked on,
     * then checks that no update ran and that the promise ends cancelled.
     */
    @Test
    public void testCancellationOfPendingOperations() throws Exception
    {
        resolveToConnectDescriptorWithCapabilities(lastSynchronisedConnectDescriptorResolver);
        resolveToConnectDescriptorWithCapabilities(currentCapabilitiesConnectDescriptorResolver);
        checkCompatibility(ConnectDescriptorCompatibility.CAPABILITIES_ADDED);

        hipChatSynchronisationManager.checkAndSynchronise();
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());
        ConnectDescriptor currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));

        final TestOperation operationA = new TestOperation();
        final Promise<Void> operationAPromise = hipChatSynchronisationManager.doOperation(operationA);
        final CountDownLatch operationADoneLatch = new CountDownLatch(1);
        // This thread blocks in claim until the promise settles, which shows that cancelling wakes
        // a real waiter.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Returns normally only if the operation completes; cancellation surfaces here
                    // as CancellationException.
                    operationAPromise.claim();
                }
                catch (CancellationException e)
                {
                    return;
                }
                finally
                {
                    // Runs on both normal and cancelled exit, so the latch always reaches zero
                    // once claim returns or throws.
                    operationADoneLatch.countDown();
                }
            }
        }).start();

        // Checked again after the thread starts: a waiter blocked on the promise must not trigger
        // the operation.
        assertFalse(operationA.called);
        currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertFalse(operationA.called);
        assertFalse(operationAPromise.isDone());
        assertFalse(operationAPromise.isCancelled());

        // A second checkAndSynchronise while one is in progress, followed by cancelling both the
        // synchronisation and the pending operations before any clock time passes.
        hipChatSynchronisationManager.checkAndSynchronise();
        hipChatSynchronisationManager.cancelCurrentSynchronisation();
        hipChatSynchronisationManager.cancelPendingOperations();
        // A day is long enough for any scheduled update, so no update call afterwards means it was
        // cancelled rather than merely delayed.
        executor.advanceTime(1L, TimeUnit.DAYS);
        assertFalse(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());

        // Verify the descriptor has not been installed
        currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        // Zero update and persist calls confirm the cancellation took effect before the first
        // update ran.
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));
        verify(connectDescriptorPersister, times(0)).persist(currentConnectDescriptor, hipChatLink);

        // The operation should have been cancelled.
        assertFalse(operationA.called);
        // The promise must be settled as cancelled, not completed, and the callable must not have
        // run.
        assertTrue(operationAPromise.isDone());
        assertTrue(operationAPromise.isCancelled());

        // A thread was waiting on claiming the promise in this operation, so we need to wait on operationADoneLatch for that thread to finish before exiting this test.
        operationADoneLatch.await(10L, TimeUnit.SECONDS);
        // await returns false on timeout, so the count is checked directly; zero shows the waiting
        // thread finished within ten seconds.
        assertEquals(0L, operationADoneLatch.getCount());
    }

    /**
     * With no stored descriptor and an added scope, synchronisation should move from modify to
     * reinstall and finish once the link is installed, with no operations queued.
     */
    @Test
    public void testWhenScopeAddedWithoutQueuedOperations() throws Exception
    {
        final ConnectDescriptor toDescriptor = new ConnectDescriptor.Builder()
                .setName("any-name")
                .setDescription("any-description")
                .setKey("updated-key")
                .setVendor(new Vendor(new URI("http://www.any-vendor-uri.com"), "any-vendor-name"))
                .setSelfLink(new URI("http://www.static-self-link.com"))
                .setHomePageLink(new URI("http://www.any-home-page-link.com"))
                .setCapabilities(new ConnectDescriptorCapabilities.Builder()
                        .addWebhook(new Webhook(new URI("http://www.any-webhook-uri.com"),"any-pattern", Webhook.EventType.room_exit,"any-name")) // added
                        .setOauth2Consumer(new OAuth2Consumer(new URI[]{new URI("http://www.redirection-uri-a.com")})) // added
                        .setHipChatApiConsumer(new HipChatApiConsumer("any-consumer-name", new HipChatScope[]{HipChatScope.AdminRoom, HipChatScope.AdminGroup})) // scope increased for HipChatAPI
                        .setInstallable(new Installable(new URI("http://www.any-installed-uri.com"), new URI("http://www.any-uninstalled-uri.com"))) // added
                        .build()
                )
                .build();

        // The null stored descriptor forces the fallback-scope clone of the current descriptor as
        // the baseline.
        resolveToNullConnectDescriptor(lastSynchronisedConnectDescriptorResolver);
        resolveToConnectDescriptorExactly(currentCapabilitiesConnectDescriptorResolver, toDescriptor);
        // The fallback baseline has limited scopes, so the to-descriptor's AdminRoom and
        // AdminGroup scopes compare as SCOPE_INCREASE.
        checkCompatibility(ConnectDescriptorCompatibility.SCOPE_INCREASE);

        hipChatSynchronisationManager.checkAndSynchronise();
        verifyStagedTransitionFromAutoToManual();
        // A single bare null passed to the varargs parameter becomes the array itself, so
        // queuedOperationPromises is null and the completion loop is skipped.
        verifySynchronisationCompletionFollowingWaitForLinkInstallation(null);
    }

    /**
     * Same as the case above, but an operation is queued before checkAndSynchronise and must be
     * done once synchronisation completes.
     */
    @Test
    public void testWhenScopeAddedWithQueuedOperations() throws Exception
    {
        final ConnectDescriptor toDescriptor = new ConnectDescriptor.Builder()
                .setName("any-name")
                .setDescription("any-description")
                .setKey("updated-key")
                .setVendor(new Vendor(new URI("http://www.any-vendor-uri.com"), "any-vendor-name"))
                .setSelfLink(new URI("http://www.static-self-link.com"))
                .setHomePageLink(new URI("http://www.any-home-page-link.com"))
                .setCapabilities(new ConnectDescriptorCapabilities.Builder()
                        .addWebhook(new Webhook(new URI("http://www.any-webhook-uri.com"),"any-pattern", Webhook.EventType.room_exit,"any-name")) // added
                        .setOauth2Consumer(new OAuth2Consumer(new URI[]{new URI("http://www.redirection-uri-a.com")})) // added
                        .setHipChatApiConsumer(new HipChatApiConsumer("any-consumer-name", new HipChatScope[]{HipChatScope.AdminRoom, HipChatScope.AdminGroup})) // scope increased for HipChatAPI
                        .setInstallable(new Installable(new URI("http://www.any-installed-uri.com"), new URI("http://www.any-uninstalled-uri.com"))) // added
                        .build()
                )
                .build();

        resolveToNullConnectDescriptor(lastSynchronisedConnectDescriptorResolver);
        resolveToConnectDescriptorExactly(currentCapabilitiesConnectDescriptorResolver, toDescriptor);
        checkCompatibility(ConnectDescriptorCompatibility.SCOPE_INCREASE);

        final TestOperation operationA = new TestOperation();
        // Queued before synchronisation starts, so the manager already holds a pending operation
        // when staging begins.
        final Promise<Void> operationAPromise = hipChatSynchronisationManager.doOperation(operationA);
        hipChatSynchronisationManager.checkAndSynchronise();
        verifyStagedTransitionFromAutoToManual();
        // A single promise arrives as a one-element array, so the completion loop checks it.
        verifySynchronisationCompletionFollowingWaitForLinkInstallation(operationAPromise);
    }

    /**
     * The first stage is modify; one millisecond later the manager has switched to reinstall.
     */
    private void verifyStagedTransitionFromAutoToManual()
    {
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertCurrentSynchronisationActivityIsModify(); // something should be modifying the capabilities

        // One millisecond is enough to move past the modify stage.
        executor.advanceTime(1L, TimeUnit.MILLISECONDS);
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertCurrentSynchronisationActivityIsReinstall(); // something should be reinstalling the capabilities
    }

    /**
     * After the reinstall stage is reached, nothing finishes until the link is reported installed;
     * after that, a one-minute advance must leave the manager idle with every queued promise done.
     */
    private void verifySynchronisationCompletionFollowingWaitForLinkInstallation(Promise<Void>... queuedOperationPromises) throws Exception
    {
        // Synchronisation should not be done yet
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertCurrentSynchronisationActivityIsReinstall(); // something should be reinstalling the capabilities

        // Verify the descriptor was not installed
        ConnectDescriptor currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));

        // Time alone does not end the reinstall stage; it waits for the link installation event.
        executor.advanceTime(1L, TimeUnit.MILLISECONDS);
        assertTrue(hipChatSynchronisationManager.isSynchronising());
        assertCurrentSynchronisationActivityIsReinstall(); // still reinstalling

        // The installation event plus a one-minute advance is what completes the synchronisation.
        hipChatSynchronisationManager.handleHipChatLinkInstalled();
        executor.advanceTime(1L, TimeUnit.MINUTES);
        assertFalse(hipChatSynchronisationManager.isSynchronising());
        assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());

        // Verify the descriptor was neither updated nor persisted
        currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
        // Completion through a reinstall must not call the update service or the persister for the
        // current descriptor.
        verify(hipChatDescriptorUpdateService, times(0)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));
        verify(connectDescriptorPersister, times(0)).persist(currentConnectDescriptor, hipChatLink);

        // Null when the caller passed a bare null; see testWhenScopeAddedWithoutQueuedOperations.
        if(queuedOperationPromises != null)
        {
            for (Promise<Void> queuedOperationPromise : queuedOperationPromises)
            {
                boolean queuedOperationDone = queuedOperationPromise.isDone();
                assertTrue(queuedOperationDone);
            }
        }
    }

    /**
     * A Callable that records its own invocation, so tests can check whether and when the manager
     * ran a queued operation.
     */
    private class TestOperation implements Callable<Void>
    {
        /**
         * Read directly by tests after clock steps to see whether the manager has run the
         * operation yet.
         */
        private boolean called = false;

        @Override
        public Void call() throws Exception
        {
            // A second call fails the test, which enforces that each queued operation runs at most
            // once.
            if(called)
            {
                fail("Operations should not be called multiple times.");
            }
            called = true;
            return null;
        }
    }

    /**
     * Activities are identified by the name string the manager reports, so renaming an activity
     * class breaks these assertions.
     */
    private void assertCurrentSynchronisationActivityIsNoOp() {
        final String actualName = hipChatSynchronisationManager.getCurrentSynchronisationActionName();
        assertEquals("NoOpSynchronisationActivity", actualName);
    }

    private void assertCurrentSynchronisationActivityIsModify()
    {
        final String actualName = hipChatSynchronisationManager.getCurrentSynchronisationActionName();
        assertEquals("ModifyDescriptorSynchronisationActivity", actualName);
    }

    private void assertCurrentSynchronisationActivityIsReinstall()
    {
        final String actualName = hipChatSynchronisationManager.getCurrentSynchronisationActionName();
        assertEquals("ReinstallDescriptorSynchronisationActivity", actualName);
    }

    /**
     * Recomputes compatibility from the same stubbed resolvers, independently of the manager, to
     * assert the premise each test is built on.
     */
    private void checkCompatibility(ConnectDescriptorCompatibility expectedConnectDescriptorCompatibility)
    {
        // The stubbed promises are already resolved, so claim returns at once.
        ConnectDescriptor lastSynchronisedConnectDescriptor = lastSynchronisedConnectDescriptorResolver.resolveConnectDescriptor(hipChatLink).claim();
        ConnectDescriptor currentCapabilitiesConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();

        // Applies the same fallback the staged tests rely on: a missing stored descriptor becomes
        // the current one limited to the fallback scopes.
        if (lastSynchronisedConnectDescriptor == null)
        {
            lastSynchronisedConnectDescriptor = ConnectDescriptor.cloneWithLimitedScopes(currentCapabilitiesConnectDescriptor, HipChatConnectDescriptorConstants.FALLBACK_SCOPES_WHERE_LINK_EXISTS_WITHOUT_DESCRIPTOR);
        }

        ConnectDescriptorCompatibility actualConnectDescriptorCompatibility =
                ConnectDescriptor.computeCompatibility(lastSynchronisedConnectDescriptor, currentCapabilitiesConnectDescriptor);

        assertEquals(expectedConnectDescriptorCompatibility, actualConnectDescriptorCompatibility);
    }

    /**
     * Like checkCompatibility, but it categorises the changes and asserts only how many
     * classifications there are, not which ones.
     */
    private void checkStagedCompatibilities(ConnectDescriptorCompatibility... expectedConnectDescriptorCompatibilities)
    {
        ConnectDescriptor lastSynchronisedConnectDescriptor = lastSynchronisedConnectDescriptorResolver.resolveConnectDescriptor(hipChatLink).claim();
        ConnectDescriptor currentCapabilitiesConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();

        if (lastSynchronisedConnectDescriptor == null)
        {
            // The same null fallback as in checkCompatibility, so null-from and non-null-from
            // cases are classified the same way.
            lastSynchronisedConnectDescriptor = ConnectDescriptor.cloneWithLimitedScopes(currentCapabilitiesConnectDescriptor, HipChatConnectDescriptorConstants.FALLBACK_SCOPES_WHERE_LINK_EXISTS_WITHOUT_DESCRIPTOR);
        }

        Map<SynchronisationClassification, ConnectDescriptor> compatibilitiesToDescriptors =
                ConnectDescriptor.computeCategorisedCompatibilities(lastSynchronisedConnectDescriptor, currentCapabilitiesConnectDescriptor);

        assertEquals(expectedConnectDescriptorCompatibilities.length, compatibilitiesToDescriptors.size());
    }

    private void resolveToNullConnectDescriptor(StoredConnectDescriptorResolver connectDescriptorResolver) throws Exception
    {
        // The cast fixes the promise's type to ConnectDescriptor, so thenReturn accepts a promise
        // of null.
        Mockito.when(connectDescriptorResolver.resolveConnectDescriptor(hipChatLink)).thenReturn(Promises.promise((ConnectDescriptor)null));
    }


    /**
     * Overloaded per resolver type because the stored resolver is stubbed for hipChatLink while
     * the current resolver takes no argument.
     */
    private void resolveToConnectDescriptorWithCapabilities(StoredConnectDescriptorResolver connectDescriptorResolver) throws Exception
    {
        // Each call builds a new descriptor, so stubbing both resolvers this way gives them
        // separate instances.
        final ConnectDescriptor connectDescriptor = ConnectDescriptorTestSupport.newConnectDescriptorWithCapabilities();
        Mockito.when(connectDescriptorResolver.resolveConnectDescriptor(hipChatLink)).thenReturn(Promises.promise(connectDescriptor));
    }

    private void resolveToConnectDescriptorWithCapabilities(CurrentConnectDescriptorResolver connectDescriptorResolver) throws Exception
    {
        final ConnectDescriptor connectDescriptor = ConnectDescriptorTestSupport.newConnectDescriptorWithCapabilities();
        // Replaces any earlier stub of the no-argument call.
        Mockito.when(connectDescriptorResolver.resolveConnectDescriptor()).thenReturn(Promises.promise(connectDescriptor));
    }

    private void resolveToConnectDescriptorExactly(StoredConnectDescriptorResolver connectDescriptorResolver, ConnectDescriptor connectDescriptor) throws Exception
    {
        // Stubbing is keyed on hipChatLink, so a lookup with any other link falls back to
        // Mockito's default of null.
        Mockito.when(connectDescriptorResolver.resolveConnectDescriptor(hipChatLink)).thenReturn(Promises.promise(connectDescriptor));
    }

    private void resolveToConnectDescriptorExactly(CurrentConnectDescriptorResolver connectDescriptorResolver, ConnectDescriptor connectDescriptor) throws Exception
    {
        // The exact instance is returned, letting later eq(...) verifications match it.
        Mockito.when(connectDescriptorResolver.resolveConnectDescriptor()).thenReturn(Promises.promise(connectDescriptor));
    }

    /**
     * Makes every update, for any API and any descriptor, resolve at once to an error result
     * carrying status 503.
     */
    private void makeNextUpdateResponseAHipChatError()
    {
        final ResourceError resourceError = new ResourceError(new Exception(), 503);
        final Result<Void> successResult = Result.error(resourceError);
        // Already resolved, so the manager sees the failure without the clock being advanced.
        final Promise<Result<Void>> updateResultPromise = Promises.toResolvedPromise(successResult);
        Mockito.when(hipChatDescriptorUpdateService.updateConnectDescriptor(any(HipChatAPI.class), any(ConnectDescriptor.class))).thenReturn(updateResultPromise);
    }

    /**
     * Makes every update resolve at once to a success with a null payload; later calls to either
     * helper replace this stub.
     */
    private void makeNextUpdateResponseASuccess()
    {
        final Result<Void> successResult = Result.success(null);
        final Promise<Result<Void>> updateResultPromise = Promises.toResolvedPromise(successResult);
        Mockito.when(hipChatDescriptorUpdateService.updateConnectDescriptor(any(HipChatAPI.class), any(ConnectDescriptor.class))).thenReturn(updateResultPromise);
    }

    /**
     * Builds a baseline with all capability flags false and a new descriptor that sets only the
     * given flags, then checks the expected compatibility and, for added capabilities, a full
     * update and persist.
     */
    private void testListCapabilityOf(final boolean actions, final boolean webPanels, final boolean externalPages, final boolean dialogs, final ConnectDescriptorCompatibility compatibility) throws Exception
    {
        // The same leading arguments (999L, false) are passed to both builds, so only the four
        // trailing flags differ between the old and new capabilities.
        final ConnectDescriptorCapabilities old_capabilities = ConnectDescriptorTestSupport.withCapabilities(999L, false, false, false, false, false);
        final ConnectDescriptor old_descriptor = ConnectDescriptorTestSupport.newConnectDescriptorWithCapabilities(999L, old_capabilities);

        final ConnectDescriptorCapabilities new_capabilities = ConnectDescriptorTestSupport.withCapabilities(999L, false, actions, webPanels, externalPages, dialogs);
        final ConnectDescriptor new_descriptor = ConnectDescriptorTestSupport.newConnectDescriptorWithCapabilities(999L, new_capabilities);

        resolveToConnectDescriptorExactly(lastSynchronisedConnectDescriptorResolver, old_descriptor);
        resolveToConnectDescriptorExactly(currentCapabilitiesConnectDescriptorResolver, new_descriptor);

        checkCapabilitiesAddedAndDescriptorInstalled(compatibility);
    }


    /**
     * Checks compatibility, and only for CAPABILITIES_ADDED or CAPABILITIES_REMOVED runs a full
     * synchronisation; any other value stops after the compatibility assertion.
     */
    private void checkCapabilitiesAddedAndDescriptorInstalled(ConnectDescriptorCompatibility compatibility) throws Exception
    {
        checkCompatibility(compatibility);

        if (compatibility == ConnectDescriptorCompatibility.CAPABILITIES_ADDED  ||  compatibility == ConnectDescriptorCompatibility.CAPABILITIES_REMOVED )
        {
            // This path runs automatically, with no wait for link installation, unlike the
            // scope-increase cases.
            hipChatSynchronisationManager.checkAndSynchronise();
            assertTrue(hipChatSynchronisationManager.isSynchronising());
            assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());

            //Verify the descriptor was not installed
            ConnectDescriptor currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
            // Nothing is sent before the clock moves, so the update is scheduled rather than made
            // inline.
            verify(hipChatDescriptorUpdateService, Mockito.times(0)).updateConnectDescriptor(Mockito.any(HipChatAPI.class), Mockito.eq(currentConnectDescriptor));

            // One day covers the scheduled update; with the default success stub it runs once and
            // ends the synchronisation.
            executor.advanceTime(1L, TimeUnit.DAYS);
            assertFalse(hipChatSynchronisationManager.isSynchronising());
            assertFalse(hipChatSynchronisationManager.isWaitingForLinkInstallation());

            currentConnectDescriptor = currentCapabilitiesConnectDescriptorResolver.resolveConnectDescriptor().claim();
            // Exactly one update and one persist of the current descriptor; a retry or a second
            // persist would change these counts.
            verify(hipChatDescriptorUpdateService, times(1)).updateConnectDescriptor(any(HipChatAPI.class), eq(currentConnectDescriptor));
            verify(connectDescriptorPersister, times(1)).persist(currentConnectDescriptor, hipChatLink);
        }
    }

}
