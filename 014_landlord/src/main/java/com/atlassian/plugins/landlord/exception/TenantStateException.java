package com.atlassian.plugins.landlord.exception;

/**
 * The host is not in a state that allows the requested tenant change, e.g. it already has a tenant.
 */
public class TenantStateException extends IllegalStateException
{
    public TenantStateException(String message)
    {
        super(message);
    }
}
