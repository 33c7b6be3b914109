/*
 * How the source rows of one link row are told apart: by the value its reader gives.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

public class UnionMode {
    private final IGetValueMode valueMode;

    public UnionMode(IGetValueMode valueMode) {
        this.valueMode = valueMode;
    }

    public IGetValueMode getValueMode() {
        return valueMode;
    }
}
