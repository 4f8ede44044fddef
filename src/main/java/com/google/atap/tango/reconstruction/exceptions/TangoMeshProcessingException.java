package com.google.atap.tango.reconstruction.exceptions;

/**
 * Thrown when a native reconstruction call answers a status other than success.
 */
public class TangoMeshProcessingException extends RuntimeException {
    private static final int TANGO_3DR_SUCCESS = 0;
    private static final int TANGO_3DR_INVALID = -2;

    public TangoMeshProcessingException(String message) {
        super(message);
    }

    /**
     * Does nothing for success, throws {@link TangoMeshProcessingInvalidException} for the
     * invalid status and a {@code TangoMeshProcessingException} for any other.
     */
    public static void throwTangoExceptionIfNeeded(int status) {
        if (status == TANGO_3DR_SUCCESS) {
            return;
        }
        // Success is checked first, then invalid gets its own subtype; catching this base class
        // catches both.
        if (status == TANGO_3DR_INVALID) {
            throw new TangoMeshProcessingInvalidException();
        }
        // The status goes into the message: status -3 gives "Mesh processing failed with status
        // -3".
        throw new TangoMeshProcessingException("Mesh processing failed with status " + status);
    }
}
