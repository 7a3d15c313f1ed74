/*
 * Declares a query entity's accessors: source and consumer addresses, topics, expression, and
 * limits on returned message count and size.
 */
package afrl.phoenix.core;

import afrl.phoenix.framework.Entity;

import java.util.Set;

public interface Query extends Entity, Data
{
    public ClientAddress getSource();

    public Set<ClientAddress> listConsumers();

    public Set<String> getTopics();

    public Expression getExpression();

    public int getMaxMessagesToReturn();

    public int getMaxMessageSizeInBytes();

}
