package unnamed;

/**
 * The accounts the app signs in to. The name prefixes the provider's keys in Prefs
 * ("&lt;NAME&gt;_access_token") and the ordinal sets its login request code (200 + ordinal).
 */
public enum SocialProvider {
  FACEBOOK,
  TWITTER,
  INSTAGRAM,
  FLICKR,
  TUMBLR
}
