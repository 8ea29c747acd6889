/*
 * Contract for a token source, where an empty result means the workload runs unauthenticated.
 */
package authn.workload.credentials;

import com.google.auth.oauth2.IdToken;

import java.io.IOException;
import java.util.Optional;

public interface WorkloadTokenCredentials {
    Optional<IdToken> getIdToken() throws IOException;
}
