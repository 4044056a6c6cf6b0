package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Small replacement for the outside kankan wheel library, written for this app: a vertical picker
 * showing the current item between its neighbours (child 0 previous, 1 current, 2 next). A tap on
 * a neighbour or a vertical drag moves the current item; every change of the current item
 * (setCurrentItem too) tells the listeners the old and new index.
 */
public class WheelView extends LinearLayout {

	private static final float NEIGHBOUR_ALPHA = 0.4f;

	private WheelViewAdapter adapter;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final int touchSlop;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		adapter = viewAdapter;
		int count = itemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/** Makes index the current item; an index outside the items is ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= itemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/** The adapter's value of the current item (getItemByIndex), or null without items. */
	public Object getSelectedItem() {
		if (itemsCount() == 0) {
			return null;
		}
		return adapter.getItemByIndex(currentItem);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void rebuild() {
		removeAllViews();
		if (itemsCount() == 0) {
			return;
		}
		for (int index = currentItem - 1; index <= currentItem + 1; index++) {
			boolean exists = index >= 0 && index < itemsCount();
			// A missing neighbour keeps its row as an invisible copy of the current item.
			final int shown = exists ? index : currentItem;
			View item = adapter.getItem(shown, null, this);
			if (item == null) {
				continue;
			}
			if (!exists) {
				item.setVisibility(INVISIBLE);
			} else if (index != currentItem) {
				item.setAlpha(NEIGHBOUR_ALPHA);
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setCurrentItem(shown);
					}
				});
			}
			addView(item);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			return Math.abs(ev.getY() - lastY) > touchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float rowHeight = Math.max(1f, getHeight() / (float) Math.max(1, getChildCount()));
			// Dragging up by a row's height moves on to the next item.
			int steps = (int) ((lastY - event.getY()) / rowHeight);
			if (steps != 0) {
				int target = Math.max(0, Math.min(itemsCount() - 1, currentItem + steps));
				lastY -= steps * rowHeight;
				setCurrentItem(target);
			}
			return true;
		default:
			return true;
		}
	}
}
