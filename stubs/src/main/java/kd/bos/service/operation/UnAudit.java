// Stand-in for the platform: the UnAudit operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class UnAudit implements IEntityOperateService {
}
