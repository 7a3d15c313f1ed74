/*
 * Keeps subscriptions in a concurrent map keyed by each subscription's own ID and answers the
 * lookups made against them. Register, pause, resume, a removal that finds its ID, and clear each
 * call changed. changed stamps the time and issues a fresh random state identifier, so a reader
 * that compares identifiers can tell its view is out of date. The precept and availability flags
 * are plain volatile switches, and archiving or retrieving precepts throws
 * UnsupportedOperationException.
 */
package afrl.phoenix.services.subscription;

import afrl.phoenix.core.Subscription;
import afrl.phoenix.util.TerminationTimeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe, in-memory {@link SubscriptionManager}.
 *
 */
public final class SimpleSubscriptionManager implements SubscriptionManager {

    private final String id;
    /**
     * Entries are keyed by Subscription.getID(), so registering a second subscription with the
     * same ID replaces the first.
     */
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * A new random UUID is set on every change. Readers compare it between reads to detect
     * changes.
     */
    private volatile String stateIdentifier;
    private volatile long lastUpdateMillis;
    private volatile boolean preceptsEnabled = true;
    private volatile boolean available = true;

    public SimpleSubscriptionManager(String id) {
        Objects.requireNonNull(id, "Manager ID cannot be NULL!");
        this.id = id;
        // A new manager gets a state identifier and timestamp straight away, so getStateIdentifier
        // never returns null.
        changed();
    }

    /**
     * The time is written before the identifier. Each field is volatile on its own, so a reader
     * can see one already updated and the other not yet.
     */
    private void changed() {
        lastUpdateMillis = System.currentTimeMillis();
        stateIdentifier = UUID.randomUUID().toString();
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String getMangerPolicy() {
        return "An in-memory Subscription Manager.";
    }

    @Override
    public void shutdown() {
        // Only clears the availability flag. Registered subscriptions remain and every method
        // keeps working.
        available = false;
    }

    @Override
    public String getPreceptsDocument() {
        return "";
    }

    @Override
    public void setPreceptsEnabled(boolean enable) {
        preceptsEnabled = enable;
    }

    @Override
    public boolean isPreceptsEnabled() {
        return preceptsEnabled;
    }

    @Override
    public boolean archivePrecepts() {
        throw new UnsupportedOperationException("Not implemented in Simple Subscription Manager!");
    }

    @Override
    public boolean retrievePreceptsFromArchive() {
        throw new UnsupportedOperationException("Not implemented in Simple Subscription Manager!");
    }

    @Override
    public String getStateIdentifier() {
        return stateIdentifier;
    }

    @Override
    public String registerSubscription(Subscription subscription) {
        if (subscription == null) {
            // A null subscription is not an error: nothing is registered and the empty string
            // comes back, as the interface documents.
            return "";
        }
        subscriptions.put(subscription.getID(), subscription);
        changed();
        return subscription.getID();
    }

    @Override
    public List<String> registerSubscriptions(Collection<Subscription> subscriptions) {
        // IDs come back in the collection's iteration order, with an empty string for each null
        // element.
        List<String> uids = new ArrayList<>(subscriptions.size());
        for (Subscription subscription : subscriptions) {
            uids.add(registerSubscription(subscription));
        }
        return uids;
    }

    @Override
    public boolean pauseSubscription(String subscriptionId) {
        return setPaused(subscriptionId, true);
    }

    @Override
    public boolean resumeSubscription(String subscriptionId) {
        return setPaused(subscriptionId, false);
    }

    private boolean setPaused(String subscriptionId, boolean paused) {
        // computeIfPresent swaps in the result of pause atomically. An unknown ID yields null and
        // changes nothing, so no new state identifier is issued.
        Subscription updated = subscriptions.computeIfPresent(subscriptionId, (uid, sub) -> sub.pause(paused));
        if (updated != null) {
            changed();
        }
        return updated != null;
    }

    @Override
    public boolean unregisterSubscription(String subscriptionId) {
        boolean removed = subscriptions.remove(subscriptionId) != null;
        if (removed) {
            changed();
        }
        return removed;
    }

    @Override
    public boolean unregisterSubscriptions(Collection<String> subscriptionIds) {
        // Every ID is tried even after one misses, because &= does not short-circuit. The result
        // is true only when all IDs were found, and true for an empty collection.
        boolean all = true;
        for (String subscriptionId : subscriptionIds) {
            all &= unregisterSubscription(subscriptionId);
        }
        return all;
    }

    @Override
    public boolean unregisterAllSubscriptions() {
        // A new state identifier is issued even when the map was already empty.
        subscriptions.clear();
        changed();
        return true;
    }

    @Override
    public List<Subscription> getAllSubscriptions() {
        // Returns a copy, so callers can't change the map through it.
        return new ArrayList<>(subscriptions.values());
    }

    @Override
    public Subscription getSubscription(String subscriptionId) {
        return subscriptions.get(subscriptionId);
    }

    @Override
    public Set<Subscription> getSubscriptionsByType(String subscriptionType) {
        Set<Subscription> result = new HashSet<>();
        for (Subscription sub : subscriptions.values()) {
            // Expression types are compared with equals, so the match is exact and case-sensitive.
            if (sub.getExpression().getExpressionType().equals(subscriptionType)) {
                result.add(sub);
            }
        }
        return result;
    }

    @Override
    public Set<Subscription> getSubscriptionsForTopic(String informationTopic) {
        Set<Subscription> result = new HashSet<>();
        for (Subscription sub : subscriptions.values()) {
            // An empty topic set matches every topic. For example, topics {} matches "weather"
            // while {"news"} does not.
            if (sub.getTopics().isEmpty() || sub.getTopics().contains(informationTopic)) {
                result.add(sub);
            }
        }
        return result;
    }

    @Override
    public int getNumberOfSubscriptions() {
        return subscriptions.size();
    }

    @Override
    public long getLastUpdateMillis() {
        return lastUpdateMillis;
    }

    @Override
    public String getLastUpdateISO8601() {
        return TerminationTimeHelper.getMillisecondsAsISO8601(lastUpdateMillis);
    }
}
