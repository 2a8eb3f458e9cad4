// Stand-in for Z_TYPE of the ZLoading library (com.zyao89:zloading, not served by any registry):
// only the animation type the app asks for. The stand-in dialog shows a plain spinner for it.
package com.zyao89.view.zloading;

public enum Z_TYPE {
    STAR_LOADING
}
