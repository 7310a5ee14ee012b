/*
 * Holds shared keys: a viewer-config name and the base URI for packaged app resources.
 */
package app.media;

public class MediaConstants {

    public static String VIEWER_CONFIG_KEY = "MEDIA_VIEWER_CONFIG";
    public static String RESOURCE_BASE_URI = "android.resource://rocks.castl.castl/";
}
