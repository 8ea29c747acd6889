/*
 * Token source that never has an ID token, wrapped as WorkloadCredentials by create.
 */
package authn.workload.credentials.unauthenticated;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.WorkloadTokenCredentials;

import com.google.auth.oauth2.IdToken;

import java.util.Optional;

public class UnauthenticatedCredentials implements WorkloadTokenCredentials {
    public static WorkloadCredentials create() {
        // No equals override here, so two create results are never equal to each other.
        return new WorkloadCredentials(new UnauthenticatedCredentials());
    }

    @Override
    public Optional<IdToken> getIdToken() {
        return Optional.empty();
    }
}
