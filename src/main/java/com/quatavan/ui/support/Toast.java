/*
 * Lets any thread show a toast. makeText and makeTextWithPassIcon only store the context, text,
 * duration and icon flag. show() builds the platform toast on the main thread, running it at once
 * when already there and posting it otherwise. The icon variant swaps in a centered view made by
 * passIconView.
 */
package com.quatavan.ui.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps android.widget.Toast so that toasts can be made from any thread (services, timers): the
 * platform toast is built and shown on the main thread, at once when show() is called there.
 */
public class Toast {

    public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    private final Context context;
    private final CharSequence text;
    private final int duration;
    private final boolean passIcon;

    private Toast(Context context, CharSequence text, int duration, boolean passIcon) {
        // The application context outlives any Activity passed in, so a posted toast never keeps a
        // finished screen alive. The passed context is kept only when it has no application
        // context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.text = text;
        this.duration = duration;
        this.passIcon = passIcon;
    }

    public static Toast makeText(Context context, String text, int duration) {
        return new Toast(context, text, duration, false);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        // The resource text is resolved now, on the calling thread, not when the toast is shown.
        return new Toast(context, context.getResources().getText(resId), duration, false);
    }

    /**
     * A toast showing a check mark ("passed") next to the text, for successful openings and
     * check-ins.
     */
    public static Toast makeTextWithPassIcon(Context context, String text, int duration) {
        return new Toast(context, text, duration, true);
    }

    public void show() {
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                android.widget.Toast toast = android.widget.Toast.makeText(context, text, duration);
                if (passIcon) {
                    toast.setView(passIconView());
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            // A new Handler on the main looper queues the toast behind pending main-thread work.
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }

    private LinearLayout passIconView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels for this screen, for example 32 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);
        // ARGB color: black with alpha 0xCC, so the box is mostly opaque.
        layout.setBackgroundColor(0xCC000000);
        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.checkbox_on_background);
        layout.addView(icon);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        // SP units follow the user's font scale as well as screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(textView);
        return layout;
    }
}
