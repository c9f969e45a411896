/*
 * A manual harness run as a test. It builds MainActivity through MainActivityTest.show with the
 * message system property and prints the text with each span's class and range. With the tap
 * property set, it clicks every link and prints the toasts and the chooser intent each click
 * produced. It then shows the message again so the state after the taps can be compared.
 */
package com.telkom.tchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity with -Dmessage='...' and prints what it shows; with -Dtap, taps each link.
 * Run: mvn -q test -Dtest=Launcher -Dmessage='...' [-Dtap]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() {
		Spanned shown = print(System.getProperty("message", ""));
		if (System.getProperty("tap") == null) {
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		for (ClickableSpan link : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
			System.out.println("tap " + describe(shown, link));
			// Remembers how many toasts already exist so that only those raised by this click are
			// printed.
			int toasts = shadowOf(app).getShownToasts().size();
			link.onClick(null);
			for (Toast toast : shadowOf(app).getShownToasts().subList(toasts, shadowOf(app).getShownToasts().size())) {
				// The toast's text is read from the shadow's field named text by reflection.
				System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
			}
			// getNextStartedActivity hands out each started intent once, so a click reports what
			// it started and not what an earlier click started.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				// The started intent is the chooser, and the details printed come from the intent
				// it wraps.
				Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("  started: " + started.getAction() + " of " + target.getAction() + " " + target.getData() + " " + target.getType());
			}
		}
		System.out.println("shown again:");
		print(System.getProperty("message", ""));
	}

	private static Spanned print(String message) {
		Spanned shown = MainActivityTest.show(message);
		System.out.println("text: " + shown);
		for (Object span : shown.getSpans(0, shown.length(), CharacterStyle.class)) {
			System.out.println("span " + describe(shown, span));
		}
		return shown;
	}

	private static String describe(Spanned shown, Object span) {
		// Anonymous subclasses have an empty simple name, so the superclass's name is printed
		// instead.
		Class<?> type = span.getClass().isAnonymousClass() ? span.getClass().getSuperclass() : span.getClass();
		return type.getSimpleName() + " " + shown.getSpanStart(span) + "-" + shown.getSpanEnd(span);
	}
}
