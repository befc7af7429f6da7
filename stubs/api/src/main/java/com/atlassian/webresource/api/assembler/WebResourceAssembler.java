// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.webresource.api.assembler;

/** Collects the web resources and data that a page requires, and hands them out to be written into the page. */
public interface WebResourceAssembler
{
    RequiredResources resources();

    RequiredData data();

    AssembledResources assembled();
}
