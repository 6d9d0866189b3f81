package config;

/**
 * An init request that also sends the country and city.
 */
public class SalesInitRequest extends InitRequest {
    public String country;
    public String city;

    public SalesInitRequest(int area, String country, String city) {
        super(area);
        this.country = country;
        this.city = city;
    }
}
