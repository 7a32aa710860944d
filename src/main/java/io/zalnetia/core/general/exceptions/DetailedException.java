/*
 * Checked exception carrying optional ErrorDetails; getDetails returns null until setDetails has
 * been called.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.ErrorDetails;

public class DetailedException extends Exception {
    private ErrorDetails details;

    public void setDetails(ErrorDetails details) {
        this.details = details;
    }

    public ErrorDetails getDetails() {
        return details;
    }
}
