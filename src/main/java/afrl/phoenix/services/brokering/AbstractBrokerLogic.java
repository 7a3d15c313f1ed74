package afrl.phoenix.services.brokering;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Expression;
import afrl.phoenix.core.Subscription;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.subscription.SubscriptionRetrievalInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Superclass for all Broker implementations to provide basic logic for cached
 * expressions.
 */
public abstract class AbstractBrokerLogic<M extends Message> implements BrokeringServiceLogic<M> {

    private final String expressionType;
    private final SubscriptionRetrievalInterface subscriptionManager;
    private String lastSubManagerState = "";
    private String serviceName;
    /**
     * Maps each topic (the empty string for subscriptions without topics) to
     * the expressions subscribed on it and the clients of each expression.
     */
    protected final Map<String, Map<Expression, Set<ClientAddress>>> cachedExpressions = new HashMap<>();

    /**
     * Constructor for initializing the Broker.
     *
     * @param serviceName The name of the service
     * @param expressionType BrokeringLogic based on expression type
     * @param subscriptionManager The source of subscriptions
     */
    public AbstractBrokerLogic(String serviceName, String expressionType,
            SubscriptionRetrievalInterface subscriptionManager) {
        // setServiceName is final, so calling it from the constructor cannot run a subclass
        // override before that subclass's fields are set.
        setServiceName(serviceName);
        Objects.requireNonNull(expressionType, "Cannot initialize BrokerLogic with Expression Type of NULL!");
        String tempExpressionType = expressionType.trim();
        if (tempExpressionType.isEmpty()) {
            throw new IllegalArgumentException("Cannot initialize BrokerLogic with Expression Type that is blank!");
        }
        this.expressionType = tempExpressionType;
        Objects.requireNonNull(subscriptionManager, "Cannot initialize BrokerLogic with SubscriptionRetrievalInterface of NULL!");
        this.subscriptionManager = subscriptionManager;
    }

    @Override
    public final void setServiceName(String serviceName) {
        Objects.requireNonNull(serviceName, "Cannot configure BrokerLogic with Service Name of NULL!");
        String tempServiceName = serviceName.trim();
        if (tempServiceName.isEmpty()) {
            throw new IllegalArgumentException("Cannot configure BrokerLogic with Service Name that is blank!");
        }
        this.serviceName = tempServiceName;
    }

    /**
     * The service name
     *
     * @return the service name
     */
    public final String getServiceName() {
        return serviceName;
    }

    /**
     * The subscription retrieval interface.
     *
     * @return the subscription retrieval interface
     */
    public final SubscriptionRetrievalInterface getSubscriptions() {
        return subscriptionManager;
    }

    /**
     * A method for validating the packet in some way before evaluation
     *
     * Subclasses may use this to immediately reject some given packet without
     * further evaluation.
     *
     * @param packet The packet to validate
     * @return True if ready for further evaluation; False otherwise
     */
    protected abstract boolean validatePacketForEvaluation(InformationPacket<M> packet);

    /**
     * The evaluation method for a given expression and input.
     *
     * Subclasses should implement this with whatever evaluation of an
     * expression is desired.
     *
     * @param expression The expression
     * @param packet The packet to evaluate
     * @return If the predicate based on packet evaluates to true.
     */
    protected abstract boolean evaluate(Expression expression, InformationPacket<M> packet);

    @Override
    public final InformationPacket<M> serviceAction(InformationPacket<M> packet) {
        // A packet that fails validation is returned unchanged, with no consumers added and no
        // subscription refresh.
        if (validatePacketForEvaluation(packet)) {
            //retrieve once per packet exactly
            retrieveLatestSubscriptions();
            //select out of expressions for the packet's topic
            Map<Expression, Set<ClientAddress>> topicExpressions = cachedExpressions.get(packet.getInformation().getTopic());
            if (topicExpressions != null) {
                for (Map.Entry<Expression, Set<ClientAddress>> expressionTuple : topicExpressions.entrySet()) {
                    if (evaluate(expressionTuple.getKey(), packet)) {
                        // Consumers build up across every matching expression, so one packet can
                        // collect clients from several topic and topicless subscriptions.
                        packet.addConsumers(expressionTuple.getValue());
                    }
                }
            }

            //select out of any expressions with no topic
            Map<Expression, Set<ClientAddress>> topiclessExpressions = cachedExpressions.get("");
            if (topiclessExpressions != null) {
                for (Map.Entry<Expression, Set<ClientAddress>> expressionTuple : topiclessExpressions.entrySet()) {
                    if (evaluate(expressionTuple.getKey(), packet)) {
                        packet.addConsumers(expressionTuple.getValue());
                    }
                }
            }
        }
        return packet;
    }

    /**
     * Retrieves any new subscriptions.
     */
    protected final void retrieveLatestSubscriptions() {
        //Only acquire the subscriptions if they are available!
        if (subscriptionManager.isAvailable() && subscriptionManager.isPreceptsEnabled()) {
            String currentSubManagerState = subscriptionManager.getStateIdentifier();
            // The cache is rebuilt only when the state identifier changes, so unchanged
            // subscriptions cost one string comparison per packet.
            if (!lastSubManagerState.equals(currentSubManagerState)) {
                //new subscriptions, clear cache and add them back
                rebuildExpressionCache();
                // The new state is recorded only after a rebuild completes. If the rebuild throws,
                // the next packet tries again.
                lastSubManagerState = currentSubManagerState;
            }
        }
    }

    /**
     * Paused subscriptions and subscriptions whose topic set is null are left out. An empty topic
     * set files the subscription under "", so it is tested against packets of every topic.
     */
    private void rebuildExpressionCache() {
        cachedExpressions.clear();
        for (Subscription sub : subscriptionManager.getSubscriptionsByType(expressionType)) {
            if (!sub.isPaused()) {
                Set<String> topics = sub.getTopics();
                if (topics != null) {
                    if (topics.isEmpty()) {
                        storeExpressionsByTopic("", sub);
                    } else {
                        for (String topic : topics) {
                            storeExpressionsByTopic(topic, sub);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the subscription's expression and consumers under the given topic.
     *
     * @param topic The topic key
     * @param sub The subscription to store
     */
    private void storeExpressionsByTopic(String topic, Subscription sub) {

        Map<Expression, Set<ClientAddress>> topicMap = cachedExpressions.get(topic);
        if (topicMap == null) {
            topicMap = new HashMap<>();
            cachedExpressions.put(topic, topicMap);
        }

        // Expression is a HashMap key, so subscriptions with equal expressions on one topic share
        // a single client set holding all their consumers.
        Set<ClientAddress> clients = topicMap.get(sub.getExpression());
        if (clients == null) {
            clients = new HashSet<>();
        }
        clients.addAll(sub.listConsumers());
        // The put is needed when the set was just created. For an existing set it only re-stores
        // the same set.
        topicMap.put(sub.getExpression(), clients);
    }

    @Override
    public final List<InformationPacket<M>> serviceAction(List<InformationPacket<M>> informationList) {
        // Packets are brokered in place, and the same list instance is returned.
        for (InformationPacket<M> packet : informationList) {
            serviceAction(packet);
        }
        return informationList;
    }

    @Override
    public abstract OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException;

    @Override
    public boolean cleanup() {
        cachedExpressions.clear();
        return true;
    }
}
