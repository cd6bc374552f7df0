package jp.co.velbemex.android.scrapbook.bluetooth.base64;

/**
 * Thrown by a Encoder that cannot process its input.
 */
public class EncoderException extends Exception {
}
