// Stand-in for the platform: the Delete operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class Delete implements IEntityOperateService {
}
