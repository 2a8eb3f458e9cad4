// Stand-in for android.support.percent.PercentLinearLayout (old support library, which never
// shipped this class in its percent artifact): a plain LinearLayout with the standard constructors,
// so layouts can use it as a tag; the app only calls LinearLayout/View API on it.
package android.support.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PercentLinearLayout extends LinearLayout {

    public PercentLinearLayout(Context context) {
        super(context);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
