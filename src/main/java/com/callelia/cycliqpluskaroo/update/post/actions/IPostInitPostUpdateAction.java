/*
 * Marker subtype of IPostUpdateAction that adds no methods, only a distinct type.
 */
package com.callelia.cycliqpluskaroo.update.post.actions;

@FunctionalInterface
public interface IPostInitPostUpdateAction extends IPostUpdateAction {
}
