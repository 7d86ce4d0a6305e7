package de.garderel.cordova.plugin.notification;

/**
 * Builds a local notification from its options.
 */
public class Builder {

    private final Options options;

    public Builder(Options options) {
        this.options = options;
    }

    public Notification build() {
        return new Notification(options);
    }
}
