/*
 * Part of the device stand-in, used by the start command and the tests: Robolectric's WebView
 * drops a posted load; this one keeps the last, as the page would get it.
 */
package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
	public String postedUrl;
	public byte[] postedData;

	@Implementation
	protected void postUrl(String url, byte[] data) {
		postedUrl = url;
		postedData = data;
	}
}
