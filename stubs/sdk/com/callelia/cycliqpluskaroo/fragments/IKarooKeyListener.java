/*
 * Merge shim, branch "settings" only: issue #7 writes the real fragments.IKarooKeyListener in
 * src/main/java, whose copy replaces this one when the sources are staged. Delete at the merge.
 */
package com.callelia.cycliqpluskaroo.fragments;

import com.callelia.cycliqpluskaroo.data.input.KarooKey;

public interface IKarooKeyListener {
    boolean onKarooKeyPressed(KarooKey key);
}
