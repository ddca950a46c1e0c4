// Stand-in for EcoGallery's EcoGalleryAdapterView: the AdapterView-like base of the gallery; it holds the item
// listeners and reports item clicks, long clicks and changes of the selected item.
package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    public interface OnItemClickListener {
        void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
    }

    public static final int INVALID_POSITION = -1;
    public static final long INVALID_ROW_ID = Long.MIN_VALUE;

    /** Position of the selected item; the child at index i shows adapter position i. */
    int selectedPosition = INVALID_POSITION;
    int reportedPosition = INVALID_POSITION;
    long reportedId = INVALID_ROW_ID;
    private boolean selectionCheckPosted;
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public EcoGalleryAdapterView(Context context) {
        super(context);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    boolean performItemLongClick(View view, int position, long id) {
        // Only the long-click listener is asked here; when no listener handles the press, the
        // library's gallery falls back to showing a context menu for the item.
        boolean handled = onItemLongClickListener != null
                && onItemLongClickListener.onItemLongClick(this, view, position, id);
        if (handled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        return handled;
    }

    /** Reports the selection later on the UI thread if its position or row id differs from the last one reported. */
    void checkSelectionChanged() {
        if (selectionCheckPosted) {
            return;
        }
        selectionCheckPosted = true;
        post(new Runnable() {
            @Override
            public void run() {
                selectionCheckPosted = false;
                T adapter = getAdapter();
                int position = selectedPosition;
                boolean valid = adapter != null && position >= 0 && position < adapter.getCount();
                long id = valid ? adapter.getItemId(position) : INVALID_ROW_ID;
                if (onItemSelectedListener == null || (position == reportedPosition && id == reportedId)) {
                    return;
                }
                reportedPosition = position;
                reportedId = id;
                if (valid) {
                    onItemSelectedListener.onItemSelected(EcoGalleryAdapterView.this, getChildAt(position), position, id);
                } else {
                    onItemSelectedListener.onNothingSelected(EcoGalleryAdapterView.this);
                }
            }
        });
    }
}
