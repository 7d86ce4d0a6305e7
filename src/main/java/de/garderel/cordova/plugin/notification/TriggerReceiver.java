package de.garderel.cordova.plugin.notification;

/**
 * The trigger receiver that the app's manifest registers: builds the
 * notification and shows it.
 */
public class TriggerReceiver extends AbstractTriggerReceiver {

    @Override
    public void onTrigger(Notification notification, boolean updated) {
        notification.show();
    }

    @Override
    public Notification buildNotification(Builder builder) {
        return builder.build();
    }
}
