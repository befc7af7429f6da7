// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdminOnly
{
}
