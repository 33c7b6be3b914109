/*
 * Builds the group key of one level from the row's values of the grouping fields.
 */
package kd.bos.service.botp.convert.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

public class SourceRowsGroupKeyBuilder {
    private final String[] fieldKeys;

    public SourceRowsGroupKeyBuilder(String... fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public SourceRowsGroupKey getFldValues(Map<String, String> fldAlias, Row row) {
        List<Object> values = new ArrayList<>(fieldKeys.length);
        for (String fieldKey : fieldKeys) {
            values.add(SourceRowId.key(row.get(fldAlias.get(fieldKey))));
        }
        return new SourceRowsGroupKey(values);
    }
}
