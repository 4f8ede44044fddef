package com.google.atap.tango.dataset.exceptions;

/**
 * Thrown when a dataset is missing or does not name its UUID and base directory.
 */
public class TangoDatasetNotFoundException extends RuntimeException {
}
