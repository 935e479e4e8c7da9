// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanner of ML Kit barcode scanning (a host SDK): see
// BarcodeScanning for how this one scans.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);
}
