/*
 * Immutable pairing of a chant type's numeric id and its name.
 */
package com.zalmelix.data;

public class ChantType {
    public final int id;
    public final String name;

    public ChantType(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
