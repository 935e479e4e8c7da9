// Stand-in for com.google.mlkit.vision.barcode.common.Barcode (+ UrlBookmark) of ML Kit barcode scanning (a host
// SDK): one barcode that BarcodeScanner found, with ML Kit's format and value-type numbers.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    private final int format;
    private final int valueType;
    private final String rawValue;
    private final UrlBookmark url;

    public Barcode(int format, int valueType, String rawValue, UrlBookmark url) {
        this.format = format;
        this.valueType = valueType;
        this.rawValue = rawValue;
        this.url = url;
    }

    public int getFormat() {
        return format;
    }

    public int getValueType() {
        return valueType;
    }

    public String getRawValue() {
        return rawValue;
    }

    /** The link, when getValueType() is TYPE_URL; null otherwise. */
    public UrlBookmark getUrl() {
        return url;
    }

    public static class UrlBookmark {
        private final String title;
        private final String url;

        public UrlBookmark(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
