/*
 * Marks OCMS failures as an IOException subtype, so callers catching IOException also receive
 * these.
 */
package authn.workload.credentials.ocms;

import java.io.IOException;

public class OcmsException extends IOException {
    public OcmsException(String message) {
        super(message);
    }

    public OcmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
