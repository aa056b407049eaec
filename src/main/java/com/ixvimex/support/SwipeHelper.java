/*
 * Left-swipe row actions for a RecyclerView, built on ItemTouchHelper.SimpleCallback with dragging
 * turned off. While a row is dragged left, onChildDraw asks the subclass for that row's buttons
 * once per adapter position and caches them in mButtonsBuffer. It then shrinks the row's movement
 * so a full drag uncovers exactly the buttons' width, and draws the buttons in the gap. When the
 * swipe completes, onSwiped moves that row's buttons into mButtons, records mSwipedPos and empties
 * the cache. The touch listener sends taps inside the open row to the GestureDetector, which
 * passes them to the buttons. A touch outside the row closes it through recoverSwipedItem.
 */
package com.ixvimex.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe a RecyclerView row to the left to uncover buttons drawn under it. Subclasses say which
 * buttons a row gets in instantiateUnderlayButton; a tap on an uncovered button calls its listener
 * with the row position, and the row slides back.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Converted to pixels with the screen density; at density 2.0 each button is 180 px wide.
     */
    private static final int BUTTON_WIDTH_DP = 90;

    private final RecyclerView mRecyclerView;
    private final int mButtonWidth;
    /**
     * Keyed by adapter position, so instantiateUnderlayButton runs once per drag rather than on
     * every frame.
     */
    private final Map<Integer, List<UnderlayButton>> mButtonsBuffer = new HashMap<>();
    /**
     * Buttons of the row currently held open; only these are checked for taps.
     */
    private List<UnderlayButton> mButtons = new ArrayList<>();
    /**
     * -1 means no row is open.
     */
    private int mSwipedPos = -1;
    private float mSwipeThreshold = 0.5f;

    private final GestureDetector mGestureDetector;

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // 0 disables dragging; LEFT is the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        mRecyclerView = recyclerView;
        mButtonWidth = (int) (BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Each button tests the tap against the rectangle from its last draw; the first
                // hit runs its listener and closes the row.
                for (UnderlayButton button : mButtons) {
                    if (button.onClick(e.getX(), e.getY())) {
                        recoverSwipedItem();
                        break;
                    }
                }
                return true;
            }
        });
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                // With no open row the listener does nothing and the event passes through.
                if (mSwipedPos < 0)
                    return false;
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mSwipedPos);
                // The holder is null when the open row has been scrolled off screen.
                if (holder == null)
                    return false;
                Rect rect = new Rect();
                holder.itemView.getGlobalVisibleRect(rect);
                // getGlobalVisibleRect gives screen coordinates, so the raw screen Y is used to
                // match it; only the vertical position is compared.
                int y = (int) e.getRawY();
                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (rect.top < y && rect.bottom > y)
                        mGestureDetector.onTouchEvent(e);
                    else
                        recoverSwipedItem();
                }
                // Always false, so the RecyclerView and ItemTouchHelper still get every event for
                // scrolling and new swipes.
                return false;
            }
        });
        new ItemTouchHelper(this).attachToRecyclerView(mRecyclerView);
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // When another row completes a swipe, the one that was open is closed first.
        if (mSwipedPos != pos)
            recoverSwipedItem();
        mSwipedPos = pos;
        // Buttons come from the cache filled in onChildDraw; a position with no cache entry gets
        // an empty list.
        mButtons = mButtonsBuffer.containsKey(pos) ? mButtonsBuffer.get(pos) : new ArrayList<UnderlayButton>();
        // Cleared so that the next drag builds its buttons again from the current data.
        mButtonsBuffer.clear();
        // Half the button area as a fraction of row width, returned by getSwipeThreshold from now
        // on. With 2 buttons of 180 px on a 1080 px row: 0.5 × 2 × 180 / 1080 ≈ 0.167. With no
        // buttons it is 0.
        mSwipeThreshold = 0.5f * mButtons.size() * mButtonWidth / viewHolder.itemView.getWidth();
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return mSwipeThreshold;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // A tenth of the default fling speed is enough to complete a swipe.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // Five times the default cap on the fling speed that ItemTouchHelper takes into account.
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;
        // A negative position means the holder is not bound to an item. The position is recorded
        // and nothing is drawn, not even the row's own translation.
        if (pos < 0) {
            mSwipedPos = pos;
            return;
        }
        // Buttons appear only for swipe gestures moving left; other states pass dX unchanged to
        // super.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buffer = mButtonsBuffer.get(pos);
            if (buffer == null) {
                buffer = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buffer);
                mButtonsBuffer.put(pos, buffer);
            }
            // dX can reach minus the row width, so the row stops at the buttons' total width. On a
            // 1080 px row with 2 buttons of 180 px, dX = -1080 gives -360. With no buttons the row
            // does not move.
            translationX = dX * buffer.size() * mButtonWidth / itemView.getWidth();
            // The buttons are drawn before super translates the row, so the row covers them until
            // it slides aside.
            drawButtons(c, itemView, buffer, pos, translationX);
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void recoverSwipedItem() {
        // notifyItemChanged makes the adapter rebind the row, which redraws it in its rest
        // position.
        if (mSwipedPos >= 0 && mRecyclerView.getAdapter() != null)
            mRecyclerView.getAdapter().notifyItemChanged(mSwipedPos);
        mSwipedPos = -1;
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX) {
        if (buffer.isEmpty())
            return;
        float right = itemView.getRight();
        // The uncovered strip is split evenly. Buttons are laid out from the right edge toward the
        // left in list order, so the first button is the rightmost.
        float width = -dX / buffer.size();
        for (UnderlayButton button : buffer) {
            float left = right - width;
            button.draw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
            right = left;
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    /** A button under a row: its text on a background colour (the image resource is not drawn). */
    public static class UnderlayButton {
        private final String mText;
        private final int mColor;
        private final UnderlayButtonClickListener mClickListener;
        /**
         * mPos and mClickRegion are set only by draw; before the first draw mClickRegion is null
         * and onClick ignores every tap.
         */
        private int mPos;
        private RectF mClickRegion;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            mText = text;
            mColor = color;
            mClickListener = clickListener;
        }

        boolean onClick(float x, float y) {
            if (mClickRegion != null && mClickRegion.contains(x, y)) {
                // Reports the adapter position recorded at the last draw.
                mClickListener.onClick(mPos);
                return true;
            }
            return false;
        }

        void draw(Canvas c, RectF rect, int pos) {
            Paint p = new Paint();
            p.setColor(mColor);
            c.drawRect(rect, p);
            p.setColor(Color.WHITE);
            // Text height is a quarter of the row height.
            p.setTextSize(rect.height() / 4);
            p.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            p.getTextBounds(mText, 0, mText.length(), bounds);
            // Centre alignment handles x; adding half the text bounds' height to the centre line
            // puts the text roughly in the middle vertically.
            c.drawText(mText, rect.centerX(), rect.centerY() + bounds.height() / 2f, p);
            // The drawn rectangle becomes the tap region. It is in the RecyclerView's coordinates,
            // the same space as the tap's getX and getY.
            mClickRegion = rect;
            mPos = pos;
        }
    }
}
