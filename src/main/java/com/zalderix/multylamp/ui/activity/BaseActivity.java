/*
 * Base of the app's screens. Each screen installs its own Toolbar with setSupportActionBar; a tap
 * on the toolbar's up arrow closes the screen unless the screen handles android.R.id.home itself.
 */
package com.zalderix.multylamp.ui.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
