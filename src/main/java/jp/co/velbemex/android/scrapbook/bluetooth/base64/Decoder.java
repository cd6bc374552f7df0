/*
 * Generic contract for decoding one object into another, failing with DecoderException.
 */
package jp.co.velbemex.android.scrapbook.bluetooth.base64;

public interface Decoder {

    Object decode(Object source) throws DecoderException;
}
