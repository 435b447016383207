package com.zalmelix.api.zalmelix.model;

/**
 * A staff pick: a chant that the staff chose.
 */
public class Topchant extends Chant {
}
