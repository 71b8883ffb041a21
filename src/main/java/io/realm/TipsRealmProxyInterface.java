package io.realm;

import java.util.Date;

/**
 * Declares paired realmGet$ and realmSet$ accessors for a tip's fields: title, content, icon
 * address, creation time, view count and active flag.
 */
public interface TipsRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$title();
    public String realmGet$content();
    public String realmGet$iconURL();
    public Date realmGet$created();
    /**
     * totalViewers is an int, so the view count tops out at Integer.MAX_VALUE.
     */
    public int realmGet$totalViewers();
    public boolean realmGet$isActive();
    public void realmSet$id(int value);
    public void realmSet$title(String value);
    public void realmSet$content(String value);
    public void realmSet$iconURL(String value);
    public void realmSet$created(Date value);
    public void realmSet$totalViewers(int value);
    public void realmSet$isActive(boolean value);
}
