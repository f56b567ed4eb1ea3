/*
 * Marker subtype of IPostUpdateAction with no added methods, still usable as a lambda.
 */
package com.callelia.cycliqpluskaroo.update.post.actions;

@FunctionalInterface
public interface IPreInitPostUpdateAction extends IPostUpdateAction {}
