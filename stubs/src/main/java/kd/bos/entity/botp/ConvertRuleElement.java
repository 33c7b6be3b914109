// Stand-in for the platform: a convert rule from a source bill type to a target bill type.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class ConvertRuleElement {
    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private boolean billPush;
    private final FilterPolicy filterPolicy = new FilterPolicy();
    private final LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();
    private final OptionPolicy optionPolicy = new OptionPolicy();
    private final List<FieldMapItem> fieldMaps = new ArrayList<>();
    private final List<String> plugins = new ArrayList<>();

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isBillPush() {
        return billPush;
    }

    public void setBillPush(boolean billPush) {
        this.billPush = billPush;
    }

    public FilterPolicy getFilterPolicy() {
        return filterPolicy;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }

    public OptionPolicy getOptionPolicy() {
        return optionPolicy;
    }

    public List<FieldMapItem> getFieldMaps() {
        return fieldMaps;
    }

    /** Class names of the conversion plug-ins. */
    public List<String> getPlugins() {
        return plugins;
    }
}
