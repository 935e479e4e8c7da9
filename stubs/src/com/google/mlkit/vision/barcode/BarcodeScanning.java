// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanning of ML Kit barcode scanning (a host SDK: its scanner
// runs in Google Play services). The scanners made here decode for real with ZXing (com.google.zxing:core): every
// barcode of the wanted formats in the image, as ML Kit does. An image with none gives an empty list (success).
// A link (plain URL, MEBKM or URLTO) is TYPE_URL with its UrlBookmark; any other content is TYPE_TEXT here.
// The decoding happens on the calling thread; the Task's listeners run on the main looper.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BarcodeScanning {
    /** ZXing's format for each ML Kit format bit: index i stands for bit 1 << i. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        final Set<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < FORMATS.length; i++) {
            if (options.getBarcodeFormats() == Barcode.FORMAT_ALL_FORMATS || (options.getBarcodeFormats() & (1 << i)) != 0) {
                wanted.add(FORMATS[i]);
            }
        }
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                try {
                    return Tasks.forResult(scan(image.getBitmapInternal(), wanted));
                } catch (RuntimeException e) {
                    return Tasks.forException(e);
                }
            }
        };
    }

    private static List<Barcode> scan(Bitmap bitmap, Set<BarcodeFormat> wanted) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary, hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            int format = 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
            ParsedResult parsed = ResultParser.parseResult(result);
            if (parsed instanceof URIParsedResult) {
                URIParsedResult uri = (URIParsedResult) parsed;
                barcodes.add(new Barcode(format, Barcode.TYPE_URL, result.getText(), new Barcode.UrlBookmark(uri.getTitle(), uri.getURI())));
            } else {
                barcodes.add(new Barcode(format, Barcode.TYPE_TEXT, result.getText(), null));
            }
        }
        return barcodes;
    }
}
