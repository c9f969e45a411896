package com.dorrotro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;

import com.dorrotro.android.data.DatabaseManager;
import com.telkom.tchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileSpannableTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DatabaseManager.initializeInstance(app);
	}

	static File file(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// createNewFile keeps an existing file and returns false, which is ignored; an empty file
		// is enough for the non-image cases.
		file.createNewFile();
		return file;
	}

	static Spannable render(String text, boolean changed) {
		Spannable spannable = new SpannableString(text);
		// changed is the value doFileSpannable is expected to return for this text.
		assertEquals(changed, FileSpannable.doFileSpannable(RuntimeEnvironment.getApplication(), spannable, true));
		return spannable;
	}

	/** Asserts the single icon over the whole text, taps its link and checks the chooser for file. */
	static void assertIconOpens(Spannable shown, int icon, File file, String type) {
		// Exactly one ImageSpan must exist, and its drawable's resource id shows which icon was
		// chosen.
		ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals(icon, shadowOf(images[0].getDrawable()).getCreatedFromResId());
		// The link is tapped with a null view, so the span's click must not depend on it.
		shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(null);
		// The chooser wraps the real VIEW intent in EXTRA_INTENT, so the file URI and MIME type
		// are checked on that inner intent.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		assertEquals(Uri.fromFile(file), target.getData());
		assertEquals(type, target.getType());
	}

	@Test
	public void pdfLinkBecomesIconThatOpensFile() throws Exception {
		File pdf = file("report.pdf");
		Spannable shown = render("file://" + pdf.getPath(), true);
		assertIconOpens(shown, R.drawable.icon_pdf, pdf, "application/pdf");
	}

	@Test
	public void imageLinkBecomesPreview() throws Exception {
		File png = new File(Environment.getExternalStorageDirectory(), "photo.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// A real 40 by 30 PNG is written so that it can be decoded for a preview.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Spannable shown = render("look file://" + png.getPath(), true);
		ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
		Bitmap preview = ((BitmapDrawable) images[0].getDrawable()).getBitmap();
		// The preview comes out 200 by 200 from a 40 by 30 source, so it is scaled to a fixed size
		// without keeping the aspect ratio.
		assertEquals(200, preview.getWidth());
		assertEquals(200, preview.getHeight());
		assertEquals(1, shown.getSpans(0, shown.length(), ClickableSpan.class).length);
	}

	@Test
	public void missingFileOrOtherExtensionStaysPlain() throws Exception {
		File doc = file("letter.doc");
		for (String text : new String[] { "file:///no/such/file.pdf", "file://" + doc.getPath() }) {
			Spannable shown = render(text, false);
			// Object.class matches spans of every kind, so zero means the text was left untouched.
			assertEquals(0, shown.getSpans(0, shown.length(), Object.class).length);
		}
	}

	@Test
	public void tapOnFileDeletedSinceRenderingToasts() throws Exception {
		File zip = file("pack.zip");
		Spannable shown = render("file://" + zip.getPath(), true);
		// The file is deleted after rendering, so the existence check happens at tap time: a toast
		// with the name and no started activity.
		zip.delete();
		shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(null);
		assertEquals("pack.zip not exist ! ", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void resizedBitmapTakesHeightFirst() {
		// The arguments are new height 50 then new width 100, so the 400 by 200 bitmap becomes 100
		// wide and 50 high.
		Bitmap resized = FileSpannable.getResizedBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 50, 100);
		assertEquals(100, resized.getWidth());
		assertEquals(50, resized.getHeight());
	}

	/**
	 * Writes a minimal row with only id, namefile and pathfile; the other columns are left out.
	 */
	static void store(String id, File file) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("id", id);
		row.put("namefile", file.getName());
		row.put("pathfile", file.getPath());
		DatabaseManager manager = DatabaseManager.getInstance();
		manager.insertTbFileShare(manager.getWritableDatabase(), row);
	}

	@Test
	public void knownReferenceShowsStoredFile() throws Exception {
		File txt = file("minutes.txt");
		store("42", txt);
		// Comparing the CloseGuard error count before and after rendering checks that the lookup
		// reports nothing left unclosed.
		int open = ShadowCloseGuard.getErrors().size();
		Spannable shown = render("f:42", true);
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		assertIconOpens(shown, R.drawable.icon_txt, txt, "text/plain");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undecodableImageStaysLink() throws Exception {
		File png = file("broken.png");
		store("43", png);
		for (String text : new String[] { "file://" + png.getPath(), "f:43" }) {
			Spannable shown = render(text, true);
			// Both the direct link and the stored reference fall back to a plain link without an
			// ImageSpan.
			assertEquals(0, shown.getSpans(0, shown.length(), ImageSpan.class).length);
			assertEquals(1, shown.getSpans(0, shown.length(), ClickableSpan.class).length);
		}
	}
}
