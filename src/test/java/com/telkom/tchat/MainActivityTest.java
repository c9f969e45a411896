package com.telkom.tchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The message's text as MainActivity shows it. */
	public static Spanned show(String message) {
		Intent intent = new Intent().putExtra(Intent.EXTRA_TEXT, message);
		// setup takes the activity through create, start and resume, so onCreate has built the
		// view before it is read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The TextView is the content view's only child, as MainActivity sets it with
		// setContentView.
		return (Spanned) ((TextView) content.getChildAt(0)).getText();
	}

	@Test
	public void showsTxtLinkAsItsIcon() throws Exception {
		File txt = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		txt.createNewFile();
		Spanned shown = show("see file://" + txt.getPath());

		ImageSpan[] icons = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(R.drawable.icon_txt, shadowOf(icons[0].getDrawable()).getCreatedFromResId());
		// The icon starts at 4, just after "see ", and runs to the end of the text, so it covers
		// exactly the link.
		assertEquals(4, shown.getSpanStart(icons[0]));
		assertEquals(shown.length(), shown.getSpanEnd(icons[0]));
	}
}
