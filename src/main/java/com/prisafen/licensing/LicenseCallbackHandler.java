package com.prisafen.licensing;

import com.prisafen.licensing.exception.CallbackFailure;
import com.prisafen.licensing.exception.ServerCallbackFailure;

/**
 * Reports the local license status to the licensing server and applies its answer.
 */
public interface LicenseCallbackHandler {

    /**
     * Calls back to the licensing server.
     *
     * @throws CallbackFailure If the callback could not be made or its answer not verified.
     * @throws ServerCallbackFailure If the server failed the callback.
     */
    public void callback() throws CallbackFailure, ServerCallbackFailure;

    /**
     * @return the time of the last callback, -1 when there was none
     */
    public long getLastCallback();

    /**
     * @return how many callbacks were attempted
     */
    public long getCallbackAttempts();

    /**
     * @return the callback failure time on record, -1 when there is none
     */
    public long getLastCallbackFailure();
}
