package com.zaldevel;

/**
 * A location's name, from its name_time file, and its city and country, from its location_time
 * file.
 */
public class LocationInfo {

    private String name;
    private String city;
    private String country;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
