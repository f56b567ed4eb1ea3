/*
 * An UPDATE_AVAILABLE message whose text is the release's name, so clearMessage can drop it by
 * that name.
 */
package com.callelia.cycliqpluskaroo.data.message;

import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;

public class UpdateAvailableMessage extends Message {

    private final ReleaseInfo releaseInfo;

    public UpdateAvailableMessage(ReleaseInfo releaseInfo) {
        super(MessageType.UPDATE_AVAILABLE, releaseInfo.getName());
        this.releaseInfo = releaseInfo;
    }

    public ReleaseInfo getReleaseInfo() {
        return releaseInfo;
    }
}
