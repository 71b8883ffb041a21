/*
 * Declares realmGet$/realmSet$ pairs for a banner's id, integer type, photo URL and active flag.
 */
package io.realm;

public interface BannerRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    int realmGet$type();
    void realmSet$type(int value);
    String realmGet$photoURL();
    void realmSet$photoURL(String value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
}
