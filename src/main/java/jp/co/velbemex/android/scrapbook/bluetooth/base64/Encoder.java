/*
 * Generic contract for encoding one object into another, failing with EncoderException.
 */
package jp.co.velbemex.android.scrapbook.bluetooth.base64;

public interface Encoder {

    Object encode(Object source) throws EncoderException;
}
