// Stand-in for chauthai's SwipeRevealLayout library ViewBinderHelper: the app only constructs one.
package com.chauthai.swipereveallayout;

public class ViewBinderHelper {
}
