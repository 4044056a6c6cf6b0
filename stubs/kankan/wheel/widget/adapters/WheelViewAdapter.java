package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Small replacement for the outside kankan wheel library, written for this app: what a
 * {@link kankan.wheel.widget.WheelView} asks of its items.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/** The view of item index (cachedView may be null). */
	View getItem(int index, View cachedView, ViewGroup parent);

	/** The value of item index, as the wheel's getSelectedItem() gives it. */
	Object getItemByIndex(int index);
}
