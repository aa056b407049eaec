// Stand-in for kankan.wheel.widget.adapters.ArrayWheelAdapter of the open-source "android-wheel" widget
// (not served by Maven): the labels a WheelView shows, one per index.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T>
{
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items)
    {
        this.items = items;
    }

    public int getItemsCount()
    {
        return items == null ? 0 : items.length;
    }

    public CharSequence getItemText(int index)
    {
        if (index < 0 || index >= getItemsCount() || items[index] == null)
        {
            return "";
        }
        return items[index].toString();
    }
}
