// Stand-in for kankan.wheel.widget.OnWheelScrollListener of the open-source "android-wheel" widget (not served by Maven).
package kankan.wheel.widget;

public interface OnWheelScrollListener
{
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
