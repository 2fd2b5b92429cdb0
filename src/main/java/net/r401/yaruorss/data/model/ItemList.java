/*
 * Pairs a list's Base options with its items; size starts at zero apart from items.
 */
package net.r401.yaruorss.data.model;

import java.util.ArrayList;

/*

item list holder

 */

public final class ItemList {
    public Base base;
    public ArrayList<Item> items;
    public int size;

    public ItemList() {
        this.base = new Base();
        this.items = new ArrayList<>();
        this.size = 0;
    }
}
