/*
 * Ties a bill operation's lifecycle to a tracker engine obtained through BOTPServiceFactory.
 * afterInitialize maps the owning operation class to a BFTrackerOpType and initializes the engine
 * with it. The remaining hooks call the engine in lifecycle order: preparing properties, opening,
 * saving and finishing the save, then committing, rolling back and releasing. Delete differs only
 * in timing: it is executed before the operation transaction, while every other type is executed
 * after the bill status update.
 */
package kd.bos.service.botp.facade;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.BOTPServiceFactory;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.botp.track.IBFTrackerEngineProxy;
import kd.bos.service.operation.Audit;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Invalid;
import kd.bos.service.operation.Save;
import kd.bos.service.operation.Submit;
import kd.bos.service.operation.UnAudit;
import kd.bos.service.operation.UnSubmit;
import kd.bos.service.operation.Valid;

public class OperateBfFacade implements IEntityLifecycleFacade {
	private Log log = LogFactory.getLog(OperateBfFacade.class);
	public IBFTrackerEngineProxy trackerEngine;
	public Map<String, Object> operateMetaMap;
	public int bfTrackerOpType;

	@Override
	public FacadeResult afterInitialize(Map<String, Object> params) {
		MainEntityType mainEntityType = params.get("dataEntityType") != null
				? (MainEntityType) params.get("dataEntityType") : null;
		this.operateMetaMap = params.get("operateMetaMap") != null ? (Map<String, Object>) params.get("operateMetaMap")
				: null;
		OperateOption operateOption = params.get("option") != null ? (OperateOption) params.get("option") : null;
		// The engine is created and initialized here, so every later hook depends on
		// afterInitialize having run first.
		this.trackerEngine = (IBFTrackerEngineProxy) BOTPServiceFactory
				.getPrototypeService(IBFTrackerEngineProxy.class);
		IEntityOperateService owner = params.get("owner") != null ? (IEntityOperateService) params.get("owner") : null;
		this.bfTrackerOpType = getOperationType(owner);
		this.trackerEngine.init(mainEntityType, BFTrackerOpType.valueOf(this.bfTrackerOpType), this.operateMetaMap,
				operateOption);
		return getResultSuccess();
	}

	/**
	 * Maps the owner to a tracker type by testing instanceof in order. Submit and UnSubmit are
	 * tracked as Save, Valid as UnCancel, and any other or null owner as Unknown.
	 */
	private int getOperationType(IEntityOperateService owner) {
		int operationType = BFTrackerOpType.Unknown.getValue();
		if (owner instanceof Save) {
			operationType = BFTrackerOpType.Save.getValue();
		} else if (owner instanceof Draft) {
			operationType = BFTrackerOpType.Draft.getValue();
		} else if (owner instanceof Audit) {
			operationType = BFTrackerOpType.Audit.getValue();
		} else if (owner instanceof UnAudit) {
			operationType = BFTrackerOpType.UnAudit.getValue();
		} else if (owner instanceof Valid) {
			operationType = BFTrackerOpType.UnCancel.getValue();
		} else if (owner instanceof Submit) {
			operationType = BFTrackerOpType.Save.getValue();
		} else if (owner instanceof UnSubmit) {
			operationType = BFTrackerOpType.Save.getValue();
		} else if (owner instanceof Delete) {
			operationType = BFTrackerOpType.Delete.getValue();
		} else if (owner instanceof Invalid) {
			// Invalid defaults to Delete, and only a KeepLink parameter that parses to true makes
			// it Cancel. For example, "true" gives Cancel, while "false" or a missing key gives
			// Delete.
			boolean keepLink = false;
			operationType = BFTrackerOpType.Delete.getValue();
			Map<String, Object> parameter = (Map<String, Object>) this.operateMetaMap.get("parameter");
			if (parameter != null) {
				Object link = parameter.get("KeepLink");
				if (link != null) {
					keepLink = Boolean.parseBoolean(link.toString());
					if (keepLink) {
						operationType = BFTrackerOpType.Cancel.getValue();
					} else {
						operationType = BFTrackerOpType.Delete.getValue();
					}
				}
			}
		}
		// Unknown is only logged here; the value is still returned and passed to the engine.
		if (BFTrackerOpType.Unknown.getValue() == operationType) {
			this.log.debug("未知操作类型，不进行反写。");
		}
		return operationType;
	}

	@Override
	public FacadeResult afterPreparePropertys(Map<String, Object> params) {
		Object[] ids = params.get("ids") != null ? (Object[]) params.get("ids") : null;
		List<String> fieldKeys = params.get("fieldKeys") != null ? (List<String>) params.get("fieldKeys") : null;
		// Both the ids and the field keys may be null when params does not carry them.
		this.trackerEngine.preparePropertys(ids, fieldKeys);
		return getResultSuccess();
	}

	@Override
	public FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
		DynamicObject[] objs = params.get("objs") != null ? (DynamicObject[]) params.get("objs") : null;
		// Only Delete is executed here, so deletes are tracked before the operation transaction
		// while all other types wait for afterUpdateBillStatus.
		if (BFTrackerOpType.Delete.getValue() != this.bfTrackerOpType) {
			return getResultSuccess();
		}
		this.trackerEngine.execute(objs);
		this.trackerEngine.saveBeforeTrans();

		return getResultSuccess();
	}

	@Override
	public FacadeResult afterUpdateBillStatus(Map<String, Object> params) {
		DynamicObject[] objs = params.get("objs") != null ? (DynamicObject[]) params.get("objs") : null;
		// This mirrors the check above: every non-Delete type, Unknown included, is executed here,
		// so each type runs execute exactly once.
		if (BFTrackerOpType.Delete.getValue() == this.bfTrackerOpType) {
			return getResultSuccess();
		}
		this.trackerEngine.execute(objs);
		this.trackerEngine.saveBeforeTrans();
		return getResultSuccess();
	}

	@Override
	public FacadeResult beforeExecuteOperate(Map<String, Object> params) {
		// The engine's save steps follow the hook order: saveBeginTrans here, saveTrans after the
		// operation, saveAfterTrans in callOperation, and saveFinally after commit, with
		// rollbackSave on rollback.
		this.trackerEngine.saveBeginTrans();
		return getResultSuccess();
	}

	@Override
	public FacadeResult afterExecuteOperate(Map<String, Object> params) {
		this.trackerEngine.saveTrans();
		return getResultSuccess();
	}

	@Override
	public FacadeResult callOperation(Map<String, Object> params) {
		this.trackerEngine.saveAfterTrans();
		return getResultSuccess();
	}

	@Override
	public FacadeResult afterCommit(Map<String, Object> params) {
		this.trackerEngine.saveFinally();
		return getResultSuccess();
	}

	@Override
	public FacadeResult afterRelease() {
		// release is the engine's last call in the lifecycle, and the facade keeps its reference
		// afterwards.
		this.trackerEngine.release();
		return getResultSuccess();
	}

	@Override
	public FacadeResult afterRollback(Map<String, Object> params) {
		this.trackerEngine.rollbackSave();
		return getResultSuccess();
	}

	private FacadeResult getResultSuccess() {
		return new FacadeResult() {
			{
				setCode(3);
				setSuccess(true);
			}
		};
	}
}
