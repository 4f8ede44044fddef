package com.google.atap.tango.reconstruction.exceptions;

/**
 * Thrown for an invalid argument or handle.
 */
public class TangoMeshProcessingInvalidException extends TangoMeshProcessingException {
    public TangoMeshProcessingInvalidException() {
        // The message is fixed; throwTangoExceptionIfNeeded throws this only for status -2.
        super("Invalid argument");
    }
}
