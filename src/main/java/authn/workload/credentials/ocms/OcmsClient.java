/*
 * Reads the OCMS client id and secret from an environment map and exposes them only when both are
 * present.
 */
package authn.workload.credentials.ocms;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Optional;

class OcmsClient {
    @VisibleForTesting
    static Map<String, String> env = System.getenv();

    private final String clientId;
    private final String clientSecret;

    private OcmsClient(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    static Optional<OcmsClient> load() {
        String clientId = env.get("OCMS_CLIENT_ID");
        String clientSecret = env.get("OCMS_CLIENT_SECRET");
        // Null and empty count alike, so an id with an empty secret yields empty, not a client.
        if (Strings.isNullOrEmpty(clientId) || Strings.isNullOrEmpty(clientSecret)) {
            return Optional.empty();
        }
        return Optional.of(new OcmsClient(clientId, clientSecret));
    }

    String getClientId() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }
}
