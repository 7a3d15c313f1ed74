package afrl.phoenix.services.subscription;

import afrl.phoenix.core.Subscription;

import java.util.Collection;
import java.util.List;

/**
 * Registers, pauses, resumes and removes {@link Subscription}s.
 *
 */
public interface SubscriptionManager extends SubscriptionRetrievalInterface {

    /**
     * @param subscription the subscription to register under its own UID.
     * @return the UID, or an empty String if nothing was registered.
     */
    String registerSubscription(Subscription subscription);

    /**
     * Returns one UID per subscription, in input order.
     */
    List<String> registerSubscriptions(Collection<Subscription> subscriptions);

    boolean pauseSubscription(String subscriptionId);

    boolean resumeSubscription(String subscriptionId);

    /**
     * @param subscriptionId the UID of the subscription.
     * @return false if no subscription has that UID.
     */
    boolean unregisterSubscription(String subscriptionId);

    /**
     * Returns true only if every UID was removed.
     */
    boolean unregisterSubscriptions(Collection<String> subscriptionIds);

    boolean unregisterAllSubscriptions();
}
