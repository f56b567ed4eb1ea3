/*
 * Callback interface whose one method receives the latest release's ReleaseInfo.
 */
package com.callelia.cycliqpluskaroo.update.background;

import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;

public interface IUpdateCheckerListener {
    void onNewUpdateAvailable(ReleaseInfo latestRelease);
}
