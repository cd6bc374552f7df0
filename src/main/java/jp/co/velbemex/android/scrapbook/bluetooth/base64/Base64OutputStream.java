package jp.co.velbemex.android.scrapbook.bluetooth.base64;

import java.io.OutputStream;

/**
 * Encodes what is written as Base64, handed on to commons-codec.
 */
public class Base64OutputStream extends org.apache.commons.codec.binary.Base64OutputStream {

    public Base64OutputStream(OutputStream out) {
        super(out);
    }
}
