// Stand-in for the Helpshift SDK's conversation screen: a plain screen, built in code, that shows
// whom the support chat would be for (name, email, user identifier) and the metadata it was
// opened with. No messages are exchanged.
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConversationActivity extends Activity {

    static final String EXTRA_NAME = "com.helpshift.support.NAME";
    static final String EXTRA_EMAIL = "com.helpshift.support.EMAIL";
    static final String EXTRA_USER_IDENTIFIER = "com.helpshift.support.USER_IDENTIFIER";
    static final String EXTRA_METADATA = "com.helpshift.support.METADATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Conversation");

        Intent intent = getIntent();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(line("Name: " + intent.getStringExtra(EXTRA_NAME)));
        layout.addView(line("Email: " + intent.getStringExtra(EXTRA_EMAIL)));
        layout.addView(line("User: " + intent.getStringExtra(EXTRA_USER_IDENTIFIER)));
        layout.addView(line("Metadata: " + intent.getStringExtra(EXTRA_METADATA)));
        setContentView(layout);
    }

    private TextView line(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        return view;
    }
}
