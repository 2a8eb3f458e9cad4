/*
 * Title bar variant built from its own layout, with left, title and right sections set from XML
 * attributes. The attribute constructor reads texts and image resources from the topbar styleable
 * and passes them to setTopBar, which hides each side element that was not supplied. The title can
 * be changed later from a string or a string resource, and one click listener serves all three
 * sections.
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

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.quatavan.R;
import com.quatavan.common.QuatavanApplication;

public class TopTitleBarLinearLayout extends LinearLayout {
    LinearLayout leftLinear, titleLinear, rightLinear;
    BootstrapButton rightButton;
    ImageView leftImage, rightImage;
    TextView leftText, titleText, rightText;

    public TopTitleBarLinearLayout(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Indices as read here: 0 left image, 1 left text, 2 right image, 3 right text, 4 title; an
     * absent image gives -1 and an absent text gives null.
     */
    public TopTitleBarLinearLayout(Context context, AttributeSet attrs) {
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
        // Inflates with the application context and attaches the layout to this view; the fields
        // below exist only after this.
        LayoutInflater.from(QuatavanApplication.getInstance().getApplicationContext()).inflate(R.layout.layout_common_top_title_bar, this, true);
        leftLinear = findViewById(R.id.linear_common_top_title_bar_left);
        titleLinear = findViewById(R.id.linear_common_top_title_bar_title);
        rightLinear = findViewById(R.id.linear_common_top_title_bar_right);
        leftImage = findViewById(R.id.image_common_top_title_bar_left);
        rightImage = findViewById(R.id.image_common_top_title_bar_right);
        leftText = findViewById(R.id.text_common_top_title_bar_left);
        titleText = findViewById(R.id.text_common_top_title_bar_title);
        rightText = findViewById(R.id.text_common_top_title_bar_right);
    }

    /**
     * Null becomes empty text, which clears the title.
     */
    public void setTitle(String title) {
        if (title == null) {
            title = "";
        }
        titleText.setText(title);
    }

    /**
     * 0 is not a valid resource id, so it leaves the current title unchanged.
     */
    public void setTitleResource(int strResId) {
        if (strResId == 0)
            return;
        titleText.setText(strResId);
    }

    private void setTopBar(String lt, int leftImgResId, String rt, int rightImgResId, String title) {
        if (lt != null) {
            leftText.setText(lt);
        } else {
            leftText.setVisibility(GONE);
        }
        // Resource ids are positive, so the -1 default hides the image and the left text takes a
        // margin from common_top_bar_margin instead.
        if (leftImgResId > 0) {
            leftImage.setImageResource(leftImgResId);
        } else {
            leftImage.setVisibility(GONE);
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
        if (title == null) {
            title = "";
        }
        titleText.setText(title);
    }

    /**
     * One listener receives clicks from all three sections and has to tell them apart by the
     * clicked view.
     */
    public void setTopBarOnClickListener(View.OnClickListener listener) {
        leftLinear.setOnClickListener(listener);
        titleLinear.setOnClickListener(listener);
        rightLinear.setOnClickListener(listener);
    }
}
