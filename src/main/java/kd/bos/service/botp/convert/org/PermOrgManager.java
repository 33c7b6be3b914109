/*
 * Decides which organizations the current user may act on for the target main entity during
 * conversion, and caches that answer. loadPermOrgResult queries the permission service only when
 * the target type is bound to the new permission and the caller has not already declared the
 * right. Otherwise it returns a result that grants every organization. isHasRight reads that
 * declaration from the conversion option and falls back to the push arguments.
 */
package kd.bos.service.botp.convert.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.botp.AddIgnoreCheckAppKeyUtil;

/**
 * 主控组织过滤权限
 * 
 */
class PermOrgManager
{
  private MainOrgContext context;
  private static final Log log = LogFactory.getLog(PermOrgManager.class);

  private HasPermOrgResult permOrgResult = null;

  private static final String NEW_PERM_ID = "47156aff000000ac";

  public PermOrgManager(MainOrgContext context)
  {
    this.context = context;
  }

  public HasPermOrgResult loadPermOrgResult()
  {
    log.debug("Start check permission");

    // The first result is kept for the life of this instance, so later calls skip the permission
    // service.
    if (this.permOrgResult != null) {
      return this.permOrgResult;
    }
    log.debug("permOrgResult == null");
    boolean isBindNewPerm = PermissionServiceHelper.isBindingAddNewPermission(this.context.getTargetMainType().getName());

    // A declared right overrides the binding, so no per-organization filtering is done.
    if (isHasRight())
    {
      isBindNewPerm = false;
      log.info("isBindNewPerm = false");
    }

    if (isBindNewPerm)
    {
      // The user id from the request context is parsed as a long; a non-numeric id throws
      // NumberFormatException.
      long userId = Long.parseLong(RequestContext.get().getUserId());
      log.info("getAllPermOrgs: " + userId + "; " + this.context.getConvertContext().getInputArgs().getAppId() + "; " + this.context.getTargetMainType().getName() + "; " + NEW_PERM_ID);
      // When app-id checking is ignored, an empty app id is sent instead of the caller's app id.
      if (AddIgnoreCheckAppKeyUtil.ignoreCheckAppId())
      {
        this.permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "", this.context.getTargetMainType().getName(), NEW_PERM_ID);
      } else {
        this.permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, this.context.getConvertContext().getInputArgs().getAppId(), this.context.getTargetMainType().getName(), NEW_PERM_ID);
      }

    }
    else
    {
      // This fallback reports all-organization permission with an empty list, so callers must
      // check hasAllOrgPerm before relying on the list.
      this.permOrgResult = new HasPermOrgResult()
      {
        public boolean hasAllOrgPerm() {
          return true;
        }

        public List<Long> getHasPermOrgs() {
          return new ArrayList<>();
        }
      };
    }
    return this.permOrgResult;
  }

  /**
	 * @return 是否已有权限
	 */
	public boolean isHasRight() {
		boolean isHasRight = false;
		
		// The option variable botp_hasright wins when present. A blank value falls back to
		// PushArgs.isHasRight; any other text goes through Boolean.parseBoolean, so anything but
		// true in any case means false.
		if(this.context.getConvertContext().getOption().containsVariable("botp_hasright")){
			
			String hasRight = this.context.getConvertContext().getOption().getVariableValue(
					"botp_hasright", String.valueOf(isHasRight));
			if(StringUtils.isBlank(hasRight)){
				// The input arguments are cast to PushArgs, so the conversion must have been
				// started with push arguments.
				return ((PushArgs) this.context.getConvertContext().getInputArgs()).isHasRight();
			}
			return Boolean.parseBoolean(hasRight);
		}else {
			return ((PushArgs) this.context.getConvertContext().getInputArgs()).isHasRight();
		}
		
	}
}
