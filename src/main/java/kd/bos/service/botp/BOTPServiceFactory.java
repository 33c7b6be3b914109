/*
 * Hands out the project's service implementations by interface: a new instance for every call.
 */
package kd.bos.service.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.IBFTrackerEngineProxy;

public class BOTPServiceFactory {
    private static final Map<Class<?>, Class<?>> PROTOTYPES = new HashMap<>();

    static {
        PROTOTYPES.put(IBFTrackerEngineProxy.class, BFTrackerEngine.class);
    }

    /**
     * Each call builds a new instance of the class mapped to the interface, through its
     * no-argument constructor. A reflective failure is rethrown as IllegalStateException. For an
     * unmapped interface the map returns null, so the call throws NullPointerException instead.
     */
    public static Object getPrototypeService(Class<?> type) {
        try {
            return PROTOTYPES.get(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + type.getName(), e);
        }
    }
}
