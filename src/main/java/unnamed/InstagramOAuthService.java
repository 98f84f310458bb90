package unnamed;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/**
 * Instagram's OAuth 2.0 endpoints for Scribe, which has none of its own: the user authorizes in
 * the browser and the code from the redirect is exchanged by a POST form for a JSON access token.
 */
public class InstagramOAuthService extends DefaultApi20 {
  private static final String AUTHORIZE_URL =
      "https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=code";
  private static final String ACCESS_TOKEN_URL = "https://api.instagram.com/oauth/access_token";

  @Override
  public String getAccessTokenEndpoint() {
    return ACCESS_TOKEN_URL;
  }

  @Override
  public String getAuthorizationUrl(OAuthConfig config) {
    String url = String.format(AUTHORIZE_URL, config.getApiKey(), OAuthEncoder.encode(config.getCallback()));
    return config.hasScope() ? url + "&scope=" + OAuthEncoder.encode(config.getScope()) : url;
  }

  @Override
  public Verb getAccessTokenVerb() {
    return Verb.POST;
  }

  @Override
  public AccessTokenExtractor getAccessTokenExtractor() {
    return new JsonTokenExtractor();
  }

  /**
   * Instagram reads the code exchange from the form body and needs the grant type there.
   */
  @Override
  public OAuthService createService(final OAuthConfig config) {
    return new OAuth20ServiceImpl(this, config) {
      @Override
      public Token getAccessToken(Token requestToken, Verifier verifier) {
        OAuthRequest request = new OAuthRequest(getAccessTokenVerb(), getAccessTokenEndpoint());
        request.addBodyParameter(OAuthConstants.CLIENT_ID, config.getApiKey());
        request.addBodyParameter(OAuthConstants.CLIENT_SECRET, config.getApiSecret());
        request.addBodyParameter("grant_type", "authorization_code");
        request.addBodyParameter(OAuthConstants.REDIRECT_URI, config.getCallback());
        request.addBodyParameter(OAuthConstants.CODE, verifier.getValue());
        Response response = request.send();
        return getAccessTokenExtractor().extract(response.getBody());
      }
    };
  }
}
