/*
 * Adds the Transfer that a notification concerns to Notification. TransferNotificationBuilder
 * supplies transfer() and overrides build() to return a TransferNotification.
 */
package com.talveno.mobilize.jte.model;

public class TransferNotification extends Notification{
    private Transfer transfer = null;

    public static class TransferNotificationBuilder extends Notification.Builder {

        private Transfer transfer = null;


        /**
         * The inherited setters return Notification.Builder, so call transfer() before them: once
         * they are chained, transfer() is out of reach without a cast.
         */
        public TransferNotificationBuilder transfer(Transfer transfer) {
            this.transfer = transfer;
            return this;
        }

        @Override
        public TransferNotification build() {
            return new TransferNotification(this);
        }
    }

    protected TransferNotification(TransferNotificationBuilder builder) {
        super(builder);
        this.transfer = builder.transfer;
    }

    public Transfer getTransfer() {
        return transfer;
    }
}
