/*
 * A team's colour set, filled by Gson; the nested objects group related colours, and main and icon
 * stay null when their JSON keys are absent.
 */
package com.zalmelix.api.zalmelix.model;

/**
 * A team's colours, each a hex value without '#'.
 */
public class Teamcolour {
    public int id;
    public String name;
    public String slug;
    public Silhouette silhouette;
    public Player player;
    public String[] main;
    public String[] icon;

    public static class Silhouette {
        public String pri;
        public String sec;
        public String bg;
    }

    public static class Player {
        public String txt;
        public String sil;
        public String bg;
    }
}
