package com.fensalor.web.container;

import java.io.IOException;

/**
 * Called when an asynchronous response completes.
 */
public interface AsyncResponseCompletionCallback {
    void closeResponse() throws IOException;
}
