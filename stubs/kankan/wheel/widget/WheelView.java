// Stand-in for kankan.wheel.widget.WheelView of the open-source "android-wheel" widget (not served by Maven):
// a small vertical picker that draws the current item in the middle with its neighbours above and below,
// and moves by vertical drag or fling. Listeners hear each index change and the start/end of a user scroll.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The library's WheelView accepts any WheelViewAdapter, while this stub accepts only
 * ArrayWheelAdapter. On release, a fling here jumps straight to its end item and reports the
 * scroll finished at once, where the library animates the wheel and reports the end only when it
 * stops.
 */
public class WheelView extends View
{
    private ArrayWheelAdapter<?> viewAdapter;
    private int visibleItems = 5;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private VelocityTracker velocityTracker;
    private float lastY;
    private float dragOffset; // pixels dragged since the last whole-item step
    private boolean scrolling;

    public WheelView(Context context)
    {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        textPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter)
    {
        this.viewAdapter = viewAdapter;
        if (currentItem >= itemsCount())
        {
            currentItem = 0;
        }
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count)
    {
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /** An index outside the adapter's items is ignored, as the wheel is not cyclic. */
    public void setCurrentItem(int index)
    {
        if (index < 0 || index >= itemsCount() || index == currentItem)
        {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : changingListeners)
        {
            listener.onChanged(this, old, currentItem);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener)
    {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener)
    {
        scrollingListeners.add(listener);
    }

    private int itemsCount()
    {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private float itemHeight()
    {
        return getHeight() > 0 ? (float) getHeight() / visibleItems : textPaint.getTextSize() * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int wantedHeight = (int) (textPaint.getTextSize() * 1.6f * visibleItems) + getPaddingTop() + getPaddingBottom();
        int wantedWidth = (int) (textPaint.getTextSize() * 3) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        float textShift = -(textPaint.ascent() + textPaint.descent()) / 2f;
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++)
        {
            int index = currentItem + i;
            if (index < 0 || index >= itemsCount())
            {
                continue;
            }
            float y = centerY + i * h + dragOffset;
            textPaint.setAlpha(i == 0 ? 255 : 110);
            canvas.drawText(viewAdapter.getItemText(index).toString(), x, y + textShift, textPaint);
        }
        canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, linePaint);
        canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || itemsCount() == 0)
        {
            return false;
        }
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                startScrolling();
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                int steps = (int) (dragOffset / itemHeight());
                if (steps != 0)
                {
                    // Dragging down brings the items above into the middle.
                    moveBy(-steps);
                    dragOffset -= steps * itemHeight();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A fling goes on for about a quarter of a second at the release speed; a half item rounds.
                int flingSteps = Math.round((dragOffset + velocity * 0.25f) / itemHeight());
                dragOffset = 0;
                if (flingSteps != 0)
                {
                    startScrolling();
                    moveBy(-flingSteps);
                }
                if (scrolling)
                {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners)
                    {
                        listener.onScrollingFinished(this);
                    }
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startScrolling()
    {
        if (!scrolling)
        {
            scrolling = true;
            for (OnWheelScrollListener listener : scrollingListeners)
            {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void moveBy(int items)
    {
        int target = Math.max(0, Math.min(itemsCount() - 1, currentItem + items));
        setCurrentItem(target);
    }
}
