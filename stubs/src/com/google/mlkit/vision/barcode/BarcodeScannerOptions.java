// Stand-in for com.google.mlkit.vision.barcode.BarcodeScannerOptions (+ Builder) of ML Kit barcode scanning (a host
// SDK): which barcode formats to look for, as ML Kit's Barcode.FORMAT_* bits (0 = all formats).
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    private final int barcodeFormats;

    private BarcodeScannerOptions(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public int getBarcodeFormats() {
        return barcodeFormats;
    }

    public static class Builder {
        private int barcodeFormats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            barcodeFormats = format;
            if (moreFormats != null) {
                for (int more : moreFormats) {
                    barcodeFormats |= more;
                }
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(barcodeFormats);
        }
    }
}
