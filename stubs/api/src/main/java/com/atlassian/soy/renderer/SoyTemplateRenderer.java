// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer
{
    /**
     * Renders the template, found in the soy resources of the web-resource module with the given complete key
     * ("plugin-key:module-key"), with the data.
     */
    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data);
}
