package jp.co.velbemex.android.scrapbook.bluetooth.base64;

/**
 * Base64 coding, handed on to commons-codec.
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
