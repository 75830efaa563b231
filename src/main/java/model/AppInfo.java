/*
 * Immutable pair of an app's display name and its download URL.
 */
package model;

/**
 * An app that can be downloaded for a shortcut.
 */
public final class AppInfo {
    public final String name;
    public final String downloadUrl;

    public AppInfo(String name, String downloadUrl) {
        this.name = name;
        this.downloadUrl = downloadUrl;
    }
}
