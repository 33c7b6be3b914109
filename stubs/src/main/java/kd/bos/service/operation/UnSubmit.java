// Stand-in for the platform: the UnSubmit operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class UnSubmit implements IEntityOperateService {
}
