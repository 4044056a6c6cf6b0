package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Small replacement for the outside kankan wheel library, written for this app: the area-picker
 * variant of {@link WheelView}. The app only names it (as a parameter type in its listeners).
 */
public class WheelView_Area extends WheelView {

	public WheelView_Area(Context context) {
		super(context);
	}

	public WheelView_Area(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView_Area(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
