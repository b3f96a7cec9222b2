/*
 * Robolectric tests of MainActivity's download handling. Each test fires the WebView's download
 * listener through offer, then checks what reached the shadow DownloadManager and which toast came
 * last. Only https hosts under files.example are fetched. The name comes from a percent-encoded
 * filename* or else URLUtil.guessFileName, with unsafe characters made underscores, and the file
 * goes to Download/아고모.
 */
package kr.landavik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new test instance per method, so every test gets its own activity, taken
     * through create, start and resume by setup().
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Calls the listener as the WebView would, with user agent "agent"; the returned shadow keeps
     * every request made so far in the test.
     */
    private ShadowDownloadManager offer(String url, String contentDisposition) {
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
            .onDownloadStart(url, "agent", contentDisposition, "application/pdf", 1);
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    @Test
    public void startsWithTheWebApp() {
        WebView webView = activity.getBridge().getWebView();
        assertEquals("아고모", activity.getTitle().toString());
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        // The stub BridgeActivity sets no listener, so this one must come from MainActivity.
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void downloadsOfferedFileWithCookieIntoAppFolder() {
        String url = "https://cdn.files.example/get?id=7";
        CookieManager.getInstance().setCookie(url, "sid=42");
        ShadowDownloadManager dm = offer(url, "attachment; filename*=UTF-8''%EB%B3%B4%EA%B3%A0%EC%84%9C%201.pdf");
        assertEquals(1, dm.getRequestCount());
        ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals("보고서 1.pdf", req.getTitle().toString());
        assertTrue(req.getDestination().getPath().endsWith("/Download/아고모/보고서 1.pdf"));
        assertEquals("application/pdf", req.getMimeType().toString());
        // Cookie comes from CookieManager for the URL, User-Agent from offer's argument, in that
        // order.
        assertEquals(List.of(Pair.create("Cookie", "sid=42"), Pair.create("User-Agent", "agent")),
            req.getRequestHeaders());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, req.getNotificationVisibility());
        assertEquals("내려받는 중: 보고서 1.pdf (알림에서 열기)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoresOtherHostsAndPlainHttp() {
        offer("https://xfiles.example/a.pdf", null);
        // Both offers reach the same shadow manager, so zero covers the near-miss host
        // xfiles.example as well as plain http.
        assertEquals(0, offer("http://files.example/a.pdf", null).getRequestCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guessesNameWithoutFilenameStarAndKeepsNamesInAppFolder() {
        String url = "https://files.example/a.pdf";
        String plain = "attachment; filename=\"r.pdf\"";
        ShadowDownloadManager dm = offer(url, plain);
        // Nine forbidden characters, slashes included, each become '_', so the leading '..' can't
        // leave the folder.
        offer(url, "attachment; filename*=UTF-8''..%2F%5C%3A%2A%3F%22%3C%3E%7Cx.pdf");
        assertEquals(URLUtil.guessFileName(url, plain, "application/pdf"), shadowOf(dm.getRequest(0)).getTitle());
        assertTrue(shadowOf(dm.getRequest(1)).getDestination().getPath().endsWith("/아고모/.._________x.pdf"));
    }

    @Test
    public void reportsBrokenFilenameEncoding() {
        // '%zz' is no valid escape, so nothing is queued and a failure toast is shown.
        ShadowDownloadManager dm = offer("https://files.example/a", "attachment; filename*=UTF-8''%zz.pdf");
        assertEquals(0, dm.getRequestCount());
        assertEquals("파일을 받지 못했습니다", ShadowToast.getTextOfLatestToast());
    }
}
