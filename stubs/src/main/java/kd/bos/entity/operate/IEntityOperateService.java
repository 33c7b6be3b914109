// Stand-in for the platform: an operation service that owns a running bill operation.
package kd.bos.entity.operate;

public interface IEntityOperateService {
}
