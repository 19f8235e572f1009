package com.drararo.omber.android;

/**
 * The lite flavour's gallery, the launcher activity.
 */
public class GalleryActivity extends GalleryActivityBase {
    /**
     * The same authority as DrawActivity's, the one the manifest gives the FileProvider.
     */
    static String getFileProviderAuthority() {
        return "com.drararo.omberlite.fileprovider";
    }
}
