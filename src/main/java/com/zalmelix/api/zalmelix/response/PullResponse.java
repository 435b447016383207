package com.zalmelix.api.zalmelix.response;

import com.zalmelix.api.zalmelix.model.Chant;
import com.zalmelix.api.zalmelix.model.Country;
import com.zalmelix.api.zalmelix.model.League;
import com.zalmelix.api.zalmelix.model.Team;
import com.zalmelix.api.zalmelix.model.Teamcolour;
import com.zalmelix.api.zalmelix.model.Topchant;

import java.util.List;

/**
 * What the API answers to a pull: everything that changed since the given time.
 */
public class PullResponse {
    public List<Country> countries;
    public List<League> leagues;
    public List<Teamcolour> teamcolour;
    public List<Team> teams;
    public List<Topchant> topchants;
    public List<Chant> latestchants;
}
