/** Stand-in for the platform's kd.bos.url.UrlService: URLs of this server, whose address is the system property stub.domainUrl. */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlService {
    private UrlService() {
    }

    /** The server's address, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public static String getDomainContextUrl() {
        String url = System.getProperty("stub.domainUrl", "http://127.0.0.1:0");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** A relative image path made absolute on this server; an absolute URL is kept. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    /** The download URL of a stored attachment path (callers append "&access_token=..."). */
    public static String getAttachmentDownloadUrl(String path) {
        try {
            return getDomainContextUrl() + "/attachment/download.do?path=" + URLEncoder.encode(String.valueOf(path), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
