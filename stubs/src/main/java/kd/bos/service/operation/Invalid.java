// Stand-in for the platform: the Invalid operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class Invalid implements IEntityOperateService {
}
