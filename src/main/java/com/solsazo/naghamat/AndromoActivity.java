package com.solsazo.naghamat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the content layout and title from its subclass's hooks,
 * hands the theme's colours on once the views exist, and reloads ads only where they are
 * supported.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value that is computed once and then kept.
     */
    public static class CachedFlag {
        public boolean computed;
        public boolean value;
    }

    protected abstract void onThemeColorsChanged(int backgroundColor, int foregroundColor);

    protected abstract String getActivityTitle();

    protected abstract boolean isAdSupported();

    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now. A colour the theme does not set is -1.
        onThemeColorsChanged(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAdSupported())
            reloadAds();
    }

    public void reloadAds() {
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
