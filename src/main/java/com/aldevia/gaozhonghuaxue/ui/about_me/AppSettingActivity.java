/*
 * Shows the app's theme setting and lets the user change it through a single-choice dialog.
 * onCreate reads the stored integer under THEME in the private APP_SETTINGS preferences and sets
 * the summary label from it. A click on the theme row opens the dialog with that stored value
 * pre-checked. Picking an item applies the night mode through AppCompatDelegate and writes the
 * matching code back, so both stay in step: 0 follows the system, 1 forces light and 2 forces
 * dark.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;

public class AppSettingActivity extends SwipeBackBaseActivity {

    private RelativeLayout mLayoutThemeMode;
    private TextView mTvThemeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);

        mLayoutThemeMode = findViewById(R.id.layout_app_setting_theme);
        mTvThemeValue = findViewById(R.id.tv_app_setting_theme_value);

        super.setToolbarTitle(R.string.settings);

        SharedPreferences settings = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        // A missing key reads as 0, the follow-system choice; a stored value outside 0 to 2
        // matches no branch and leaves the label as the layout defines it.
        int themeMode = settings.getInt("THEME", 0);
        if (themeMode == 0) {
            mTvThemeValue.setText("跟随系统");
        } else if (themeMode == 1) {
            mTvThemeValue.setText("白天模式");
        } else if (themeMode == 2) {
            mTvThemeValue.setText("夜间模式");
        }

        mLayoutThemeMode.setOnClickListener(mOnClickListener);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mLayoutThemeMode) {
                SharedPreferences settings = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
                int themeMode = settings.getInt("THEME", 0);

                final String[] items = {"跟随系统(Android 10以上)", "白天模式", "夜间模式"};
                AlertDialog.Builder builder = new AlertDialog.Builder(AppSettingActivity.this, 0);
                builder.setTitle(R.string.app_setting_theme);
                builder.setIcon(R.drawable.ic_dark_mode);
                // The stored code is passed as the checked index, which lines up only because the
                // item order matches the codes 0, 1 and 2.
                builder.setSingleChoiceItems(items, themeMode, (dialog, which) -> {
                    SharedPreferences.Editor editor = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE).edit();
                    if (which == 0) {
                        // setDefaultNightMode applies app-wide, so the change takes effect as soon
                        // as an item is picked, before the OK button; apply writes the choice
                        // asynchronously.
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        editor.putInt("THEME", 0);
                        editor.apply();
                    } else if (which == 1) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        editor.putInt("THEME", 1);
                        editor.apply();
                    } else if (which == 2) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        editor.putInt("THEME", 2);
                        editor.apply();
                    }
                });
                // Picking an item already saved and applied the choice, so this button only
                // dismisses the dialog.
                builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
        }
    };
}
