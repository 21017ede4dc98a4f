/*
 * Callback that moves a list item from one adapter position to another.
 */
package com.cyteria.home.companion.presentation.device;

interface ItemMoveListener {
    boolean onItemMove(int fromPosition, int toPosition);
}
