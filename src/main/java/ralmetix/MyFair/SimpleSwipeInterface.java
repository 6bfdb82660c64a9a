/*
 * Callback contract for a swipe with an int direction and for a double tap.
 */
package ralmetix.MyFair;

public interface SimpleSwipeInterface  
{
    public void onSwipe(int direction);
    public void onDoubleTap();
}
