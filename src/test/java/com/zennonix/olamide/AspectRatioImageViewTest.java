package com.zennonix.olamide;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with a 100x50 drawable, built from the given attributes (pairs of attr id, value). */
    private AspectRatioImageView view(Object... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2)
            builder.addAttribute((Integer)attrs[i], (String)attrs[i + 1]);
        AttributeSet set = builder.build();
        AspectRatioImageView v = new AspectRatioImageView(context, set);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        v.setImageDrawable(d);
        return v;
    }

    /** Measures in a 300x200 room and returns "WxH". */
    private static String measure(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void bothFlagsFitTheDrawableInTheRoom() {
        assertEquals("300x150", measure(view(R.attr.adjust, "width|height")));
    }

    @Test
    public void widthFlagMakesHeightFollowWidth() {
        assertEquals("300x150", measure(view(R.attr.adjust, "width")));
    }

    @Test
    public void heightFlagMakesWidthFollowHeight() {
        assertEquals("400x200", measure(view(R.attr.adjust, "height")));
    }

    @Test
    public void noFlagKeepsTheRoom() {
        assertEquals("300x200", measure(view()));
    }

    @Test
    public void namedAncestorShrinksTheRoomByItsRatios() {
        AspectRatioImageView v = view(R.attr.adjust, "width|height",
                R.attr.relativeTo, "@android:id/content",
                R.attr.widthRatio, "0.5", R.attr.heightRatio, "0.5");
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(v);
        // Room 200x150 (400x300 halved): the 100x50 drawable scales by 2.
        assertEquals("200x100", measure(v));
    }

    @Test
    public void unnamedAncestorLeavesTheRoom() {
        AspectRatioImageView v = view(R.attr.adjust, "width|height",
                R.attr.relativeTo, "@android:id/content",
                R.attr.widthRatio, "0.5", R.attr.heightRatio, "0.5");
        FrameLayout parent = new FrameLayout(context);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        parent.addView(v);
        assertEquals("300x150", measure(v));
    }
}
