/*
 * Implemented by child screens; the top one's reset sets up the toolbar.
 */
package com.cyteria.home.companion.presentation.multipledevices;

public interface Resettable {

    void reset();
}
