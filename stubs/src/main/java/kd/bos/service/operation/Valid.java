// Stand-in for the platform: the Valid operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class Valid implements IEntityOperateService {
}
