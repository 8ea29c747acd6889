/*
 * Keeps one token file per token server URI and client id so separate instances and processes can
 * reuse a token. read drops expired tokens, while saveAsync writes on a new thread and logs
 * instead of throwing on failure.
 */
package authn.workload.credentials.ocms;

import com.google.auth.oauth2.IdToken;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tokens shared across instances and processes: one file per token server URI and client id.
 */
class OcmsTokenStore {
    private static final Logger LOG = LoggerFactory.getLogger(OcmsTokenStore.class);

    @VisibleForTesting
    static Path folder = Path.of(System.getProperty("user.home"), ".ocms", "tokens");

    Optional<IdToken> read(URI tokenServerUri, String clientId) throws IOException {
        Path file = file(tokenServerUri, clientId);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        IdToken idToken = IdToken.create(Files.readString(file));
        // A token expiring exactly now counts as expired, so only strictly future expirations are
        // returned.
        return idToken.getExpirationTime().after(new Date()) ? Optional.of(idToken) : Optional.empty();
    }

    void saveAsync(URI tokenServerUri, String clientId, String accessToken) {
        Path file = file(tokenServerUri, clientId);
        new Thread(() -> {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, accessToken);
            } catch (IOException e) {
                LOG.warn("Failed to save OCMS token to {}", file, e);
            }
        }).start();
    }

    private static Path file(URI tokenServerUri, String clientId) {
        // The name is the SHA-256 hex of the URI, a space and the client id, so each pair gets its
        // own file and later saves overwrite it.
        return folder.resolve(Hashing.sha256().hashString(tokenServerUri + " " + clientId, StandardCharsets.UTF_8).toString());
    }
}
