package afrl.phoenix.services.subscription;

import afrl.phoenix.core.Subscription;
import afrl.phoenix.framework.managers.PreceptManager;

import java.util.List;
import java.util.Set;

/**
 * Read access to the registered {@link Subscription}s, as the brokers use it.
 * The state identifier changes whenever the subscriptions change.
 *
 */
public interface SubscriptionRetrievalInterface extends PreceptManager {

    /**
     * A snapshot of the subscriptions at the time of the call.
     */
    List<Subscription> getAllSubscriptions();

    /**
     * @param subscriptionId the UID of the subscription.
     * @return the subscription, or NULL if none has that UID.
     */
    Subscription getSubscription(String subscriptionId);

    /**
     * @param subscriptionType an expression type, e.g. TOPIC, REGEX or XPATH.
     * @return the subscriptions whose expression is of that type.
     */
    Set<Subscription> getSubscriptionsByType(String subscriptionType);

    /**
     * @param informationTopic a topic.
     * @return the subscriptions that list the topic, or that list none (any
     *         topic).
     */
    Set<Subscription> getSubscriptionsForTopic(String informationTopic);

    int getNumberOfSubscriptions();

    /**
     * Milliseconds since the epoch of the last change.
     */
    long getLastUpdateMillis();

    String getLastUpdateISO8601();
}
