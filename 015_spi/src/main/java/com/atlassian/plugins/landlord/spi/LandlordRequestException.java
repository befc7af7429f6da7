/*
 * Checked exception carrying the reason a landlord request was refused.
 */
package com.atlassian.plugins.landlord.spi;

public class LandlordRequestException extends Exception {
    /**
     * The reason becomes the message returned by getMessage.
     */
    public LandlordRequestException(String reason) {
        super(reason);
    }
}
