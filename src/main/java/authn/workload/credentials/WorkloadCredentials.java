/*
 * Wraps any WorkloadTokenCredentials behind one public type, forwarding token requests and taking
 * equality and hash code from the wrapped object.
 */
package authn.workload.credentials;

import com.google.auth.oauth2.IdToken;

import java.io.IOException;
import java.util.Optional;

public class WorkloadCredentials {
    private final WorkloadTokenCredentials credentials;

    /**
     * The wrapped object must not be null, since equals and hashCode call it directly.
     */
    public WorkloadCredentials(WorkloadTokenCredentials credentials) {
        this.credentials = credentials;
    }

    public Optional<IdToken> getIdToken() throws IOException {
        return credentials.getIdToken();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WorkloadCredentials && credentials.equals(((WorkloadCredentials) o).credentials);
    }

    @Override
    public int hashCode() {
        return credentials.hashCode();
    }
}
