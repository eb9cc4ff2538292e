/*
 * Callback for progress against a maximum, for count changes and for completion.
 */
package com.lorreto.vblocker;

public interface ProgressListener{
    void onProgress( final int progress, final int max );
    void onCountChanged(final int count);
    void onComplete();
}
