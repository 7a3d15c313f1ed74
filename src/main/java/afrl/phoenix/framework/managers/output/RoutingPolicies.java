/*
 * Supplies a typed "no routing policy" value: NONE is null, and none() returns it cast to the
 * caller's message type.
 */
package afrl.phoenix.framework.managers.output;

import afrl.phoenix.information.messages.Message;

public final class RoutingPolicies {

    public static final RoutingPolicy<?> NONE = null;
    
    @SuppressWarnings("unchecked")
    public static <O extends Message> RoutingPolicy<O> none() {
        return (RoutingPolicy<O>) NONE;
    }

    /**
     * Should never be instantiated.
     */
    private RoutingPolicies() {
    }
}
