/*
 * Runs OCMS credentials against a mock OAuth2 server, with a fresh temporary token store and a
 * fixed client environment per test. setUp reassigns the static settings before each test, so
 * earlier changes do not carry over.
 */
package authn.workload.credentials.ocms;

import static org.junit.Assert.*;

import authn.workload.credentials.WorkloadCredentials;

import com.google.auth.oauth2.IdToken;
import com.google.common.hash.Hashing;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OcmsCredentialsTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private final MockOAuth2Server server = new MockOAuth2Server();

    @Before
    public void setUp() {
        server.start();
        OcmsCredentials.tokenServerUri = server.tokenEndpointUrl("ocms").uri();
        OcmsTokenStore.folder = store.getRoot().toPath();
        OcmsClient.env = Map.of("OCMS_CLIENT_ID", "workload", "OCMS_CLIENT_SECRET", "secret");
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    @Test
    public void getsTokenFromServerOnceWhileValid() throws Exception {
        WorkloadCredentials credentials = OcmsCredentials.tryCreate();
        IdToken idToken = credentials.getIdToken().orElseThrow();
        assertEquals("workload", SignedJWT.parse(idToken.getTokenValue()).getJWTClaimsSet().getSubject());
        // The first call reaches the server; its request must carry the client credentials grant,
        // the audience, the expected Basic header and a murmur3 hash of the client id.
        RecordedRequest request = server.takeRequest();
        assertEquals("grant_type=client_credentials&audience=https%3A%2F%2Faudience.example", request.getBody().readUtf8());
        assertEquals("Basic d29ya2xvYWQ6c2VjcmV0", request.getHeader("Authorization"));
        assertEquals(Hashing.murmur3_128().hashString("workload", StandardCharsets.UTF_8).toString(), request.getHeader("Hii-Client"));
        // The second call returns the same object, so the token is reused while valid.
        assertSame(idToken, credentials.getIdToken().orElseThrow());
    }

    @Test
    public void fallsBackToUnauthenticatedWithoutClient() throws Exception {
        // Covers a missing secret and an empty secret; both make tryCreate throw while create
        // falls back to no token.
        for (Map<String, String> env : List.of(Map.of("OCMS_CLIENT_ID", "workload"), Map.of("OCMS_CLIENT_ID", "workload", "OCMS_CLIENT_SECRET", ""))) {
            OcmsClient.env = env;
            OcmsException e = assertThrows(OcmsException.class, OcmsCredentials::tryCreate);
            assertEquals("No OCMS client credentials available.", e.getMessage());
            assertTrue(OcmsCredentials.create().getIdToken().isEmpty());
        }
    }

    @Test
    public void sharesTokenThroughStoreUntilExpired() throws Exception {
        // Issued with a lifetime of -60 seconds, so it is already expired when stored.
        String expired = server.issueToken("ocms", "workload", "aud", Map.of(), -60).serialize();
        new OcmsTokenStore().saveAsync(OcmsCredentials.tokenServerUri, "workload", expired);
        awaitStored(expired);
        String first = OcmsCredentials.tryCreate().getIdToken().orElseThrow().getTokenValue();
        // The expired stored token is ignored and a new one is fetched.
        assertNotEquals(expired, first);
        awaitStored(first);
        // A fresh instance returns the stored token value.
        assertEquals(first, OcmsCredentials.tryCreate().getIdToken().orElseThrow().getTokenValue());
    }

    private void awaitStored(String token) throws Exception {
        File[] files = {};
        // Polls up to 100 times at 50 ms, about five seconds, until exactly one file holds the
        // token; the length check runs first so files[0] is read only then, and a timeout returns
        // without failing.
        for (int i = 0; i < 100 && !(files.length == 1 && Files.readString(files[0].toPath()).equals(token)); i++) {
            Thread.sleep(50);
            files = store.getRoot().listFiles();
        }
    }

    @Test
    public void failsOnRefusedRequestOrMissingToken() {
        // Pointed at the introspection endpoint, the failure must be a plain IOException rather
        // than OcmsException.
        OcmsCredentials.tokenServerUri = server.url("ocms/introspect").uri();
        IOException missing = assertThrows(IOException.class, () -> OcmsCredentials.tryCreate().getIdToken());
        assertFalse(missing instanceof OcmsException);
        // Pointed at the JWKS endpoint, the failure is an OcmsException with a fixed message and a
        // cause.
        OcmsCredentials.tokenServerUri = server.jwksUrl("ocms").uri();
        OcmsException e = assertThrows(OcmsException.class, () -> OcmsCredentials.tryCreate().getIdToken());
        assertEquals("OCMS authentication failed", e.getMessage());
        assertNotNull(e.getCause());
    }

    @Test
    public void equalWhenWrappedCredentialsAreEqual() throws Exception {
        WorkloadCredentials credentials = OcmsCredentials.tryCreate();
        assertEquals(credentials, OcmsCredentials.tryCreate());
        assertEquals(credentials.hashCode(), OcmsCredentials.tryCreate().hashCode());
        // Changing only the secret makes the wrapped credentials unequal.
        OcmsClient.env = Map.of("OCMS_CLIENT_ID", "workload", "OCMS_CLIENT_SECRET", "other");
        assertNotEquals(credentials, OcmsCredentials.tryCreate());
    }
}
