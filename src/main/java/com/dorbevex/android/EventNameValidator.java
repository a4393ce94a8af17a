package com.dorbevex.android;

/**
 * Checks event names before they are logged.
 */
class EventNameValidator {

    private EventNameValidator() {
    }

    /**
     * @return the name, or null when it is null or blank and so cannot be logged
     */
    static String validateEventName(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        return name;
    }
}
