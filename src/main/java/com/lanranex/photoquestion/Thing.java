package com.lanranex.photoquestion;

/**
 * Held by FragmentAddPost; nothing is called on it.
 */
public class Thing {
}
