/*
 * Runs the update flow under Robolectric against UpdateServer on localhost. Opening MainActivity
 * sends a checkUpdate request from a background thread, and a newer published version shows a
 * dialog. Confirming the dialog enqueues a DownloadManager request, and a completion broadcast
 * starts an install only for an archive with the app's package and signature. Because the port is
 * fixed, each server must be stopped before the next one starts.
 */
package com.dalraria.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.dalraria.util.HttpUtilTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import updateserver.UpdateServer;

/**
 * The update check against the update server's stand-in, the download and the install.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String PACKAGE = "com.dalraria.floatwindow";
	private final SysApplicationImpl app = SysApplicationImpl.getInstance();
	/**
	 * The app's only signing certificate; the check request carries its hex MD5 as the signature
	 * parameter.
	 */
	private final Signature signature = new Signature("3082010a0282010100c3");
	private UpdateServer server;
	private MainActivity activity;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void signAppAndShareStorage() {
		// As on a device, the public Download folder lies in external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Gives the installed app exactly this signature, and matching archives reuse it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] { signature };
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void publish(String version) throws IOException {
		// An empty temporary file serves as the release, and its name forms the download path.
		server = new UpdateServer(PACKAGE, version, folder.newFile("release.apk"), "Two fixes");
		server.start();
	}

	/**
	 * Opens the settings screen, waits for the unnamed thread it started (the update check's request)
	 * and returns the dialog that the answer showed, if any.
	 */
	private AlertDialog openAndWaitForAnswer() throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		activity = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(PACKAGE)).setup().get();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Joins only threads started while the activity opened that also have the default
			// Thread-N name, so named framework threads are skipped; each join is capped at ten
			// seconds.
			if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
				thread.join(10000);
			}
		}
		// Idling the main looper runs any callbacks queued by the answer before the dialog is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Confirms the offered update and returns the download's request. */
	private DownloadManager.Request confirmUpdate() throws Exception {
		publish("1.1");
		openAndWaitForAnswer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		return downloads.getRequest(0);
	}

	private Intent downloadCompletes() {
		// The broadcast carries only the action, no download id.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private File downloaded(DownloadManager.Request request, String packageName, Signature... signatures) throws IOException {
		File apk = new File(shadowOf(request).getDestination().getPath());
		apk.getParentFile().mkdirs();
		// An empty file is enough, because the shadow package manager answers archive queries for
		// this path from the registered PackageInfo.
		new FileOutputStream(apk).close();
		PackageInfo archive = new PackageInfo();
		archive.packageName = packageName;
		archive.signatures = signatures;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		return apk;
	}

	@Test
	public void newerPublishedVersionIsOffered() throws Exception {
		publish("1.1");
		AlertDialog dialog = openAndWaitForAnswer();
		assertNotNull(dialog);
		assertEquals("1.1 版本升级", shadowOf(dialog).getTitle().toString());
		assertEquals("Two fixes", shadowOf(dialog).getMessage().toString());
		// The parameters are compared as a set, so their order in the query does not matter; 1.0
		// is the version the app reports.
		assertEquals(new HashSet<String>(Arrays.asList("method=checkUpdate", "version=1.0", "signature=67986581d11e7d9fa43d546a028a6615", "package=" + PACKAGE)),
				new HashSet<String>(Arrays.asList(server.requests.get(0).split("&"))));
	}

	@Test
	public void sameVersionOrNoServerOffersNothing() throws Exception {
		// With no server running, the failed check shows nothing and leaves the screen open.
		assertNull(openAndWaitForAnswer());
		assertTrue(!activity.isFinishing());
		publish("1.0");
		assertNull(openAndWaitForAnswer());
		// Equal versions give update false, and the one recorded request proves the check did
		// reach the server.
		assertEquals(1, server.requests.size());
	}

	@Test
	public void updateNeedsExactlyTrueAndAUrl() throws Exception {
		// Neither a capitalized True nor a blank url may show a dialog, so an update needs the
		// exact string true and a non-blank url.
		for (String body : new String[] { "{'update':'True','version':'1.1','url':'http://localhost/a.apk','message':'m'}",
				"{'update':'true','version':'1.1','url':'  ','message':'m'}" }) {
			// answering binds the same port with a fixed answer; the single-quoted JSON is
			// accepted by org.json.
			HttpServer fixed = HttpUtilTest.answering(200,
					"{'head':{'result':'success','errorCode':'0','errorMessage':''},'body':" + body + ",'sign':''}");
			try {
				assertNull(body, openAndWaitForAnswer());
			} finally {
				// Stopped in finally so the port is free for the next body, even after a failed
				// assertion.
				fixed.stop(0);
			}
		}
	}

	@Test
	public void confirmingDownloadsTheUpdate() throws Exception {
		DownloadManager.Request request = confirmUpdate();
		assertEquals(Uri.parse("http://localhost:" + UpdateServer.PORT + "/download/release.apk"), shadowOf(request).getUri());
		File destination = new File(shadowOf(request).getDestination().getPath());
		// The destination is the public Download folder, which the before hook placed in external
		// storage, under a numeric .apk name.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Download"), destination.getParentFile());
		assertTrue(destination.getName().matches("\\d+\\.apk"));
		assertEquals("FloatWindow升级中", shadowOf(request).getTitle().toString());
	}

	@Test
	public void completedDownloadSignedLikeTheAppIsInstalled() throws Exception {
		File apk = downloaded(confirmUpdate(), PACKAGE, signature);
		Intent install = downloadCompletes();
		// Installation is requested by viewing the file with the package-archive MIME type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void otherDownloadsAreNotInstalled() throws Exception {
		DownloadManager.Request request = confirmUpdate();
		// The broadcast must start nothing before any file exists, then with another package,
		// another signature and no signature at all.
		assertNull("missing file", downloadCompletes());
		downloaded(request, "com.other", signature);
		assertNull("other package", downloadCompletes());
		downloaded(request, PACKAGE, new Signature("0102"));
		assertNull("other signature", downloadCompletes());
		downloaded(request, PACKAGE);
		assertNull("unsigned", downloadCompletes());
	}
}
