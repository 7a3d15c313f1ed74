/*
 * Management interface joining query operations, service management and output control, plus the
 * logic's repository URI.
 */
package afrl.phoenix.services.query;

import afrl.phoenix.framework.ManagedService;
import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.information.messages.Message;

public interface ConfigurableQueryServiceMBean<O extends Message> extends QueryService<O>, ManagedService, OutputController {

    String getRepositoryURI();
}
