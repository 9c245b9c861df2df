/*
 * Tests the theme setting. The dialog's three items set AppCompat's default night mode and store
 * the item index under THEME in APP_SETTINGS. A new screen's setting row shows the stored mode,
 * and the application's onCreate restores it. A mode change recreates every activity AppCompat
 * still tracks, so the static delegate set is cleared around each test. tearDown puts the default
 * mode back to follow-system for later tests.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.aldevia.gaozhonghuaxue.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {
    /**
     * The preference file the screen writes the chosen index to.
     */
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        reset();
        forgetEarlierActivities();
        settings = app().getSharedPreferences("APP_SETTINGS", 0);
    }

    @After
    public void tearDown() {
        forgetEarlierActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Robolectric leaves earlier tests' activities registered with AppCompat, which recreates them on a mode change. */
    private static void forgetEarlierActivities() {
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActiveDelegates")).clear();
    }

    private String shownMode() throws Exception {
        // A fresh screen each time, so the row shows what was stored and not the state of the
        // screen that made the choice.
        AppSettingActivity setting = start(AppSettingActivity.class);
        return ((TextView) setting.findViewById(R.id.tv_app_setting_theme_value)).getText().toString();
    }

    private void choose(int item) throws Exception {
        AppSettingActivity setting = start(AppSettingActivity.class);
        click(setting.findViewById(R.id.layout_app_setting_theme));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the list item at this index as a tap would: 0 is follow-system, 1 day and 2
        // night, as the first test checks.
        items.performItemClick(null, item, item);
        settle();
    }

    @Test
    public void theDialogSetsFollowSystemDayOrNightAndTheRowShowsTheSavedMode() throws Exception {
        assertEquals("跟随系统", shownMode());

        choose(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, settings.getInt("THEME", -1));
        assertEquals("夜间模式", shownMode());

        choose(1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, settings.getInt("THEME", -1));
        assertEquals("白天模式", shownMode());

        choose(0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // 0 is stored for follow-system although AppCompat's constant for it is -1, so THEME keeps
        // the dialog index, not the mode constant.
        assertEquals(0, settings.getInt("THEME", -1));
        assertEquals("跟随系统", shownMode());
    }

    @Test
    public void theSavedModeAppliesAtTheNextStart() throws Exception {
        choose(2);
        // A new process starts with no mode set; the application's start applies the saved one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        app().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        choose(1);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        app().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
