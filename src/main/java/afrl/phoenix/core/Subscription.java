package afrl.phoenix.core;

import afrl.phoenix.framework.AttributeValueRetriever;
import afrl.phoenix.framework.Entity;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

/**
 * A registered request for data related to a topic of interest. Includes the
 * methods to interact with the {@link SubscriptionManager}.
 *
 */
public interface Subscription extends Entity, Data, AttributeValueRetriever, ExpiringElement
{
    /**
     * The JSON form uses the generic "application/json" type, not the vendor type
     * Mime.NIMBLE_SUBSCRIPTION_JSON. A reader matching on MIME strings must expect this plain
     * value.
     */
    public static final String JSON_MIME = MetadataConstants.Mime.JSON;
    /**
     * The MessagePack form uses the vendor type "application/afrl-nimble-subscription+msgpack",
     * which differs from the JSON form in both subtype and suffix.
     */
    public static final String MSG_PACK_MIME = MetadataConstants.Mime.MessagePack.NIMBLE_SUBSCRIPTION_MSGPACK;
    /**
     * The charset for the JSON text form. UTF-8 is the same charset TextMediaTypes registers for
     * the bare "application/json" type, so both lookups agree.
     */
    public static final Charset MIME_CHARSET = StandardCharsets.UTF_8;
    /**
     * A Subscription indicating that any Topic is requested.
     */
    public final static Set<String> ANY_TOPIC = Collections.emptySet();

    /**
     * Determines if this subscription is currently paused. Data will stop
     * arriving from the source(s) specified by this subscription while the
     * subscription is paused.
     *
     * @return whether the subscription is paused.
     */
    public boolean isPaused();

    /**
     * Sets the pause state of the subscription. This can be used to update a
     * subscription that is considered thread-safe. This may result in a
     * wrappered subscription that mimics the passed subscription with the
     * provided state.
     *
     * @param paused set to true to pause the subscription. The subscription is
     * unpaused if set to false.
     * @return a new version if required or NULL if no change.
     */
    public Subscription pause(boolean paused);

    /**
     * A {@link ClientAddress} referring to Phoenix Service or Client from which
     * this {@link Subscription} originated from.
     *
     * @return Source of the Subscription.
     */
    public ClientAddress getSubscriptionSource();

    /**
     * A Set of Topics associated with this subscription. Any {@link Data}
     * matching one of these topics will be considered when evaluating the
     * regular expression provided by this subscription. A topic starting with a
     * '-' or '!' will be excluded from the subscription. If the Set contains a
     * topic only with any number of '-' and '!' prefixes, then the Subscription
     * is considered to be set to any Topic.
     *
     * This value is retrieved as a pointer to the underlying structure and thus
     * should be treated as read-only data.
     *
     * @return a Set of Topics which incoming Data is compared against before
     * evaluating the regular expression.
     * @see ExpressionEvaluator
     */
    public Set<String> getTopics();

    /**
     * An {@link Expression} defining the constraints for the Data that will be
     * delivered via this Subscription.
     *
     * @return Expression of constraints that must be met.
     * @see ExpressionEvaluationPlugin
     */
    public Expression getExpression();

    /**
     * The list of {@link ClientAddress} which defining the delivery locations
     * of Data matching this Subscription.
     *
     * @return list consumer {@link ClientAddress} for Data matching this
     * Subscription.
     */
    public Set<ClientAddress> listConsumers();

    /**
     * The last changed date in ISO8601 date-time format
     * (yyyy-MM-dd'T'HH:mm:ss.SSSZ).
     *
     * @return The last changed date in ISO8601 date-time format.
     */
	public String getChangedDateAsISO8601();

    /**
     * The last changed date in Java time format.
     *
     * @return The last changed date in Java time format
     */
	public long getChangedDateAsMilliseconds();
}
