/*
 * The main-organization context of a conversion: which target main orgs the current user may
 * create bills in, as PermOrgManager decides (once per conversion).
 */
package kd.bos.service.botp.convert.org;

import kd.bos.entity.BillEntityType;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.botp.convert.ConvertContext;

public class MainOrgContext {
    private final ConvertContext convertContext;
    private final PermOrgManager permOrgManager;

    public MainOrgContext(ConvertContext convertContext) {
        this.convertContext = convertContext;
        this.permOrgManager = new PermOrgManager(this);
    }

    public ConvertContext getConvertContext() {
        return convertContext;
    }

    public BillEntityType getTargetMainType() {
        return convertContext.getTargetMainType();
    }

    public boolean isPermittedOrg(Object orgId) {
        HasPermOrgResult result = permOrgManager.loadPermOrgResult();
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(Long.valueOf(orgId.toString()));
    }
}
