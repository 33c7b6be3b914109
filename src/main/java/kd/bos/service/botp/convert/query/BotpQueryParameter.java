/*
 * What the basedata-optimized source query needs: the source entity, the select list and the
 * selected fields that refer to basedata (by query alias).
 */
package kd.bos.service.botp.convert.query;

import java.util.Collection;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;

public class BotpQueryParameter {
    private final String entityNumber;
    private final String selectFields;
    private final Map<String, BasedataProp> refIdProps;

    public BotpQueryParameter(String entityNumber, String selectFields, Map<String, BasedataProp> refIdProps) {
        this.entityNumber = entityNumber;
        this.selectFields = selectFields;
        this.refIdProps = refIdProps;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public Collection<BasedataProp> getQueryRefIdProps() {
        return refIdProps.values();
    }

    Map<String, BasedataProp> getRefIdPropsByAlias() {
        return refIdProps;
    }
}
