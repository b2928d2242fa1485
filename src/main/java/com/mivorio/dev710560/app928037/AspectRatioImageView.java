/*
 * An ImageView that can size itself to match its drawable's intrinsic aspect ratio, as set by
 * styled attributes. The constructor reads those attributes once into final fields. onMeasure can
 * first shrink the available content box to a fraction of a chosen ancestor's size. It then builds
 * EXACTLY measure specs from that box and the drawable's intrinsic size and passes them to
 * ImageView.onMeasure. With no drawable, no adjust mode, or an unknown intrinsic size, the
 * incoming specs are passed through unchanged.
 */
package com.mivorio.dev710560.app928037;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Fractions of the ancestor's width and height, both defaulting to 1.0; the ancestor cap only
     * runs when parentViewId is set and at least one ratio differs from 1.0.
     */
    private final double parentWidthRatio;
    private final double parentHeightRatio;
    private final boolean addWidthFromHeight;
    private final boolean addHeightFromWidth;
    /**
     * -1 means no ancestor was named, which turns the ancestor cap off.
     */
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The styled attributes are read once here; the TypedArray must be recycled after the last
        // read, which happens once all five fields are set.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Bit 1 of aspectAdjust derives height from width, bit 2 derives width from height; with
        // both set (value 3) the image is fitted inside the available box.
        this.addHeightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        this.addWidthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.parentWidthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
        this.parentHeightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever the spec mode is, so with UNSPECIFIED they may be 0 and the
        // derived sizes shrink with them.
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content sizes exclude padding, and the padding is added back when the exact specs are
        // built, so the drawable is scaled only into the inner area.
        double contentWidth = widthSpecSize - horizontalPadding;
        double contentHeight = heightSpecSize - verticalPadding;
        if (this.parentViewId != -1 && (this.parentWidthRatio != 1.0d || this.parentHeightRatio != 1.0d)) {
            // Limit the available size to a fraction of the size of the given ancestor view
            ViewParent parent = getParent();
            // Walks up the chain to the first ancestor with the matching id; if none matches, the
            // loop ends at the first non-View parent and no cap is applied.
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double width;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width from its
                        // last measure pass is used instead.
                        if (layoutParams.width > 0) {
                            width = layoutParams.width;
                        } else {
                            width = view.getMeasuredWidth();
                        }
                        // Example: ancestor 1000 px wide, ratio 0.5, horizontal padding 20 gives
                        // maxWidth 480.
                        double maxWidth = (width * this.parentWidthRatio) - horizontalPadding;
                        double height;
                        if (layoutParams.height > 0) {
                            height = layoutParams.height;
                        } else {
                            height = view.getMeasuredHeight();
                        }
                        double maxHeight = (height * this.parentHeightRatio) - verticalPadding;
                        // The cap only ever lowers the content size; a non-positive limit is
                        // ignored.
                        if (maxWidth > 0.0d && contentWidth > maxWidth) {
                            contentWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && contentHeight > maxHeight) {
                            contentHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double intrinsicWidth;
            double intrinsicHeight;
            if (this.addHeightFromWidth && this.addWidthFromHeight) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without a fixed size report -1 here, so no ratio can be derived and
                // the default measuring is used.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Example: content 400x300 and drawable 200x100 give ratios 2 and 3; the smaller,
                // 2, yields 400x200 content, which fits both bounds.
                double min = Math.min(Math.abs(contentWidth / intrinsicWidth), Math.abs(contentHeight / intrinsicHeight));
                // +0.5 rounds to the nearest pixel before truncation.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * min) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * min) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.addHeightFromWidth) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    intrinsicHeight = drawable.getIntrinsicHeight();
                    // Example: contentWidth 300 and drawable 200x100 give an exact content height
                    // of 150 plus vertical padding, while the width spec is passed on unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) ((contentWidth * intrinsicHeight / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.addWidthFromHeight) {
                double intrinsicHeight2 = drawable.getIntrinsicHeight();
                if (intrinsicHeight2 > 0.0d) {
                    intrinsicWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width-driven case: width is derived from contentHeight, and
                    // the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((contentHeight * intrinsicWidth / intrinsicHeight2) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // aspectAdjust 0 leaves the view to measure like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
