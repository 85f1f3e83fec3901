/*
 * Enumerates the possible outcomes of a dialog, including None.
 */
package com.SollaNia.IQRecorder;

public enum DialogResult {
    OK, Cancel, Yes, No, None
}
