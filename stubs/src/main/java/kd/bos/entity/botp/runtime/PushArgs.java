// Stand-in for the platform: the input of a push: the selected source rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs extends ConvertArgs {
    private final List<ListSelectedRow> selectedRows = new ArrayList<>();
    private boolean hasRight;

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
