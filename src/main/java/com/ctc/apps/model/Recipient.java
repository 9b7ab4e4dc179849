/*
 * Plain recipient holder; fields default to empty strings and type 0.
 */
package com.ctc.apps.model;

public class Recipient {
    public String address = "";

    public String name = "";

    public int type = 0;

    public Recipient() {
    }

    public Recipient(String name, String address, int type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }
}
