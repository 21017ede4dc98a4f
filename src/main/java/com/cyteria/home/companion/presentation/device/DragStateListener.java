/*
 * Callbacks fired when a dragged list row is picked up and when it is released.
 */
package com.cyteria.home.companion.presentation.device;

public interface DragStateListener {
    void onItemSelected();
    void onItemCleared();
}
