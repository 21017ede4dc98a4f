/*
 * Describes one analytics event as a name plus an optional map of parameters. EventBuilder
 * collects the name and parameters, and build() copies them into the event, which AnalyticsTracker
 * then sends.
 */
package com.cyteria.home.companion.analytics;

import java.util.HashMap;

public class AnalyticsEvent {

    private String eventName;
    private HashMap<String, Object> eventParams;

    public AnalyticsEvent() {

    }

    public AnalyticsEvent(EventBuilder builder) {
        eventName = builder.name;
        eventParams = builder.params;
    }

    public String getName() {
        return eventName;
    }

    public HashMap<String, Object> getParams() {
        return eventParams;
    }

    public static class EventBuilder {

        private String name;
        private HashMap<String, Object> params;

        public EventBuilder setName(String eventName) {
            name = eventName;
            return this;
        }

        /**
         * The map is created on the first putParam call, so an event built without parameters has
         * null params. A repeated key keeps only the last value.
         */
        public EventBuilder putParam(String key, Object value) {
            if (params == null) {
                params = new HashMap<>();
            }
            params.put(key, value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(this);
        }
    }
}
