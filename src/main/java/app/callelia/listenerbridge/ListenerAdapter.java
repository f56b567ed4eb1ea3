/*
 * Routes each accepted value to one of three static handlers, chosen by the kind fixed at
 * construction, passing the stored owner and argument along.
 */
package app.callelia.listenerbridge;

import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext;
import com.callelia.cycliqpluskaroo.karoo.battery.BatteryAlertHandler;
import com.callelia.cycliqpluskaroo.karoo.service.listeners.BiDataStreamWeakListenerList;
import com.callelia.cycliqpluskaroo.karoo.service.listeners.KeyedDataStreamWeakListenerList;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ListenerAdapter implements Consumer {
    /**
     * Zero selects the bi-stream list, one the keyed list, and any other value the battery
     * preferences handler.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;

    public ListenerAdapter(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void accept(Object obj) {
        // Kinds zero and one need a BiConsumer; otherwise the value must be a PreferencesView, and
        // owner and argument must match the cast types, or ClassCastException is thrown.
        switch (this.kind) {
            case 0:
                BiDataStreamWeakListenerList.dispatchToListener(this.owner, this.argument, (BiConsumer) obj);
                return;
            case 1:
                KeyedDataStreamWeakListenerList.dispatchToListener(this.owner, this.argument, (BiConsumer) obj);
                return;
            default:
                BatteryAlertHandler.handlePreferences((BatteryAlertHandler) this.owner, (CalleliaPlusKarooExtensionContext) this.argument, (PreferencesView) obj);
                return;
        }
    }
}
