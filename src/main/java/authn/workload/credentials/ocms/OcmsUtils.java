/*
 * Holds the shared HTTP transport factory, JSON factory and a typed lookup for OCMS response
 * fields.
 */
package authn.workload.credentials.ocms;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.GenericData;
import com.google.auth.http.HttpTransportFactory;

import java.io.IOException;

final class OcmsUtils {
    /**
     * Each call to create builds a new NetHttpTransport.
     */
    static final HttpTransportFactory TRANSPORT_FACTORY = NetHttpTransport::new;
    static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    private OcmsUtils() {
    }

    static String getString(GenericData data, String key) throws IOException {
        Object value = data.get(key);
        // Missing keys yield null and fail this check too, so absent and non-string values both
        // throw.
        if (!(value instanceof String)) {
            throw new IOException("Expected string value for " + key + " in OCMS response.");
        }
        return (String) value;
    }
}
