package afrl.phoenix.services.repository;

import afrl.phoenix.core.Query;
import afrl.phoenix.framework.Service;

import java.util.List;

/**
 * A repository is a component that provides a method for searching and storing information
 * retained in a central location, which is often different than where the information is produced.
 * 
 *
 * @param <I> type of information used by the repository.
 */
public interface RepositoryService<I> extends Service {

    /**
     * Archive records satisfying a query.
     *
     * @param query An expressed set of criteria for filtering data.
     * @throws Exception If an error occurs querying the repository.
     */
    int archiveRecords(final Query query) throws Exception;

    /**
     * Delete records satisfying a query.
     *
     * @param query An expressed set of criteria for selecting data.
     * @throws Exception If an error occurs querying the repository.
     */
    int deleteRecords(final Query query) throws Exception;

    /**
     * Store records.
     *
     * @param information a list of information to store.
     * @throws Exception If an error occurs updating the repository.
     */
    void insert(final List<I> information) throws Exception;
}
