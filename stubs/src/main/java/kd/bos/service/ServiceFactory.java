// Stand-in for the platform: service lookup; the attachment service counts references per path.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.attachment.IAttachmentService;

public class ServiceFactory {
    private static final Map<String, Integer> REF_COUNTS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(IAttachmentService.class, (IAttachmentService) path -> REF_COUNTS.merge(path, 1, Integer::sum));
    }

    public static Object getService(Class<?> serviceClass) {
        return SERVICES.get(serviceClass);
    }

    /** How often an attachment path has been referenced. */
    public static int getRefCount(String path) {
        return REF_COUNTS.getOrDefault(path, 0);
    }
}
