/*
 * Stand-in for the middleware health API's Health, which is served nowhere: UP or DOWN and its
 * details in the order they were added.
 */
package com.alibaba.middleware.health;

import java.util.LinkedHashMap;
import java.util.Map;

public class Health {

    public enum Status {
        UP, DOWN
    }

    private final Status status;

    private final Map<String, Object> details;

    private Health(Status status, Map<String, Object> details) {
        this.status = status;
        this.details = details;
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return status + " " + details;
    }

    public static class Builder {

        private Status status = Status.UP;

        private final Map<String, Object> details = new LinkedHashMap<String, Object>();

        public Builder withDetail(String key, Object value) {
            details.put(key, value);
            return this;
        }

        public Builder up() {
            status = Status.UP;
            return this;
        }

        public Builder down() {
            status = Status.DOWN;
            return this;
        }

        public Health build() {
            return new Health(status, new LinkedHashMap<String, Object>(details));
        }
    }
}
