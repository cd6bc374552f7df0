/*
 * Declares project settings: whether to show a resource link, and a data provider URI.
 */
package jp.co.velbemex.android.scrapbook;

public interface ProjectSettings {

    public boolean needShowingResourceLink();

    public String getSendDataProviderUri();
}
