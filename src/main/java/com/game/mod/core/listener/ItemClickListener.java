/*
 * Generic callback given the tapped view, a position and the row's item.
 */
package com.game.mod.core.listener;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View view, int position, T item);
}
