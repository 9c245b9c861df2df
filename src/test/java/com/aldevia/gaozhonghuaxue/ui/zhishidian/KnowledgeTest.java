/*
 * Walks the knowledge tab end to end: the tab's grid shows one cell per entry of
 * AppConstants.mChaptersZhiShiDian, a tapped chapter opens ChapterDetailListActivity, and a tapped
 * article there opens ChapterPdfViewActivity on the matching asset. Each launch is caught as the
 * Intent the current screen started. That Intent is then passed to start by hand to bring up the
 * next screen.
 */
package com.aldevia.gaozhonghuaxue.ui.zhishidian;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.ui.ChapterPdfViewActivity;
import com.aldevia.gaozhonghuaxue.ui.MainActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeTest {

    @Before
    public void setUp() throws Exception {
        reset();
        agreed();
    }

    @Test
    public void gridOpensChapterArticlesAndAnArticleOpensItsPdf() throws Exception {
        MainActivity main = start(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_zhishidian);
        // The grid is looked up only after settle, since it sits inside a page of the viewpager
        // that the tab switch brings up.
        settle();
        GridView grid = main.findViewById(R.id.viewpager).findViewById(R.id.gv_chapter_list);
        assertEquals(AppConstants.mChaptersZhiShiDian.length, grid.getAdapter().getCount());
        assertNotNull(text(grid, "氧化还原反应"));

        // Position 2 is the third cell, which the title check below expects to be 氧化还原反应.
        shadowOf(grid).performItemClick(2);
        // The next screen is not brought up by the click itself; only its Intent is recorded, and
        // it is started explicitly below.
        Intent chapter = nextStarted(main);
        assertEquals(ChapterDetailListActivity.class.getName(), chapter.getComponent().getClassName());

        ChapterDetailListActivity list = start(ChapterDetailListActivity.class, chapter);
        assertEquals("氧化还原反应", list.getSupportActionBar().getTitle());
        ListView rows = list.findViewById(R.id.lv_chapter_detail_list);
        assertNotNull(text(rows, "氧化还原反应的基本概念"));
        assertNotNull(text(rows, "电子转移与方程式配平"));

        shadowOf(rows).performItemClick(1);
        Intent article = nextStarted(list);
        assertEquals(ChapterPdfViewActivity.class.getName(), article.getComponent().getClassName());

        ChapterPdfViewActivity pdf = start(ChapterPdfViewActivity.class, article);
        assertEquals("电子转移与方程式配平", pdf.getSupportActionBar().getTitle());
        // Clicked positions travel as 0-based ids: grid position 2 and list row 1.
        assertEquals(2, article.getIntExtra("CHAPTER_ID", -1));
        assertEquals(1, article.getIntExtra("CHAPTER_DETAIL_ID", -1));
        // Asset names count from 1, so chapter 2 and article 1 become articals/3-2.pdf; open
        // throws if the file is absent and the test fails there.
        app().getAssets().open("articals/3-2.pdf").close();
        // The viewer counts pages from 0, so the article opens on its first page.
        Field defaultPage = PDFView.class.getDeclaredField("defaultPage");
        // setAccessible lets the field be read through reflection whatever its access modifier.
        defaultPage.setAccessible(true);
        assertEquals(0, defaultPage.getInt(pdf.findViewById(R.id.pdfView)));
    }
}
