/*
 * Country record from the API JSON, filled by Gson by field name.
 */
package com.zalmelix.api.zalmelix.model;

public class Country {
    public String code;
    public String name;
    public String flagCode;
    public String region;
}
