package com.zennotia.mobile.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URL checks and query parsing for the web views, app links and form fields.
 * <p>
 * The app's own hosts are the host of the server setting (the system property
 * "zennotia.server", which also carries the API, uploads and web pages) and the service's web
 * domains below, with their subdomains.
 */
public class UrlUtils {

    public static final Logger LOG = LoggerFactory.getLogger(UrlUtils.class);

    /** The system property holding the server's base URL. */
    public static final String SERVER_PROPERTY = "zennotia.server";

    /** The service's own web domains; a subdomain of one counts as well. */
    public static final String[] OWN_DOMAINS = {"property-portal.example", "itemimg.example"};

    public static final Pattern YOUTUBE_URL = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|live/|v/)|youtu\\.be/)[\\w-]{11}(?:[?&#/].*)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Query parameters of a URL ("https://h/p?a=1&b=x%20y") or of a bare query ("a=1&b=x%20y"),
     * URL-decoded, in their order. A key without "=" maps to "", a repeated key keeps its last
     * value, and a fragment is ignored. Null, or a URL without a query, gives an empty map.
     */
    public static Map<String, String> parseQuery(String urlOrQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (StringUtils.isEmpty(urlOrQuery)) {
            return out;
        }
        String query = urlOrQuery;
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        int q = query.indexOf('?');
        if (q >= 0) {
            query = query.substring(q + 1);
        } else if (query.contains("://")) {
            return out;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            out.put(decode(key), decode(value));
        }
        return out;
    }

    /**
     * The URL-decoded value of one query parameter of the URL, or null when it is absent.
     */
    public static String getQueryParameter(String url, String name) {
        if (name == null) {
            return null;
        }
        return parseQuery(url).get(name);
    }

    /**
     * True for one of the app's own hosts (see the class comment). A port ("host:8080") is
     * ignored, and so is case.
     */
    public static boolean isOwnHost(String host) {
        String h = normalizeHost(host);
        if (h == null) {
            return false;
        }
        String serverHost = normalizeHost(serverHost());
        if (serverHost != null && serverHost.equals(h)) {
            return true;
        }
        for (String domain : OWN_DOMAINS) {
            if (h.equals(domain) || h.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a well-formed http or https URL with a host.
     */
    public static boolean isValidUrl(String url) {
        return hostOf(url) != null;
    }

    /**
     * True for a well-formed http or https URL on one of the app's own hosts; the redirect link
     * accepts only these.
     */
    public static boolean isAllowedUrl(String url) {
        String host = hostOf(url);
        return host != null && isOwnHost(host);
    }

    /**
     * True for a YouTube video link: youtube.com/watch?v=, /embed/, /shorts/, /live/, /v/ or
     * youtu.be/, followed by an 11-character video id; the scheme and "www."/"m." are optional.
     */
    public static boolean isYoutubeUrl(String url) {
        return url != null && YOUTUBE_URL.matcher(url.trim()).matches();
    }

    /**
     * The host of an http(s) URL, or null when the text is not one.
     */
    private static String hostOf(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            URL u = new URL(url.trim());
            String protocol = u.getProtocol().toLowerCase(Locale.ROOT);
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return null;
            }
            return StringUtils.isEmpty(u.getHost()) ? null : u.getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static String serverHost() {
        String base = System.getProperty(SERVER_PROPERTY);
        if (StringUtils.isEmpty(base)) {
            return null;
        }
        try {
            return new URL(base).getHost();
        } catch (MalformedURLException e) {
            LOG.warn("bad " + SERVER_PROPERTY + ": " + base);
            return null;
        }
    }

    private static String normalizeHost(String host) {
        if (StringUtils.isBlank(host)) {
            return null;
        }
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) {
            int end = h.indexOf(']');
            return end > 0 ? h.substring(1, end) : h;
        }
        int colon = h.indexOf(':');
        if (colon >= 0 && colon == h.lastIndexOf(':')) {
            h = h.substring(0, colon);
        }
        return h.isEmpty() ? null : h;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
