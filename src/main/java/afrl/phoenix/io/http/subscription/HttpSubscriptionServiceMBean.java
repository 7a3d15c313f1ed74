/*
 * Management interface joining the Service lifecycle and subscription management with the
 * service's HTTP address.
 */
package afrl.phoenix.io.http.subscription;

import afrl.phoenix.framework.Service;
import afrl.phoenix.services.subscription.SubscriptionManager;

public interface HttpSubscriptionServiceMBean extends Service, SubscriptionManager {

    String getServiceAddress();
}
