package kankan.wheel.widget;

/**
 * Small replacement for the outside kankan wheel library, written for this app: told each time
 * the current item of a {@link WheelView} changes.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
