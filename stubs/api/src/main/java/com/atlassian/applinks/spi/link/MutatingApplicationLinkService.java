// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;

public interface MutatingApplicationLinkService extends ApplicationLinkService
{
    void deleteApplicationLink(ApplicationLink link);
}
