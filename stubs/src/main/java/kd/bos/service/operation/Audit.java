// Stand-in for the platform: the Audit operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class Audit implements IEntityOperateService {
}
