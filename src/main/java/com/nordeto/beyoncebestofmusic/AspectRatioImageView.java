/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, driven by three XML attributes read
 * once in the constructor: which side to derive, an optional ancestor id, and width and height
 * fractions of that ancestor. onMeasure first shrinks the space the measure specs offer to those
 * fractions of the nearest ancestor with that id, then picks one of three scalings from the adjust
 * bits and passes EXACTLY specs to ImageView.onMeasure. Whenever a size can't be derived (no
 * drawable, a non-positive intrinsic size, or no adjust bit), the original specs are passed
 * through unchanged.
 */
package com.nordeto.beyoncebestofmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView {
    /**
     * Both flags are read from the same adjust attribute, so any mix of the two bits is possible;
     * with neither set, onMeasure never changes the specs.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray has to be recycled once the five values are copied into final fields,
        // which is why everything is read here and nothing later.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable into the available box.
        this.adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is set; both ratios default to 1.0.
        this.relativeToId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The available space excludes padding, and padding is added back after scaling, so only
        // the content area keeps the drawable's ratio.
        int paddingH = this.getPaddingLeft() + this.getPaddingRight();
        int paddingV = this.getPaddingTop() + this.getPaddingBottom();
        // These can go negative when padding exceeds the spec size; the later Math.abs and the
        // maxWidth > 0 checks depend on that.
        double availWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double availHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        // Ratios of exactly 1.0 on both sides skip the ancestor search, so an ancestor limit only
        // applies when at least one ratio differs from 1.0.
        if (this.relativeToId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available space by a fraction of the ancestor with the configured id
            ViewParent parent = this.getParent();
            // The window's root has a parent that is not a View: the search ends there.
            while (parent instanceof View) {
                View ancestor = (View) parent;
                // Only the nearest ancestor with a matching id is used: the loop breaks here even
                // if that ancestor has no layout params.
                if (ancestor.getId() == this.relativeToId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        // A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the measured width is used instead. Example: lp.width
                        // 400, widthRatio 0.5, paddingH 20 gives maxWidth 180.
                        double maxWidth = (lp.width > 0 ? lp.width : ancestor.getMeasuredWidth()) * this.widthRatio - paddingH;
                        double maxHeight;
                        if (lp.height > 0) {
                            maxHeight = lp.height * this.heightRatio - paddingV;
                        } else {
                            maxHeight = ancestor.getMeasuredHeight() * this.heightRatio - paddingV;
                        }
                        // A limit only shrinks the space, never grows it; a measured size of 0
                        // makes the limit non-positive, so it is ignored. With availWidth 280 and
                        // maxWidth 180, availWidth becomes 180.
                        if (maxWidth > 0.0 && availWidth > maxWidth) {
                            availWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availHeight > maxHeight) {
                            availHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = ancestor.getParent();
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.adjustHeight && this.adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Fitting needs both intrinsic dimensions; colour drawables and similar report -1
                // and fall back to the default measure.
                if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Taking the smaller scale fits the whole drawable inside the box. Example: space
                // 300x200, drawable 100x50: scales 3 and 4, so 3 is used, giving 300x150 before
                // padding. Math.abs keeps the scale non-negative when the space went negative.
                double scale = Math.min(Math.abs(availWidth / intrinsicWidth), Math.abs(availHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel rather than
                // truncating.
                int width = (int)(intrinsicWidth * scale + 0.5) + paddingH;
                int height = (int)(intrinsicHeight * scale + 0.5) + paddingV;
                // EXACTLY makes the parent's spec mode irrelevant; the computed size is forced.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
            } else if (this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // Height follows the available width at the drawable's ratio; the width spec
                    // is passed through unchanged. Example: width 300, drawable 100x50 gives
                    // height 150 plus padding.
                    double scaledHeight = availWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                    int height = (int)(0.5 + scaledHeight) + paddingV;
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // Mirror of the height case: width follows the available height, and the
                    // height spec is kept.
                    double scaledWidth = availHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
                    int width = (int)(0.5 + scaledWidth) + paddingH;
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
