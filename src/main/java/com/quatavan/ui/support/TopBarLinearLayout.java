/*
 * Title bar that inflates a shared layout with left, title and right sections and configures them
 * from XML attributes. The attribute constructor reads texts and image resources from the topbar
 * styleable and passes them to setTopBar, which hides each side element that was not supplied.
 * Callers attach one click listener for all three sections and can later hide or show the right
 * side.
 */
package com.quatavan.ui.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatavan.R;
import com.quatavan.common.QuatavanApplication;

public class TopBarLinearLayout extends LinearLayout {
    LinearLayout leftLinear, titleLinear, rightLinear;
    ImageView leftImage, rightImage;
    TextView leftText, titleText, rightText;

    public TopBarLinearLayout(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Indices as read here: 0 left image, 1 left text, 2 right image, 3 right text, 4 title; an
     * absent image gives -1 and an absent text gives null. Only this constructor applies them.
     */
    public TopBarLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews(context);
        TypedArray typedArray;
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.topbar);
        String lt = typedArray.getString(1);
        String rt = typedArray.getString(3);
        String tt = typedArray.getString(4);
        int left = typedArray.getResourceId(0, -1);
        int right = typedArray.getResourceId(2, -1);
        setTopBar(lt, left, rt, right, tt);
        typedArray.recycle();
    }

    private void initViews(Context context) {
        // Inflates with the application context, not the constructor's, and attaches the layout to
        // this view; the fields below exist only after this.
        LayoutInflater.from(QuatavanApplication.getInstance().getApplicationContext()).inflate(R.layout.layout_common_top_bar, this, true);
        leftLinear = findViewById(R.id.linear_common_top_bar_left);
        titleLinear = findViewById(R.id.linear_common_top_bar_title);
        rightLinear = findViewById(R.id.linear_common_top_bar_right);
        leftImage = findViewById(R.id.image_common_top_bar_left);
        rightImage = findViewById(R.id.image_common_top_bar_right);
        leftText = findViewById(R.id.text_common_top_bar_left);
        titleText = findViewById(R.id.text_common_top_bar_title);
        rightText = findViewById(R.id.text_common_top_bar_right);
    }

    private void setTopBar(String lt, int leftImgResId, String rt, int rightImgResId, String title) {
        if (lt != null) {
            leftText.setText(lt);
        } else {
            leftText.setVisibility(GONE);
        }
        // Valid resource ids are positive, so the -1 default hides the image.
        if (leftImgResId > 0) {
            leftImage.setImageResource(leftImgResId);
        } else {
            leftImage.setVisibility(GONE);
            // With no left image the text gets a full-height layout and a left margin from
            // common_top_bar_margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(this.getResources().getDimensionPixelSize(R.dimen.common_top_bar_margin), 0, 0, 0);
            leftText.setLayoutParams(lp);
        }
        if (rt != null) {
            rightText.setText(rt);
        } else {
            rightText.setVisibility(GONE);
        }
        if (rightImgResId > 0) {
            rightImage.setImageResource(rightImgResId);
        } else {
            rightImage.setVisibility(GONE);
        }
        // A missing title is set as empty text, replacing whatever the layout held.
        if (title == null) {
            title = "";
        }
        titleText.setText(title);
    }

    /**
     * One listener receives clicks from all three sections, so it has to tell them apart by the
     * clicked view.
     */
    public void setTopBarOnClickListener(View.OnClickListener listener) {
        leftLinear.setOnClickListener(listener);
        titleLinear.setOnClickListener(listener);
        rightLinear.setOnClickListener(listener);
    }

    /**
     * Hiding uses INVISIBLE so the right side keeps its space; showing makes both right views
     * visible, including one setTopBar hid with GONE for lack of a value.
     */
    public void setRightVisibility(boolean isShowRight) {
        if (isShowRight) {
            if (null != rightText) {
                rightText.setVisibility(VISIBLE);
            }

            if (null != rightImage) {
                rightImage.setVisibility(VISIBLE);
            }
        } else {
            if (null != rightText) {
                rightText.setVisibility(View.INVISIBLE);
            }
            if (null != rightImage) {
                rightImage.setVisibility(View.INVISIBLE);
            }
        }
    }
}
