/*
 * Decodes a barcode or QR code from a still Bitmap with ZXing. The work runs synchronously on the
 * caller's thread, and the outcome goes to a ScanCallback. Hints limit the reader to the 1D, QR
 * and Data Matrix groups from BarcodeFormats. The bitmap is turned into luminance data, binarized
 * with HybridBinarizer and decoded in a single attempt. Any exception counts as no result.
 */
package com.dalrovo.tech.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.uuzuche.lib_zxing.camera.BitmapLuminanceSource;
import com.uuzuche.lib_zxing.decode.BarcodeFormats;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 使用zxing
 */
public class QrDecoder {

    public static void decodeBitmap(Bitmap bitmap, ScanCallback scanCallback) {
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>(2);
        Vector<BarcodeFormat> decodeFormats = new Vector<>();
        // decodeFormats was just created empty, so this branch always runs and fills in the
        // default format list.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
            decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
            decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);//条形码格式
        multiFormatReader.setHints(hints);
        Result rawResult = null;
        try {
            BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
            // When no code is found, ZXing signals it by throwing NotFoundException, which lands
            // in the catch and leaves rawResult null.
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the decoded text is passed on; with a null callback the outcome is silently
        // dropped.
        if (rawResult != null) {
            if(scanCallback!=null) {
                scanCallback.onSuccess(rawResult.getText());
            }
        } else {
            if(scanCallback!=null){
                scanCallback.onFailure();
            }
        }
    }
}
