/*
 * A single EventTag, fixed at construction, tells subscribers which event this is.
 */
package ltd.hyct.examaia.core;

/**
 * EventBus 通用事件，以 EventTag 区分
 */
public class MyEvent {
    private EventTag tag;

    public MyEvent(EventTag tag) {
        this.tag = tag;
    }

    public EventTag getTag() {
        return tag;
    }
}
