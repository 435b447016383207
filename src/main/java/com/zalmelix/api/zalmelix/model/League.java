/*
 * League record from the API JSON, filled by Gson by field name.
 */
package com.zalmelix.api.zalmelix.model;

public class League {
    public long id;
    /**
     * The country's code.
     */
    public String country;
    public String name;
    public String slug;
    public int sort;
}
