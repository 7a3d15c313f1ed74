package afrl.phoenix.services.repository;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Data;
import afrl.phoenix.framework.logic.ServiceLogic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This is the abstract version of a message archive logic meant to be overloaded.
 *
 * @param <I> input Data type.
 * @param <O> output Data Type.
 */
public abstract class AbstractMessageArchiveLogic<I extends Data, O extends Data> implements ServiceLogic<I, O> {

    /**
     * The key under which a single repository address is stored.
     */
    public static final String DEFAULT_REPO_ADDRESS = "DEFAULT_REPO_ADDRESS";
    /**
     * Name of the service instance.
     */
    protected String serviceName;
    /**
     * Addresses of the repository services.
     */
    protected Map<String, ClientAddress> repositoryAddresses = new HashMap<>();

    public AbstractMessageArchiveLogic(final String serviceName, final String repositoryConnectionType,
                                       final String repositoryConnectAddress) {
        this(serviceName, ClientAddress.builder(repositoryConnectionType, repositoryConnectAddress).build());
    }

    public AbstractMessageArchiveLogic(final String serviceName, final ClientAddress repositoryAddress) {
        // A single address is stored under DEFAULT_REPO_ADDRESS.
        this(serviceName, Collections.singletonMap(DEFAULT_REPO_ADDRESS, repositoryAddress));
    }

    /**
     * Constructor.
     *
     * @param serviceName         services name.
     * @param repositoryAddresses the connection address(es) of the repositories; may be NULL.
     */
    public AbstractMessageArchiveLogic(final String serviceName, final Map<String, ClientAddress> repositoryAddresses) {
        // setServiceName is final, so this call from the constructor cannot reach a subclass
        // override.
        setServiceName(serviceName);
        if (repositoryAddresses != null) {
            // The addresses are copied into this object's own map, so later changes to the
            // caller's map have no effect here. A null map leaves the map empty.
            this.repositoryAddresses.putAll(repositoryAddresses);
        }
    }


    @Override
    public final void setServiceName(final String serviceName) {
        Objects.requireNonNull(serviceName, "Cannot configure AbstractMessageArchiveLogic" +
                " for with Service Name of NULL!");
        // The trimmed name is what gets stored, e.g. "  repo1 " becomes "repo1".
        final String tempServiceName = serviceName.trim();
        if (tempServiceName.isEmpty()) {
            throw new IllegalArgumentException("Cannot configure AbstractMessageArchiveLogic with" +
                    " Service Name that is blank!");
        }
        this.serviceName = tempServiceName;

    }
}
