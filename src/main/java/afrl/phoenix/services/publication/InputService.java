package afrl.phoenix.services.publication;

import afrl.phoenix.core.Data;
import afrl.phoenix.framework.Service;

/**
 * A <i>Service</i> that produces some {@link Data}.
 */
public interface InputService<D extends Data> extends Service { }
