/*
 * Whether the links that tracking removes are written to the log (custom parameter
 * KEY_BOTP_LINK_LOG_OPEN).
 */
package kd.bos.service.botp.track;

import kd.bos.util.botp.CustomParamsUtil;

public class SaveBotpLinkLog {
    public boolean isBotpLinkLogOpen() {
        return CustomParamsUtil.getBooleanCusParams("KEY_BOTP_LINK_LOG_OPEN");
    }
}
