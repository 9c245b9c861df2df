/*
 * Tests that the notes list saves where it was scrolled to, as the first visible position and that
 * row's top offset in APP_SETTINGS, and that reopening the screen shows the top first and then
 * scrolls back to the saved spot.
 */
package com.aldevia.gaozhonghuaxue.ui;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.aldevia.gaozhonghuaxue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HuaXueNotesActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void scrollPositionIsSavedWhenScrollingStopsAndRestoredOnReturn() throws Exception {
        HuaXueNotesActivity notes = start(HuaXueNotesActivity.class);
        ListView list = imagesLoaded(notes);
        // Two 380-pixel drags over six rows leave a later row partly scrolled off, so pos > 0 and
        // top < 0.
        assertEquals(6, list.getAdapter().getCount());
        drag(list, 380);
        drag(list, 380);
        int pos = list.getFirstVisiblePosition();
        int top = list.getChildAt(0).getTop();
        SharedPreferences settings = notes.getSharedPreferences("APP_SETTINGS", 0);
        assertEquals(pos, settings.getInt("NOTE_POS", -1));
        // The defaults, -1 and 1, lie outside the expected values, so a missing key fails the
        // check.
        assertEquals(top, settings.getInt("SCROLL_Y", 1));
        assertTrue(pos > 0 && top < 0);

        HuaXueNotesActivity again = start(HuaXueNotesActivity.class);
        ListView restored = imagesLoaded(again);
        // The restore is deferred: right after start the list is still at the top, and 200 ms of
        // main-looper time later it is back at the saved row and offset.
        assertEquals(0, restored.getFirstVisiblePosition());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(pos, restored.getFirstVisiblePosition());
        assertEquals(top, restored.getChildAt(0).getTop());
    }

    /** Gives each row the height its note image has once loaded (here the images never arrive). */
    private static ListView imagesLoaded(HuaXueNotesActivity notes) throws Exception {
        ListView list = notes.findViewById(R.id.lv_hua_xue_notes);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's image gets a minimum height of 200 pixels, since no image ever loads to
            // give it one.
            list.getChildAt(i).findViewById(R.id.iv_notes_item_img).setMinimumHeight(200);
        }
        list.requestLayout();
        settle();
        return list;
    }

    private static void drag(ListView list, int dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10;
        // Each drag goes down near the bottom, makes ten moves 100 ms apart that each rise dy/10,
        // then lifts at the last point a second after the final move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100, MotionEvent.ACTION_MOVE, x, y - dy * step / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - dy, 0));
        settle();
    }
}
