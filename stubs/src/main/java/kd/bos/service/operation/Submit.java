// Stand-in for the platform: the Submit operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class Submit implements IEntityOperateService {
}
