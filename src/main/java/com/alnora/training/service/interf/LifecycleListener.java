/*
 * A pair of hooks, one to prepare and one to release.
 */
package com.alnora.training.service.interf;

public interface LifecycleListener {
    public void onPrepare();

    public void onRelease();
}
