/*
 * Rejects a tracking run whose link entries hold too many rows. The target bills are parsed into
 * one extended entity set. For each link-set item, the rows under its link entity key are counted
 * and compared with a limit, and a business exception is thrown when the count is higher. Both the
 * limit and an off switch are read from custom params, so the whole check can be disabled.
 */
package kd.bos.service.botp.track.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.util.botp.CustomParamsUtil;

/**
 * 检查行数据量处理类
 */
public class CheckRowsHandle {

    private static Log log = LogFactory.getLog(CheckRowsHandle.class);


    /**
     * 系统支持回写的默认上限行数
     */
    public static final int BOTP_WRITEBACK_MAX_NUM = 100000;

    /**
     * 检查各关联分录的行数是否超过系统设置的最大值
     */
    public static void checkMoreThanRows(BFTrackerContext trackerContext, DynamicObject[] dataEntities) {

        // The switch is tested before anything else, so a disabled check also skips parsing the
        // bills.
        if (isOff()) {
            return;
        }

        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();

        // Parsing against the target sub main type lets FindByEntityKey return every row of one
        // entity across all bills at once; for example, 3 bills with 40 link-entry rows each count
        // as 120.
        extDataSet.Parse(dataEntities, trackerContext.getTargetSubMainType());

        // The limit applies to each link entity on its own, not to the sum over all items, and the
        // first item over the limit throws before later items are checked.
        for (LinkSetItemElement linkSetItem : trackerContext.getLinkSet().getItems()) {
            compareRows(linkSetItem, extDataSet);
        }

    }

    /**
     * 获取FindByEntityKey取出的对应单据的总个数
     */
    private static int getBillRows(LinkSetItemElement linkSetItem, ExtendedDataEntitySet extDataSet) {
        int rows = 0;

        // A failed lookup is logged and counted as zero rows, so that item passes the check.
        try {
            ExtendedDataEntity[] extEntityRows = extDataSet.FindByEntityKey(linkSetItem.getLinkEntityKey());
            if (extEntityRows != null && extEntityRows.length > 0) {
                rows = extEntityRows.length;
            }
        } catch (Exception e) {
            log.error(e);
        }
        return rows;
    }

    /**
     * 系统支持该次下推回写的单据行数大于系统设置的超过上限数-抛出异常
     */
    private static void compareRows(LinkSetItemElement linkSetItem, ExtendedDataEntitySet extDataSet) {
        int rows = getBillRows(linkSetItem, extDataSet);

        // The limit is read again for every link item rather than once per check.
        int maxNum = getMaxNum();
        // The comparison is strict, so exactly maxNum rows is still allowed.
        if (rows > maxNum) {
            throw new KDBizException(String.format(ResManager.loadKDString("处理的关联分录行(%1$s)行超过了系统处理能力(%2$s)行，请分批执行。", "CheckBillRowsAction_0", "bos-mservice-botp", new Object[0]), rows, maxNum));
        }


    }

    /**
     * 获取系统支持回写的最大单据行数，取值失败或为空则使用系统设定的最大上限数
     * （所有单据都使用该值，则不支持单独拓展）
     */
    private static int getMaxNum() {
        int maxNum = BOTP_WRITEBACK_MAX_NUM;

        String maxNumStr = CustomParamsUtil.getCustomParamsParamByKey("KEY_BOTP_WRITEBACK_MAX_COUNT");
        // Only a non-empty numeric string replaces the default; for example "5000" gives 5000, and
        // an empty or non-numeric value keeps 100000.
        if (StringUtils.isNotEmpty(maxNumStr) && StringUtils.isNumeric(maxNumStr)) {
            maxNum = Integer.parseInt(maxNumStr);
        }
        return maxNum;
    }

    /**
     * 系统参数嵌入，系统是否效验超过上限行数 true 不效验没有上限限制 false效验，有上限限制 默认false
     */
    private static boolean isOff() {
        boolean off = false;
        String offStr = CustomParamsUtil.getCustomParamsParamByKey("KEY_BOTP_WRITEBACK_MAX_COUNT_OFF");
        try {
            // Boolean.parseBoolean gives true only for "true" in any case, and false for null or
            // anything else, so a missing param leaves the check on.
            off = Boolean.parseBoolean(offStr);
        } catch (Exception e) {
            log.error(e);
        }
        return off;
    }


}
