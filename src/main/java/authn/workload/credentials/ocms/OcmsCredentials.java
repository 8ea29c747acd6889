/*
 * Gets workload bearer tokens from a token server through a client-credentials exchange and hands
 * them out as ID tokens through the OAuth2Credentials refresh cycle. The factory methods load the
 * client id and secret. The base class calls refreshAccessToken when no token is held or the held
 * one has expired. Each instance's first refresh may reuse a token from a store that every
 * instance shares, keyed by server URI and client id. All later refreshes go to the server and
 * save the new token back to that store.
 */
package authn.workload.credentials.ocms;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.WorkloadTokenCredentials;
import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.GenericData;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.IdToken;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcmsCredentials extends OAuth2Credentials implements WorkloadTokenCredentials {
    private static final Logger LOG = LoggerFactory.getLogger(OcmsCredentials.class);
    private static final String GRANT_TYPE = "client_credentials";
    private static final String OCMS_AUDIENCE = "https://audience.example";

    /**
     * Shared across the JVM, so a token saved by one instance can serve the first refresh of
     * another instance with the same server and client id.
     */
    private static final OcmsTokenStore TOKEN_STORE = new OcmsTokenStore();

    /**
     * Read once at class load from OCMS_SERVER_URL, with the default used when the variable is
     * unset; it is both the POST target and part of the store key.
     */
    @VisibleForTesting
    static URI tokenServerUri = URI.create(System.getenv().getOrDefault("OCMS_SERVER_URL", "https://auth.example/oauth2/token"));

    private final String clientId;
    private final String clientSecret;
    /**
     * Starts true, and compareAndSet in refreshAccessToken clears it, so at most one refresh per
     * instance reads the store, even under concurrent calls.
     */
    private final AtomicBoolean checkAccessTokenStore;

    private OcmsCredentials(OcmsClient clientInfo) {
        this(clientInfo.getClientId(), clientInfo.getClientSecret());
    }

    private OcmsCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        checkAccessTokenStore = new AtomicBoolean(true);
    }

    /**
     * Try to create credentials using an OCMS client.
     *
     * @return The created credentials
     * @throws IOException When no client credentials
     */
    public static WorkloadCredentials tryCreate() throws IOException {
        // An absent client becomes an OcmsException, which create turns into the unauthenticated
        // fallback.
        OcmsClient clientInfo = OcmsClient.load()
                .orElseThrow(() -> new OcmsException("No OCMS client credentials available."));
        return new WorkloadCredentials(new OcmsCredentials(clientInfo));
    }

    /**
     * Create credentials using an OCMS client if possible, otherwise unauthenticated.
     *
     * @return The created credentials
     */
    public static WorkloadCredentials create() {
        // Any exception, checked or unchecked, falls back to unauthenticated credentials; the
        // cause appears only in debug logging.
        try {
            return tryCreate();
        } catch (Exception e) {
            LOG.debug("No OCMS client credentials available.", e);
            LOG.warn("No OCMS client credentials available. Workload will be unauthenticated.");
            return UnauthenticatedCredentials.create();
        }
    }

    @Override
    public Optional<IdToken> getIdToken() throws IOException {
        refreshIfExpired();
        // The cast holds because refreshAccessToken returns an IdToken, and ofNullable gives empty
        // if the base class still holds no token.
        return Optional.ofNullable((IdToken) getAccessToken());
    }

    @Override
    public AccessToken refreshAccessToken() throws IOException {
        IdToken idToken = null;
        if (checkAccessTokenStore.compareAndSet(true, false)) {
            // Check for available cached access token
            idToken = TOKEN_STORE.read(tokenServerUri, clientId).orElse(null);
        }

        // Still null when the store was skipped on a later refresh or had no entry for this key.
        if (idToken == null) {
            GenericData data = doRefreshAccessToken();
            String accessToken = OcmsUtils.getString(data, "access_token");
            // IdToken.create parses the value as a JWT, so an opaque access token makes this throw
            // before anything is saved.
            idToken = IdToken.create(accessToken);
            TOKEN_STORE.saveAsync(tokenServerUri, clientId, accessToken);
        }

        return idToken;
    }

    private GenericData doRefreshAccessToken() throws IOException {
        // Build request
        GenericData tokenRequest = new GenericData();
        tokenRequest.set("grant_type", GRANT_TYPE);
        tokenRequest.set("audience", OCMS_AUDIENCE);
        UrlEncodedContent content = new UrlEncodedContent(tokenRequest);
        HttpRequestFactory requestFactory = OcmsUtils.TRANSPORT_FACTORY.create().createRequestFactory();

        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(tokenServerUri), content);
        // Sends the client id and secret as HTTP Basic credentials rather than in the form body;
        // the hint header carries the hex form of a 128-bit murmur3 hash of the client id.
        request.getHeaders().setBasicAuthentication(clientId, clientSecret)
                // Add hashed client id as client hint header
                .set("Hii-Client", Hashing.murmur3_128().hashString(clientId, StandardCharsets.UTF_8).toString());
        request.setParser(new JsonObjectParser(OcmsUtils.JSON_FACTORY));
        // Execute
        HttpResponse response;
        try {
            response = request.execute();
        } catch (IOException e) {
            throw new OcmsException("OCMS authentication failed", e);
        }
        return response.parseAs(GenericData.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)  {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Base-class equality is checked first, so equal id and secret alone are not enough;
        // hashCode mixes in the same three parts to stay consistent.
        if (!super.equals(o)) {
            return false;
        }

        OcmsCredentials that = (OcmsCredentials) o;
        return clientId.equals(that.clientId) && clientSecret.equals(that.clientSecret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), clientId, clientSecret);
    }
}
