/*
 * Orders selected rows by their position in the list.
 */
package kd.bos.service.botp.convert.sort;

import java.util.Comparator;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListSelectedRowComparator implements Comparator<ListSelectedRow> {
    @Override
    public int compare(ListSelectedRow o1, ListSelectedRow o2) {
        return Integer.compare(o1.getRowKey(), o2.getRowKey());
    }
}
