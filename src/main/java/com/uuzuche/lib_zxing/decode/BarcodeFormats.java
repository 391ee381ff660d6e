/*
 * Holds fixed groups of ZXing barcode formats used as decode hints; DecodeThread and QrDecoder
 * join the 1D, QR and Data Matrix groups as their default. Static blocks run in textual order, and
 * ONE_D_FORMATS copies PRODUCT_FORMATS, so the product block must stay first. The vectors are
 * public and mutable, so a change made by any caller is seen by every later user.
 */
package com.uuzuche.lib_zxing.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * 条形码支持的格式
 *
 */
public class BarcodeFormats {

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    //商品类型的条形码
    public static final Vector<BarcodeFormat> PRODUCT_FORMATS;

    static {
        PRODUCT_FORMATS = new Vector<BarcodeFormat>(5);
        PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
        PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
        PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
        PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);
    }

    //包含了商品类型的所有一维条形码
    public static final Vector<BarcodeFormat> ONE_D_FORMATS;

    static {
        // Capacity is the product group's size plus the four formats added below: 4 + 4 = 8.
        ONE_D_FORMATS = new Vector<BarcodeFormat>(PRODUCT_FORMATS.size() + 4);
        ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
        ONE_D_FORMATS.add(BarcodeFormat.CODE_39);
        ONE_D_FORMATS.add(BarcodeFormat.CODE_93);
        ONE_D_FORMATS.add(BarcodeFormat.CODE_128);
        ONE_D_FORMATS.add(BarcodeFormat.ITF);
    }

    //二维码
    public static final Vector<BarcodeFormat> QR_CODE_FORMATS = new Vector<BarcodeFormat>(1);

    static {
        QR_CODE_FORMATS.add(BarcodeFormat.QR_CODE);
    }

    public static final Vector<BarcodeFormat> DATA_MATRIX_FORMATS = new Vector<BarcodeFormat>(1);

    static {
        DATA_MATRIX_FORMATS.add(BarcodeFormat.DATA_MATRIX);
    }

}
