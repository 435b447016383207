/*
 * Holds one chant as the API's JSON returns it; the default Gson in RestClient fills each public
 * field whose name matches a JSON key exactly.
 */
package com.zalmelix.api.zalmelix.model;

public class Chant {
    public long id;
    public long team;
    /**
     * The chant type's id as text.
     */
    public String type;
    public String name;
    public String blurb;
    public String slug;
    public String lyrics;
    public int fcIndex;
    public boolean appFreeplay;
    public String artwork;
    public String mp3File;
    public String lyricsTr;
    public String blurbTr;
    public String nameTr;
    public String releaseDate;
}
