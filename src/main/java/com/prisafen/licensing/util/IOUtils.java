package com.prisafen.licensing.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holder for stream helpers shared by the licensing classes; it has static members only.
 */
public final class IOUtils {

    private IOUtils() {
        // Throwing here also blocks instantiation through reflection, not only through direct
        // calls.
        throw new RuntimeException("This class cannot be instantiated.");
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     *
     * @param input the stream to read
     * @return all the bytes read
     * @throws IOException if the stream cannot be read
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The buffer size only sets the chunk size. Streams of any length are read whole.
        byte[] buffer = new byte[4096];
        int read;
        // Only -1 ends the loop, so a zero-byte read just reads again. A stream that never ends
        // never returns.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
