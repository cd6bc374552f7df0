/*
 * Contract for decoding a byte array into bytes, failing with DecoderException.
 */
package jp.co.velbemex.android.scrapbook.bluetooth.base64;

public interface BinaryDecoder extends Decoder {

    byte[] decode(byte[] source) throws DecoderException;

}
