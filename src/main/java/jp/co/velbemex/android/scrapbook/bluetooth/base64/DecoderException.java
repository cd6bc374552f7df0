package jp.co.velbemex.android.scrapbook.bluetooth.base64;

/**
 * Thrown by a Decoder that cannot process its input.
 */
public class DecoderException extends Exception {
}
