/*
 * Four social apps, each pairing an Android package name with a lowercase display name held in
 * public fields.
 */
package ixtafen.drawboard.util;

public enum SocialMedia {
    GOOGLE_PLUS("com.google.android.apps.plus", "google plus"),
    INSTAGRAM("com.instagram.android", "instagram"), 
    FACEBOOK("com.facebook.katana", "facebook"), 
    TWITTER("com.twitter.android", "twitter");
    public String packageName;
    public String displayName;
    private SocialMedia(String pkgName, String displayName) {
        this.packageName = pkgName;
        this.displayName = displayName;
    }
}
