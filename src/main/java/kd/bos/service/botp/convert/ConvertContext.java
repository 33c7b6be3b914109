/*
 * The overall state of one conversion: its input, both bill types, the option variables (taken
 * from the input's custom parameters) and the running count of processed source rows.
 */
package kd.bos.service.botp.convert;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.runtime.ConvertArgs;

/**
 * Created once per conversion by ConvertService and shared by every action and by the rule
 * context.
 */
public class ConvertContext {
    private final ConvertArgs inputArgs;
    private final BillEntityType sourceMainType;
    private final BillEntityType targetMainType;
    /**
     * A fresh option for each conversion. Only the custom params copied in the constructor become
     * its variables.
     */
    private final OperateOption option = OperateOption.create();
    private int currentAutoSaveNum;

    public ConvertContext(ConvertArgs inputArgs, BillEntityType sourceMainType, BillEntityType targetMainType) {
        this.inputArgs = inputArgs;
        this.sourceMainType = sourceMainType;
        this.targetMainType = targetMainType;
        // Each custom param becomes an option variable under the same key. For example,
        // key_cus_botp_oneBatch_count "2" from the example's push and save becomes a variable with
        // the value "2".
        inputArgs.getCustomParams().forEach(option::setVariableValue);
    }

    public ConvertArgs getInputArgs() {
        return inputArgs;
    }

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    /**
     * Always reports Push, whichever of push or pushAndSave started the conversion.
     */
    public ConvertOpType getConvertOpType() {
        return ConvertOpType.Push;
    }

    /**
     * Starts at 0 and changes only through the setter. Nothing in this class increments it.
     */
    public int getCurrentAutoSaveNum() {
        return currentAutoSaveNum;
    }

    public void setCurrentAutoSaveNum(int currentAutoSaveNum) {
        this.currentAutoSaveNum = currentAutoSaveNum;
    }
}
