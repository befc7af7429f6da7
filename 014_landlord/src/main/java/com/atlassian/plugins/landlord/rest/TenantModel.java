package com.atlassian.plugins.landlord.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The tenant that the host serves, as the tenant resource answers it.
 */
@XmlRootElement(name = "tenant")
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantModel
{
    @XmlElement
    private String tenantId;

    // For JAXB.
    TenantModel()
    {
    }

    public TenantModel(String tenantId)
    {
        this.tenantId = tenantId;
    }

    public String getTenantId()
    {
        return tenantId;
    }
}
