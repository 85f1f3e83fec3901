/*
 * Checked exception carrying only a message text.
 */
package com.SollaNia.IQRecorder;

public class DataBrokerSetupException extends Exception {

    public DataBrokerSetupException(String message) {
        super(message);
    }
}
