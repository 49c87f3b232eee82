/*
 * Records the cell under every touch-down even outside edit mode, so startEditMode drags the item
 * last pressed; while editing, each move shifts that item through the adapter's reorderItems into
 * the cell under the finger, points go to the listener, and GridView gets no touches.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Small replacement for the drag-and-drop grid library, which is not served. In edit mode a drag
 * moves the touched item to the cell under the finger, and the listener gets the touch point in
 * this view's coordinates.
 */
public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop(int x, int y);

        void onActionDrag(int x, int y);

        void onActionMove(int x, int y);
    }

    private OnDropListener mDropListener;
    private boolean mEditMode;
    private int mDragPosition = INVALID_POSITION;
    private int mDownPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnDropListener listener) {
        mDropListener = listener;
    }

    public void startEditMode() {
        mEditMode = true;
        mDragPosition = mDownPosition;
    }

    public void stopEditMode() {
        mEditMode = false;
        mDragPosition = INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            mDownPosition = pointToPosition(x, y);
        if (!mEditMode)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragPosition = mDownPosition;
                if (mDropListener != null) mDropListener.onActionDrag(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition(x, y);
                if (mDragPosition != INVALID_POSITION && target != INVALID_POSITION && target != mDragPosition) {
                    ((BaseDynamicGridAdapter) getAdapter()).reorderItems(mDragPosition, target);
                    mDragPosition = target;
                }
                if (mDropListener != null) mDropListener.onActionMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDropListener != null) mDropListener.onActionDrop(x, y);
                break;
        }
        return true;
    }
}
