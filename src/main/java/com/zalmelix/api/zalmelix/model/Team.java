package com.zalmelix.api.zalmelix.model;

public class Team {
    public long id;
    public long league;
    public String name;
    public String nick;
    public String slug;
    public String abbrev;
    /**
     * The id of the team's Teamcolour.
     */
    public long teamcolour;
}
