/*
 * Receives bytes written so far and the body size the stream reported, after each read of a
 * request body.
 */
package com.ai.t.network;

public interface RequestProgressListener {
    void onProgress(int dataDone, int dataTotal);
}
