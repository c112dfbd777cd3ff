/*
 * Scales an image view so that it keeps its drawable's aspect ratio while fitting inside a box,
 * optionally capped by a fraction of a named ancestor's size. The constructor reads the adjust
 * flags, the ancestor id and the two ratios once from XML attributes. onMeasure first caps the
 * available width and height, then derives the exact size that super.onMeasure receives.
 */
package com.zennonix.olamide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Subclass of ImageView that can adjust its dimensions relative to one of its ancestors. */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size, scaled by widthRatio and heightRatio, caps the space this
     * view may use; both ratios default to 1.
     */
    private final int relativeToId;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit value 1 adjusts width, bit value 2 adjusts height, so 3
        // adjusts both.
        this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // View.NO_ID means no ancestor is named; onMeasure tests for this value before walking the
        // parents.
        this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Total horizontal and vertical padding; it is taken off the available size here and added
        // back to the final measure specs.
        int w = this.getPaddingLeft() + getPaddingRight();
        int h = this.getPaddingTop() + this.getPaddingBottom();
        double rw = MeasureSpec.getSize(widthMeasureSpec) - w;
        double rh = MeasureSpec.getSize(heightMeasureSpec) - h;
        // The ancestor walk is skipped when both ratios are 1.0, so ratios must differ from 1 for
        // relativeTo to have any effect.
        if (this.relativeToId != View.NO_ID && !(this.widthRatio == 1.0 && this.heightRatio == 1.0)) {
            ViewParent p = this.getParent();
            while (p != null) {
                View v = (View) p;
                if (v.getId() == this.relativeToId) {
                    ViewGroup.LayoutParams vglp = v.getLayoutParams();
                    double w2, h2;
                    if (vglp != null) {
                        // A positive layout width or height in the ancestor's params is preferred
                        // over its measured size. Example: measured width 400, widthRatio 0.5 and
                        // padding 10+10 give w2 = 400*0.5 - 20 = 180.
                        w2 = v.getMeasuredWidth() * this.widthRatio - w;
                        if (vglp.width > 0) w2 = vglp.width * this.widthRatio - w;
                        h2 = v.getMeasuredHeight() * this.heightRatio - h;
                        if (vglp.height > 0) h2 = vglp.height * this.heightRatio - h;
                        // The cap only ever shrinks the space; with a spec size of 300 and padding
                        // 20, rw drops from 280 to 180, while a non-positive w2 is ignored.
                        if (w2 > 0 && rw > w2) rw = w2;
                        if (h2 > 0 && rh > h2) rh = h2;
                    }
                    // Only the nearest ancestor with the matching id is used.
                    break;
                } else {
                    p = v.getParent();
                }
            }
        }

        Drawable d = this.getDrawable();

        if (d != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // Uses the smaller scale so the whole drawable fits both ways. Example:
                    // drawable 100x50, rw 180, rh 200 gives s = min(1.8, 4.0) = 1.8, so the
                    // content is 180x90 before padding.
                    double s = Math.min(Math.abs(rw / iw), Math.abs(rh / ih));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (iw * s + 0.5) + w,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (ih * s + 0.5) + h,
                                    MeasureSpec.EXACTLY));
                } else {
                    /* Drawable doesn't have an underlying size. */
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    // The width spec is passed on as given, and the height follows the drawable's
                    // ratio: rw 180 with a 100x50 drawable gives 90 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (rw * d.getIntrinsicHeight() / iw + .5) + h,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    // The height spec is passed on as given, and the width is derived from rh and
                    // the drawable's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                                    (int) (rh * d.getIntrinsicWidth() / ih + .5) + w,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
