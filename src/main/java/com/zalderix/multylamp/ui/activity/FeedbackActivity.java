/*
 * Feedback: the text typed here is handed to the phone's mail app, which sends it.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.VersionUtils;

public class FeedbackActivity extends BaseActivity {

    private EditText feedbackText;

    /**
     * Hands the typed text to a mail app and closes this screen; the mailto URI carries no
     * address, so the recipient is filled in the mail app.
     */
    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // The subject is the app name, the version and the feedback title joined by spaces, e.g.
        // name, then version, then title.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " "
                + VersionUtils.getVersionName(this) + " " + getString(R.string.TitleFeedback));
        intent.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
        startActivity(intent);
        // Closes right after the mail app is started, so the typed text lives on only in the
        // intent.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.TitleFeedback));

        // Assigned before the button listener is set, so sendFeedback always finds it.
        feedbackText = (EditText) findViewById(R.id.editText1);
        Button sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }
}
