package config;

/**
 * What LivenessSdk.init needs: the area (1..21) and whether a custom URL is used.
 */
public class InitRequest {
    public int area;
    public boolean useCustomUrl;

    public InitRequest(int area) {
        this.area = area;
    }
}
