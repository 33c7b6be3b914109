// Stand-in for the platform: the Draft operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class Draft implements IEntityOperateService {
}
