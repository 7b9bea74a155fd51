/*
 * Checks on a Robolectric activity that ColumnGridLayoutManager keeps three columns in portrait,
 * while in landscape it switches, once the grid has a width, to the column count whose cell width
 * comes nearest a third of the reference width, and keeps that count when the grid is shown again.
 * The portrait and landscape tests share spans() and differ only in the screen qualifiers set
 * before calling it. A last test checks that CustomCheckboxPreference lets its title wrap.
 */
package com.cydemex.sounds_muzik.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    // Shows a grid of three requested columns and returns its span count before and after layout,
    // its width and its span count once shown again
    private static int[] spans() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        int before = manager.getSpanCount();
        // Idling the main looper runs the pending layout pass, so the grid gets its width and the
        // manager a chance to change its span count.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getWidth() > 0);
        int after = manager.getSpanCount();
        // Swapping in an empty FrameLayout and then the grid again detaches and reattaches the
        // grid, so the last value shows whether the adapted count survives being shown again.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, after, grid.getWidth(), manager.getSpanCount()};
    }

    @Test
    public void portraitGridKeepsRequestedColumns() {
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(3, spans()[1]);
    }

    @Test
    public void landscapeGridAdaptsAfterFirstLayout() {
        RuntimeEnvironment.setQualifiers("land");
        int[] spans = spans();
        assertEquals(3, spans[0]);
        int target = ScreenUtils.getReferenceWidth(RuntimeEnvironment.getApplication()) / 3;
        int nearest = 3;
        // Spans 3 to 11 are tried with integer division, and the strict comparison keeps the
        // smaller count on a tie; for example a width of 1200 and a target of 200 give 1200 / 6 =
        // 200, so nearest becomes 6.
        for (int span = 3; span < 12; span++)
            if (Math.abs(spans[2] / span - target) < Math.abs(spans[2] / nearest - target))
                nearest = span;
        assertTrue(nearest > 3);
        assertEquals(nearest, spans[1]);
        assertEquals(nearest, spans[3]);
    }

    @Test
    public void checkboxTitleMayWrap() {
        FrameLayout item = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(item.getContext());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        new CustomCheckboxPreference(item.getContext())
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // Binding must lift the one-line limit set above, leaving the title with an unlimited line
        // count.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

}
