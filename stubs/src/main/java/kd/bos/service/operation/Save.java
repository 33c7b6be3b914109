// Stand-in for the platform: the Save operation service.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

public class Save implements IEntityOperateService {
}
