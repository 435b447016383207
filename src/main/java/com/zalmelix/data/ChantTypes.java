package com.zalmelix.data;

import java.util.Arrays;
import java.util.List;

/**
 * The chant types. A chant's type column holds one of these ids as text.
 */
public class ChantTypes {

    public static final List<ChantType> chantTypes = Arrays.asList(
            new ChantType(1, "Chant"),
            new ChantType(2, "Song"),
            new ChantType(3, "Anthem"),
            new ChantType(4, "Player chant"));

    /**
     * Returns null for an unknown id.
     */
    public static ChantType findById(int id) {
        for (ChantType type : chantTypes) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
