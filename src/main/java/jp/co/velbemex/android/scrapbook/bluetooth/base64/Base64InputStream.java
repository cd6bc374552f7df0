package jp.co.velbemex.android.scrapbook.bluetooth.base64;

import java.io.InputStream;

/**
 * Decodes the Base64 read from the stream, handed on to commons-codec.
 */
public class Base64InputStream extends org.apache.commons.codec.binary.Base64InputStream {

    public Base64InputStream(InputStream in) {
        super(in);
    }
}
