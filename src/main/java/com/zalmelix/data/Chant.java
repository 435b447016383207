package com.zalmelix.data;

/**
 * A chant as the screens hold it, read from the chants table.
 */
public class Chant {
    public long id;
    public long team_id;
    public String name;
    public String blurb;
    public String slug;
    public String type_name;
    public String lyrics;
    public boolean has_audio;
}
