/*
 * A rule variable that reads a source field.
 */
package kd.bos.service.botp.convert.var;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Holds a variable's name and the source field it reads; both are set once in the constructor and
 * never change.
 */
public class SourceFieldVariable implements IVariableMode {
    private final String var;
    private final IDataEntityProperty sourceField;

    public SourceFieldVariable(String var, IDataEntityProperty sourceField) {
        this.var = var;
        this.sourceField = sourceField;
    }

    public String getVar() {
        return var;
    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }
}
