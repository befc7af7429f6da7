// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.webresource.api.assembler;

public interface RequiredData
{
    RequiredData requireData(String key, String content);
}
