package afrl.phoenix.services.transformation;

import afrl.phoenix.framework.Service;

import java.util.List;

/**
 * Describes a {@link Service} that transforms input to output.
 *
 * @param <I> Type of input
 * @param <O> Type of output
 *
 */
public interface TransformService<I, O> extends Service{

    /**
     * Performs transformation for a given input object.
     *
     * @param i input {@link I}
     * @return List of output {@link O} transformed from input {@link I}.
     */
    List<O> transform(I i) throws Exception;
}
