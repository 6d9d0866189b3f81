package config;

/**
 * An init request of an app that works with a licence.
 */
public class LicenseInitRequest extends InitRequest {

    public LicenseInitRequest(int area) {
        super(area);
    }
}
