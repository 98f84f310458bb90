package unnamed;

/**
 * Turns a short link into the full URL it stands for.
 */
public interface UrlResolver {
    String resolveUrl(String shortUrl);
}
