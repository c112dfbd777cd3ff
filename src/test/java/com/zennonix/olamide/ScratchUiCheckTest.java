package com.zennonix.olamide;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchUiCheckTest {
    @Test
    public void screen() {
        Audio334366 a = Robolectric.buildActivity(Audio334366.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCRATCH title=" + a.getTitle() + " actionBar=" + a.getActionBar());
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        System.out.println("SCRATCH adapter count=" + rv.getAdapter().getItemCount() + " children=" + rv.getChildCount());
        if (rv.getChildCount() > 0) {
            View row = rv.getChildAt(0);
            System.out.println("SCRATCH row0=" + ((TextView) row.findViewById(R.id.track_row_title)).getText());
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            rv.getAdapter().notifyDataSetChanged();
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 800);
            TextView st = (TextView) rv.getChildAt(0).findViewById(R.id.track_row_state);
            System.out.println("SCRATCH state vis=" + st.getVisibility() + " text=" + st.getText());
        }
        LinearLayout ad = (LinearLayout) a.findViewById(R.id.contentAdLayout);
        System.out.println("SCRATCH ad=" + (ad == null ? null : ad.getChildCount() + " " + ((TextView) ad.getChildAt(0)).getText()));
        System.out.println("SCRATCH time=" + TimeFormatter.format(3723000) + " " + TimeFormatter.format(61000));
    }
}
