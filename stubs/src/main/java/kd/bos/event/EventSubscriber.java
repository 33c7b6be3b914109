// Stand-in for the platform: a subscriber of business events.
package kd.bos.event;

public interface EventSubscriber {
    void handleEvent(String eventNumber, String params);
}
