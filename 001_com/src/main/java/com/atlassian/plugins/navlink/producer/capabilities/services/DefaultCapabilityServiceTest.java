/*
 * Unit tests for the default capability service, which builds capabilities from a classpath XML
 * document and from enabled plugin modules, using the host application's id and name, an app type,
 * i18n text and absolute URLs. setUp stubs every collaborator before constructing the service, so
 * the stubs are in place whenever the service consults them. One test feeds a real XML file from
 * the test classpath and checks the parsed capabilities and their order. The other supplies a
 * single mocked plugin module and checks that the result is keyed by capability type and carries
 * the host's id and name.
 */
package com.atlassian.plugins.navlink.producer.capabilities.services;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.navlink.producer.capabilities.Capability;
import com.atlassian.plugins.navlink.producer.capabilities.plugin.CapabilityModuleDescriptor;
import com.atlassian.plugins.navlink.producer.capabilities.rest.ApplicationWithCapabilitiesEntity;
import com.atlassian.plugins.navlink.testing.mocks.answers.PrefixInputStringWith;
import com.atlassian.plugins.navlink.util.url.UrlFactory;
import com.atlassian.plugins.navlink.util.xml.ClassPathXmlDocument;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static junit.framework.Assert.assertEquals;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class DefaultCapabilityServiceTest {
    /**
     * Returned by the stubbed host application id and expected back as the entity id.
     */
    private static final String APPLICATION_ID = "application-id";
    private static final String APPLICATION_NAME = "application-name";

    @Mock
    private AppTypeService mockAppTypeService;
    @Mock
    private InternalHostApplication internalHostApplication;
    private final ApplicationId applicationId = mock(ApplicationId.class);

    @Mock
    private I18nResolver i18nResolver;

    @Mock
    private ClassPathXmlDocument.Factory classPathXmlDocumentFactory;

    @Mock
    private UrlFactory urlFactory;

    DefaultCapabilityService capabilityService;

    @Mock
    private PluginAccessor pluginAccessor;

    @Before
    public void setUp() throws Exception {
        // Must run before any when(...) call on the @Mock fields, because those fields stay null
        // until it does.
        MockitoAnnotations.initMocks(this);
        when(mockAppTypeService.getAppType()).thenReturn("myAppType");
        when(internalHostApplication.getId()).thenReturn(applicationId);
        when(internalHostApplication.getName()).thenReturn(APPLICATION_NAME);
        when(applicationId.get()).thenReturn(APPLICATION_ID);
        // Every URL the service asks to make absolute goes through this answer. The expected URLs
        // in testGetCapabilities begin with the same base string passed here.
        when(urlFactory.toAbsoluteUrl(anyString())).thenAnswer(new PrefixInputStringWith("http://farmlands.com"));
        // Maps the key used as capability type in getCapabilitiesFromPluginModule to itself, so
        // any lookup of that key yields the string the assertions compare against.
        when(i18nResolver.getText("capability-type")).thenReturn("capability-type");

        // Built only after all stubbing, with the mocks passed in the constructor's parameter
        // order.
        capabilityService = new DefaultCapabilityService(mockAppTypeService, internalHostApplication,
                i18nResolver, classPathXmlDocumentFactory, urlFactory, pluginAccessor);
    }

    @Test
    public void testGetCapabilities() {
        // A real factory loads the test file. The mocked factory returns that document for any
        // path, so the file name the service requests does not matter.
        ClassPathXmlDocument.Factory factory = new ClassPathXmlDocument.Factory();
        when(classPathXmlDocumentFactory.load(anyString())).thenReturn(factory.load("test-capabilities.xml"));
        List<Capability> capabilities = capabilityService.getCapabilitiesFromXmlFile();

        // The navigation capability is expected to take the type stubbed for getAppType in setUp,
        // while the second keeps its own "farming" type.
        Capability navCapability = new Capability("myAppType", "navigation", "http://farmlands.com/rest/navigation/1.0");
        Capability pigCapability = new Capability("farming", "pigs", "http://farmlands.com/rest/pig/sty");

        // Exactly two entries are expected, compared by index, so the order in which the service
        // returns them is part of the contract.
        Assert.assertEquals("Wrong number of capabilities not found in " + capabilities + ". Illegal capabilites may have been added.", 2, capabilities.size());
        assertEquals(navCapability, capabilities.get(0));
        assertEquals(pigCapability, capabilities.get(1));
    }

    @Test
    public void getCapabilitiesFromPluginModule() {
        Capability capability = createCapability("capability-type", "capability-name", "capability-url");
        List<CapabilityModuleDescriptor> moduleDescriptor = createModuleDescriptor(capability);
        // Only enabled module descriptors are looked up. The single mocked descriptor hands back
        // the capability as its module.
        when(pluginAccessor.getEnabledModuleDescriptorsByClass(CapabilityModuleDescriptor.class)).thenReturn(moduleDescriptor);

        Map<String, ApplicationWithCapabilitiesEntity> result = capabilityService.getApplicationsWithCapabilities();

        assertNotNull(result);
        // The result is keyed by capability type, here "capability-type".
        assertThat(result, hasKey(capability.getType()));

        ApplicationWithCapabilitiesEntity application = result.get(capability.getType());
        assertThat(application.getId(), is(APPLICATION_ID));
        assertThat(application.getName(), is(APPLICATION_NAME));
        assertThat(application.getType(), is(capability.getType()));
        // The URL is expected exactly as the module supplied it, "capability-url", without the
        // prefix the URL stub would add.
        assertThat(application.getCapabilities(), hasEntry(capability.getName(), capability.getUrl()));
    }

    @Nonnull
    private Capability createCapability(@Nonnull String capabilityType, @Nonnull String capabilityName,
                                        @Nonnull String capabilityUrl) {

        return new Capability(capabilityType, capabilityName, capabilityUrl);
    }

    @Nonnull
    private List<CapabilityModuleDescriptor> createModuleDescriptor(@Nonnull Capability capability) {
        // Wraps the capability in one mocked descriptor whose getModule returns it, and returns it
        // in a one-element list for stubbing the plugin accessor.
        CapabilityModuleDescriptor capabilityModuleDescriptor = mock(CapabilityModuleDescriptor.class);
        when(capabilityModuleDescriptor.getModule()).thenReturn(capability);
        return Lists.newArrayList(capabilityModuleDescriptor);
    }

}
