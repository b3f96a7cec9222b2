/*
 * Routes file downloads started in the Capacitor WebView to Android's DownloadManager. onCreate
 * installs a listener that accepts only HTTPS links on one host or its subdomains. It names the
 * file from Content-Disposition or the URL, then queues a request with the page's cookies and user
 * agent. A toast reports the outcome.
 */
package kr.landavik.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    private static final Pattern FILENAME_STAR =
        Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a bridge or WebView, no download listener is installed.
        if (getBridge() == null || getBridge().getWebView() == null) return;

        // WebView 파일 다운로드 → Android DownloadManager로 처리
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                Uri uri = Uri.parse(url);
                // Only https URLs whose host is exactly files.example or ends in .files.example
                // pass; any other link is dropped without a toast.
                boolean appHost = "https".equals(uri.getScheme())
                    && uri.getHost() != null
                    && (uri.getHost().equals("files.example") || uri.getHost().endsWith(".files.example"));
                if (!appHost) return;

                String filename = null;
                if (contentDisposition != null) {
                    Matcher m = FILENAME_STAR.matcher(contentDisposition);
                    // For filename*=UTF-8''report%20v2.pdf;size=3 the group is report%20v2.pdf,
                    // decoded to "report v2.pdf"; a malformed escape throws into the catch.
                    if (m.find()) filename = URLDecoder.decode(m.group(1).trim(), "UTF-8");
                }
                // Falls back when the header is absent, lacks the starred form, or decodes to an
                // empty name.
                if (filename == null || filename.isEmpty()) {
                    filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                }
                // Makes the name a single path segment, so a/b:c.pdf becomes a_b_c.pdf.
                filename = filename.replaceAll("[\\\\/:*?\"<>|]", "_");

                DownloadManager.Request req = new DownloadManager.Request(uri);
                // Sending the WebView's cookies lets the download use the page's session.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
                req.addRequestHeader("User-Agent", userAgent);
                req.setMimeType(mimeType);
                req.setTitle(filename);
                req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "아고모/" + filename);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(req);

                Toast.makeText(this, "내려받는 중: " + filename + " (알림에서 열기)",
                    Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Any parse, decode or queuing failure ends here; nothing is retried.
                Toast.makeText(this, "파일을 받지 못했습니다", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
