// Stand-in for the platform: the options of a convert rule.
package kd.bos.entity.botp;

public class OptionPolicy {
    private String onlyReadBillTable = "false";

    public String getOnlyReadBillTable() {
        return onlyReadBillTable;
    }

    public void setOnlyReadBillTable(String onlyReadBillTable) {
        this.onlyReadBillTable = onlyReadBillTable;
    }
}
