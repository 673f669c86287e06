/*
 * Checks that the share button copies the bundled APK asset into external storage and offers it
 * through a chooser. Also exercises MainActivity's static signature helpers and
 * SysApplicationImpl.dip2px.
 */
package com.dalraria.floatingwindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.dalraria.floatwindow.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The share action, and the public calls that no screen reaches yet.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private final SysApplicationImpl app = SysApplicationImpl.getInstance();

	@Test
	public void shareCopiesTheBundledPackageAndOffersIt() throws Exception {
		File copy = new File(Environment.getExternalStorageDirectory(), "FloatingWindow.apk");
		// A longer file already at the target shows that the copy replaces the whole content
		// rather than appending or leaving a stale tail.
		Files.write(copy.toPath(), "an older copy that is longer than the bundled package's placeholder text"
				.getBytes(StandardCharsets.UTF_8));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		activity.findViewById(R.id.share).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose stream is a file URI of the copy.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("分享", send.getStringExtra(Intent.EXTRA_TEXT));
		byte[] asset = app.getAssets().open("FloatingWindow.apk").readAllBytes();
		// A non-empty asset keeps the byte comparison from passing on two empty files.
		assertTrue(asset.length > 0);
		assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void signInfoIsTheHexMd5OfTheFirstSignatureOrAnError() {
		// Before any signature is set on the package info, the result is an error text.
		assertTrue(MainActivity.getSingInfo().startsWith("Error_signature:"));
		// Only the first signature is hashed: the expected hex MD5 comes from its bytes, and the
		// second signature must not change it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("06"), new Signature("0a0b") };
		assertEquals("06eca1b437c7904cc3ce6546c8110110", MainActivity.getSingInfo());
	}

	@Test
	public void parseSignatureIsEmptyForACertificateAndTheErrorOtherwise() throws Exception {
		assertEquals("", MainActivity.parseSignature(getClass().getResourceAsStream("/certificate.der").readAllBytes()));
		// Three bytes are not a certificate, so a non-empty error text comes back instead of the
		// empty string.
		String error = MainActivity.parseSignature(new byte[] { 1, 2, 3 });
		assertTrue(error, error != null && !error.isEmpty());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dip2pxRoundsToTheNearestPixel() {
		// hdpi is density 1.5: 11 dp is 16.5 px, rounded to 17, and 10.2 dp is 15.3 px, rounded to
		// 15.
		assertEquals(17, SysApplicationImpl.dip2px(app, 11));
		assertEquals(15, SysApplicationImpl.dip2px(app, 10.2f));
	}
}
