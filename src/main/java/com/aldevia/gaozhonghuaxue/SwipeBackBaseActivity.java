package com.aldevia.gaozhonghuaxue;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.r0adkll.slidr.Slidr;

/**
 * Base of the secondary screens: a titled action bar with a back arrow, status bar icons picked by
 * isStatusColorDark(), and a swipe from the left edge that closes the screen.
 */
public class SwipeBackBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23. Below that, the icons keep the
        // system's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            // The current flags are read first so that flags set elsewhere survive; only the
            // light-status bit changes.
            int ui = decorView.getSystemUiVisibility();
            if (isStatusColorDark()) {
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(ui);
        }

        Slidr.attach(this);
    }

    /**
     * True gives dark status bar icons, for screens with a light top.
     */
    protected boolean isStatusColorDark() {
        // Subclasses with a dark top override this to return false, which gives light icons.
        return true;
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // This is null under a theme without an action bar, and then no title or back arrow
        // appears.
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow enabled in setToolbarTitle arrives as android.R.id.home. It finishes this
        // screen rather than opening a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
