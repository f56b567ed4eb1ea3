package app.callelia.messagebridge;

import com.callelia.cycliqpluskaroo.karoo.service.messages.CustomMessageClient;

import java.util.function.Consumer;

/**
 * Runnable that hands callback to one of three client methods, chosen by kind.
 */
public final class MessageClientTask implements Runnable {
    public final int kind;
    public final CustomMessageClient client;
    public final Consumer callback;

    /**
     * The selector comes last here, unlike the field order.
     */
    public MessageClientTask(CustomMessageClient client, Consumer callback, int type) {
        this.kind = type;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CustomMessageClient.deliverToConsumer(this.client, this.callback);
                return;
            case 1:
                CustomMessageClient.notifyConsumer(this.client, this.callback);
                return;
            // Any kind other than 0 or 1 forwards.
            default:
                CustomMessageClient.forwardToConsumer(this.client, this.callback);
                return;
        }
    }
}
