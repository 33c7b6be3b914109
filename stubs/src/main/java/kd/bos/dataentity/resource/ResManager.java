// Stand-in for the platform: localized text; this stand-in carries only the default (Chinese) texts.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String getLanguage() {
        return "zh_CN";
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
