/*
 * Tests the play-history screen and the history store behind it. Each case first seeds
 * PlayHistoryManager through played(). It then either reads the store back through videos() or
 * starts PlayHistoryActivity and drives its list. The cases cover newest-first order, replacing an
 * entry when the same chapter video is played again, opening the player from a row, and the edit
 * mode's delete and clear actions.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.PlayHistoryInfo;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.gaozhonghuaxue.utils.PlayHistoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Adds one entry with fixed course and chapter names and a 612-second video. The visit time
     * decides the list order, so callers pass increasing values to control which entry is newest.
     */
    private static void played(String course, String catalog, String video, int playSec, long visit) {
        PlayHistoryInfo info = new PlayHistoryInfo();
        info.mCourseId = course;
        info.mCourseName = "化学必修一";
        info.mCatalogId = catalog;
        info.mChapterName = "第一章 从实验学化学";
        info.mVideoId = video;
        info.mVideoName = "name " + video;
        info.mVideoLenInSec = 612;
        info.mPlayLenInSec = playSec;
        info.mVisitTime = visit;
        PlayHistoryManager.getInstance(app()).addHistory(info);
    }

    /**
     * Returns the video ids in the order the store gives them, so a List.of comparison checks both
     * which entries remain and their order.
     */
    private static List<String> videos() {
        List<String> ids = new ArrayList<>();
        for (PlayHistoryInfo info : PlayHistoryManager.getInstance(app()).getPlayHistoryList()) {
            ids.add(info.mVideoId);
        }
        return ids;
    }

    @Test
    public void listsNewestFirstAndAnEntryOpensThePlayer() throws Exception {
        // V2 has the later visit time (2000 against 1000), so it fills row 0 and V1 falls to row
        // 1.
        played("HUAXUE_BX1", "HX1_C1", "V1", 95, 1000);
        played("HUAXUE_BX2", "HX2_C1", "V2", 0, 2000);
        PlayHistoryActivity history = start(PlayHistoryActivity.class);
        ListView list = history.findViewById(R.id.lv_play_history);

        assertNotNull(text(list.getChildAt(0), "name V2"));
        // Played and total seconds are shown as mm:ss: 95 s becomes 01:35 and 612 s becomes 10:12.
        assertNotNull(text(list.getChildAt(1), "已观看 01:35 / 10:12"));
        assertNotNull(text(list.getChildAt(1), "第一章 从实验学化学"));

        // Row 0 is V2, so the player intent must carry V2's course and catalog, not V1's.
        shadowOf(list).performItemClick(0);
        Intent player = nextStarted(history);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("HUAXUE_BX2", player.getStringExtra("COURSE_ID"));
        assertEquals("HX2_C1", player.getStringExtra("CATALOG_ID"));
        assertEquals("化学必修一", player.getStringExtra("COURSE_NAME"));
    }

    @Test
    public void theSameVideoPlayedAgainIsUpdatedAndMovesToTheTop() throws Exception {
        played("HUAXUE_BX1", "HX1_C1", "V1", 10, 1000);
        played("HUAXUE_BX1", "HX1_C1", "V2", 10, 2000);
        // The same video id under another catalog is kept as a separate entry.
        played("HUAXUE_BX1", "HX1_C2", "V1", 10, 3000);
        // Repeats C1/V1 with a later visit and a longer play, so the earlier C1/V1 entry is
        // replaced rather than added. Three entries remain, with this one first at 200 s and C2/V1
        // next.
        played("HUAXUE_BX1", "HX1_C1", "V1", 200, 4000);

        List<PlayHistoryInfo> list = PlayHistoryManager.getInstance(app()).getPlayHistoryList();
        assertEquals(3, list.size());
        assertEquals("HX1_C1", list.get(0).mCatalogId);
        assertEquals("V1", list.get(0).mVideoId);
        assertEquals(200, list.get(0).mPlayLenInSec);
        assertEquals("HX1_C2", list.get(1).mCatalogId);
    }

    @Test
    public void editModeDeletesTheMarkedEntriesAndClearEmptiesTheHistory() throws Exception {
        played("HUAXUE_BX1", "HX1_C1", "V1", 10, 1000);
        played("HUAXUE_BX1", "HX1_C1", "V2", 10, 2000);
        played("HUAXUE_BX1", "HX1_C1", "V3", 10, 3000);
        PlayHistoryActivity history = start(PlayHistoryActivity.class);
        View decor = history.getWindow().getDecorView();
        ListView list = history.findViewById(R.id.lv_play_history);
        View editBar = history.findViewById(R.id.layout_play_history_edit_bar);

        // Entering edit mode shows the edit bar and changes the button label to 完成.
        click(text(decor, "编辑"));
        assertEquals(View.VISIBLE, editBar.getVisibility());
        assertNotNull(text(decor, "完成"));
        // Deleting with nothing marked only shows a toast and removes nothing.
        click(history.findViewById(R.id.btn_play_history_delete));
        assertEquals("请先选择要删除的记录", ShadowToast.getTextOfLatestToast());

        // Rows are V3, V2, V1 by visit time. In edit mode a tap marks row 1 (V2) instead of
        // starting the player.
        shadowOf(list).performItemClick(1);
        settle();
        assertNull(nextStarted(history));
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cb_play_history_item_select)).isChecked());
        // Deleting the marked row removes only V2. It also leaves edit mode, which hides both the
        // edit bar and the per-row checkboxes.
        click(history.findViewById(R.id.btn_play_history_delete));
        assertEquals(List.of("V3", "V1"), videos());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, editBar.getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cb_play_history_item_select).getVisibility());

        click(text(decor, "编辑"));
        // Clear needs no selection and empties the whole history, after which the empty prompt
        // appears.
        click(history.findViewById(R.id.btn_play_history_clear));
        assertTrue(videos().isEmpty());
        assertNotNull(text(decor, "暂无播放历史"));
    }
}
