/*
 * Callback that reports which index a progress control has selected.
 */
package com.zalderix.multylamp.ui.listener;

public interface ProgressListener {
    void onIndexSelected(int index);
}
