package kr.co.nortenor.se.parent;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.okhttp.ConnectionPool;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests: the backend stand-in (reached through the proxy settings) and waits. */
public final class AppTestSupport {
	public static final BackendServer backend = startBackend();

	private static BackendServer startBackend() {
		try {
			BackendServer server = new BackendServer(0);
			server.useAsProxy();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the action with the backend unreachable: the proxy points at a closed port. */
	public static void withBackendDown(Runnable action) throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		ConnectionPool.getDefault().evictAll();
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
		try {
			action.run();
		} finally {
			backend.useAsProxy();
		}
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Lets time pass on the main looper, in real time too, for answers that may still come. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	public static void clickAlert(int which) {
		latestAlert().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Drops the token the Firebase stand-in issued, as on a fresh install. */
	public static void dropPushToken() throws Exception {
		Field token = FirebaseInstanceId.class.getDeclaredField("token");
		token.setAccessible(true);
		token.set(FirebaseInstanceId.getInstance(), null);
	}
}
