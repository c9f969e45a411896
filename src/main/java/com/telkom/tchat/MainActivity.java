/*
 * Shows the message from the starting intent's EXTRA_TEXT in a single TextView after FileSpannable
 * has turned its file references into spans. The database singleton is initialized first because
 * f: references are resolved against stored records.
 */
package com.telkom.tchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dorrotro.android.data.DatabaseManager;
import com.dorrotro.android.utils.FileSpannable;

/** Shows the chat message it was started with, its file links rendered by FileSpannable. */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before doFileSpannable, which resolves f:<id> references against tbFileShare
		// rows.
		DatabaseManager.initializeInstance(this);
		String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// A missing extra becomes an empty message, so SpannableString is never handed null.
		SpannableString message = new SpannableString(text == null ? "" : text);
		FileSpannable.doFileSpannable(this, message, true);
		TextView view = new TextView(this);
		view.setText(message);
		// Without LinkMovementMethod the ClickableSpans would be drawn but would not respond to
		// taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		setContentView(view);
	}
}
