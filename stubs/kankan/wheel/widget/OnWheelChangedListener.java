// Stand-in for kankan.wheel.widget.OnWheelChangedListener of the open-source "android-wheel" widget (not served by Maven).
package kankan.wheel.widget;

public interface OnWheelChangedListener
{
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
