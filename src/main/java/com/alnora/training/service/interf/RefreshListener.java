/*
 * A single callback for a refresh request.
 */
package com.alnora.training.service.interf;

public interface RefreshListener {
    void onRefresh();
}
