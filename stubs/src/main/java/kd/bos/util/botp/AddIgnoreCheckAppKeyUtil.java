// Stand-in for the platform: whether permission checks ignore the caller's app id.
package kd.bos.util.botp;

public class AddIgnoreCheckAppKeyUtil {
    public static boolean ignoreCheckAppId() {
        return CustomParamsUtil.getBooleanCusParams("botp_ignore_check_appid");
    }
}
