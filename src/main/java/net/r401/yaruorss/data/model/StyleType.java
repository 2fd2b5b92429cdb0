/*
 * Kinds of row layout a Style can ask the list to draw.
 */
package net.r401.yaruorss.data.model;

public enum StyleType {
    SINGLE, MULTI, FULL, MULTI_MINI, MULTI_MINI2;
}
