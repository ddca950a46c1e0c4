/*
 * Callback for a tap on a list item, given the item's view and its position.
 */
package com.zalderix.multylamp.ui.listener;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View itemView, int position);
}
