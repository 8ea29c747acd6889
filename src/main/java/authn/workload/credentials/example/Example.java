/*
 * Fetches an ID token through the OCMS factory and prints its raw value, or a fixed message when
 * the result is empty.
 */
package authn.workload.credentials.example;

import authn.workload.credentials.ocms.OcmsCredentials;

import com.google.auth.oauth2.IdToken;

import java.util.Optional;

public class Example {
    public static void main(String[] args) throws Exception {
        Optional<IdToken> idToken = OcmsCredentials.create().getIdToken();
        System.out.println(idToken.map(IdToken::getTokenValue).orElse("Unauthenticated workload: no ID token."));
    }
}
