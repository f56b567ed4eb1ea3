/*
 * Single-method callback that receives one Message, with no DeviceId attached.
 */
package com.callelia.cycliqpluskaroo.services.callbacks;

import com.callelia.cycliqpluskaroo.data.message.Message;

public interface IMessageCallback {
    void onMessage(Message message);
}
