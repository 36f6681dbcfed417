package com.fennorex.locko.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The display is 320 px wide in portrait; the grid is 640 px wide and made for 3 columns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView grid = new RecyclerView(activity);

    /** Attaches the grid before its layout, so its width is still 0. */
    private void attach() {
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(grid, new ViewGroup.LayoutParams(640, 100));
    }

    private int spans() {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void adaptiveGridFollowsWidth() {
        attach();
        assertEquals(3, spans());
        shadowOf(getMainLooper()).idle();
        assertEquals(6, spans());
        // Already laid out: computed at once.
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        assertEquals(6, spans());
        // Attached again, it recomputes from the given count, not from its last result.
        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        assertEquals(6, spans());
    }

    @Test
    public void fixedGridKeepsSpanCount() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_grid", false).commit();
        attach();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, spans());
    }
}
