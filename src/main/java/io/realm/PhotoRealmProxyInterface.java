package io.realm;

/**
 * Declares paired realmGet$ and realmSet$ accessors for a photo's identifier, type code, image
 * address and active flag.
 */
public interface PhotoRealmProxyInterface {
    public String realmGet$id();
    public int realmGet$type();
    public String realmGet$photoURL();
    public boolean realmGet$isActive();
    public void realmSet$id(String value);
    public void realmSet$type(int value);
    public void realmSet$photoURL(String value);
    public void realmSet$isActive(boolean value);
}
