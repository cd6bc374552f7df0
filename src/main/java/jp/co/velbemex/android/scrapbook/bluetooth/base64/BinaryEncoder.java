/*
 * Contract for encoding a byte array into bytes, failing with EncoderException.
 */
package jp.co.velbemex.android.scrapbook.bluetooth.base64;

public interface BinaryEncoder extends Encoder {

    byte[] encode(byte[] source) throws EncoderException;

}
