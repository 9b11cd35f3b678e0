// Stand-in for the GeTui push SDK's tag (com.igexin.sdk, not served here).
package com.igexin.sdk;

/** A tag name the device subscribes to. */
public class Tag {

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
