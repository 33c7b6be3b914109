// Stand-in for the platform: the business event service; publishing hands the event to its subscribers on the caller's thread.
package kd.bos.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventService {
    private static final Map<String, List<EventSubscriber>> SUBSCRIBERS = new ConcurrentHashMap<>();

    public static void subscribe(String eventNumber, EventSubscriber subscriber) {
        SUBSCRIBERS.computeIfAbsent(eventNumber, k -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public static void publish(String eventNumber, String params) {
        for (EventSubscriber subscriber : SUBSCRIBERS.getOrDefault(eventNumber, new CopyOnWriteArrayList<>())) {
            subscriber.handleEvent(eventNumber, params);
        }
    }
}
