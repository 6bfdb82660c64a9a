package ralmetix.MyFair;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches an activity passes in into horizontal swipes and double taps for a
 * SimpleSwipeInterface: 3 is a swipe to the left (next), 4 a swipe to the right (previous).
 */
public class SimpleGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_LEFT = 3;
	private static final int SWIPE_RIGHT = 4;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private GestureDetector detector;
	private SimpleSwipeInterface listener;

	public SimpleGestureDetector(Activity context, SimpleSwipeInterface listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null)
			return false;
		float distanceX = e2.getX() - e1.getX();
		// Mostly horizontal moves that are long and fast enough count as swipes.
		if (Math.abs(distanceX) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY
				|| Math.abs(distanceX) < Math.abs(e2.getY() - e1.getY()))
			return false;
		listener.onSwipe(distanceX < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}
}
