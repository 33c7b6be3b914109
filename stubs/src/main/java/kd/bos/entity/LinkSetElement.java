// Stand-in for the platform: the link entries of a bill type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
