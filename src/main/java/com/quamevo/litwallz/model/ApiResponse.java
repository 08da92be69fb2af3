/*
 * Read-only holder of an API answer: a boxed code, a message and a list of name/value pairs that
 * callers search by name.
 */
package com.quamevo.litwallz.model;

import java.util.List;

/**
 * The API's answer to an action (version check, login, follow, user state): a code (200 done,
 * 202 the other outcome, e.g. unfollowed or an update to offer), a message and named values.
 */
public class ApiResponse {
    /**
     * Boxed, so it is null when absent; LoginActivity compares it through
     * Integer.valueOf(200).equals, which gives false rather than throwing on null.
     */
    private Integer code;
    private String message;
    private List<Value> values;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Value> getValues() {
        return values;
    }

    public static class Value {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
