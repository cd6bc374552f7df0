/*
 * Subclasses BaseDataProvider without adding any members, so it behaves as its base.
 */
package jp.co.velbemex.android.scrapbook;

public class DataProvider extends BaseDataProvider
{
}
