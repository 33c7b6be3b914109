/*
 * Unit conversions of the target bill's quantities that link rows queue, run together once every
 * link row exists.
 */
package kd.bos.service.botp.convert.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;

public class BatchUnitConvert {
    private final BillEntityType targetMainType;
    private final List<Runnable> requests = new ArrayList<>();

    public BatchUnitConvert(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }

    public void batchDo() {
        requests.forEach(Runnable::run);
        requests.clear();
    }
}
