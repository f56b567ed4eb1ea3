/*
 * Functional interface for one action run against a non-null PostUpdateContext, returning nothing,
 * so lambdas can implement it.
 */
package com.callelia.cycliqpluskaroo.update.post.actions;

import androidx.annotation.NonNull;

import com.callelia.cycliqpluskaroo.update.post.PostUpdateContext;

@FunctionalInterface
public interface IPostUpdateAction {
    void execute(@NonNull PostUpdateContext ctx);
}
