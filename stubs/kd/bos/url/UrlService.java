// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URLs of the server, built from the setting fi.aef.base.url. */
public class UrlService {

    public static final String BASE_URL_PROPERTY = "fi.aef.base.url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080";

    private UrlService() {
    }

    private static String baseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** The preview page of an attachment held at the given path. */
    public static String getAttachmentPreviewUrl(String path) {
        return baseUrl() + "/attachment/preview.do?path=" + encode(path);
    }

    /** The download URL of an attachment held at the given path; a full URL is returned as it is. */
    public static String getAttachmentFullUrl(String path) {
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            return path;
        }
        return baseUrl() + "/attachment/download.do?path=" + encode(path);
    }

    private static String encode(String path) {
        return URLEncoder.encode(path == null ? "" : path, StandardCharsets.UTF_8);
    }
}
