package afrl.phoenix.services.query;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Query;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.repository.AbstractMessageArchiveLogic;
import afrl.phoenix.services.repository.FileRepositoryLogic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers FILE queries from a directory tree with one top-level directory per topic and each
 * stored packet nested below it by UID parts.
 */
public final class FileQueryLogic<O extends Message> extends AbstractMessageArchiveLogic<Query, O> implements QueryServiceLogic<Query, O> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileQueryLogic.class);

    public static final FileFilter DIRECTORY_FILTER = new FileFilter() {

        @Override
        public boolean accept(final File file) {
            return file.isDirectory();
        }
    };

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own. The pattern is millisecond
     * ISO-8601 with a literal Z, interpreted as UTC.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO8601_UTC_FORMATTER = new ThreadLocal<SimpleDateFormat>() {

        @Override
        protected SimpleDateFormat initialValue() {

            final SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));

            return sdfUtc;
        }

    };

    /**
     * This is the cutoff used for "*". Files are kept only when lastModified is strictly greater,
     * so a file whose lastModified reads 0 (as File reports on I/O errors) is skipped even then.
     */
    public static final long BEGINNING_OF_TIME = 0L;

    // Note - all query criteria must be set to uppercase
    public static final String QUERY_TYPE = "FILE";
    /**
     * Expressions take the form KEY=value, for example "UID=<uid>" or "SINCEDATE=*".
     */
    public static final String VALUE = "=";
    public static final String ANY = "*";
    public static final String QUERY_BY_UID = "UID";
    public static final String QUERY_SINCE_DATE = "SINCEDATE";

    private static final int BUFFER_SIZE = 4096;

    private final SimpleDateFormat dateFormat;
    private File repositoryPath;
    private final FileRepositoryLogic.OutputFormat format;

    public FileQueryLogic(final String serviceName, final String repositoryConnectionType, final String repositoryConnectAddress, final FileRepositoryLogic.OutputFormat format) {
        super(serviceName, repositoryConnectionType, repositoryConnectAddress);

        this.dateFormat = ISO8601_UTC_FORMATTER.get();
        this.repositoryPath = new File(repositoryAddresses.get("DEFAULT_REPO_ADDRESS").getAddress());

        // The repository root must exist when the logic is built. A null format throws
        // NullPointerException at the equals call below.
        if (!repositoryPath.exists()) {
            throw new IllegalArgumentException("Repository path must exist!  Not found for:  " + repositoryPath.getAbsolutePath());
        }

        // NOTE message output format has no place here
        if (format.equals(FileRepositoryLogic.OutputFormat.MESSAGE)) {
            throw new IllegalArgumentException("OutputFormat.MESSAGE not supported by this Logic!");
        }
        else {
            this.format = format;
        }

    }

    public FileQueryLogic(final String serviceName, final ClientAddress repositoryAddress, final FileRepositoryLogic.OutputFormat format) {
        super(serviceName, repositoryAddress);

        this.dateFormat = ISO8601_UTC_FORMATTER.get();
        this.repositoryPath = new File(repositoryAddresses.get("DEFAULT_REPO_ADDRESS").getAddress());

        if (!repositoryPath.exists()) {
            throw new IllegalArgumentException("Repository path must exist!  Not found for:  " + repositoryPath.getAbsolutePath());
        }

        // NOTE message output format has no place here
        if (format.equals(FileRepositoryLogic.OutputFormat.MESSAGE)) {
            throw new IllegalArgumentException("OutputFormat.MESSAGE not supported by this Logic!");
        }
        else {
            this.format = format;
        }
    }

    @Override
    public boolean cleanup() {
        return true;
    }

    /**
     * Execute a query against the file repository.  The query is 'SELECT <comparator> FROM <topics>'.  Queries are essentially
     * qualified 'SELECT *'. Only queries for all fields are allowed at this time.  Possible queries are by UID, getting the
     * most recent Messages based on date modified, or getting the beginning of time - and all messages ever posted.
     *
     * @param query query to be executed
     * @return result Set of items matching query
     */
    @Override
    public List<InformationPacket<O>> serviceAction(final Query query) {

        // We found nothing if query is null
        if (query == null) {
            return Collections.emptyList();
        }

        // Check for valid repository type
        if (!QUERY_TYPE.equalsIgnoreCase(repositoryAddresses.get("DEFAULT_REPO_ADDRESS").getType())) {
            return Collections.emptyList();
        }

        // Check for nulls in topics and expression
        if (query.getTopics() == null || query.getExpression() == null) {
            return Collections.emptyList();
        }

        // Check for valid query type
        if (!QUERY_TYPE.equalsIgnoreCase(query.getExpression().getExpressionType())) {
            return Collections.emptyList();
        }

        // Check for null query expression
        if (query.getExpression().getExpression() == null) {
            return Collections.emptyList();
        }

        // split takes a regex, but "=" is literal there. "UID=x" gives ["UID","x"], "UID=" drops
        // the trailing empty part and has length 1, and "UID=a=b" uses only "a".
        final String[] expParts = query.getExpression().getExpression().split(VALUE);

        // The expression must have a value after the '=' separator, otherwise return now!
        if (expParts.length == 1) {
            LOGGER.info("No test value provided in Expression: " + query.getExpression().getExpression());
            return Collections.emptyList();
        }

        // Uppercasing makes the key case-insensitive, so "uid=x" matches QUERY_BY_UID.
        final String comparitor = expParts[0].intern().toUpperCase(); // TODO intern or no intern here?
        final String value = expParts[1];

        // Execute and return results
        if (QUERY_BY_UID.equals(comparitor)) {

            // Response to query with empty topics',
            // we'll search all topics for context
            if (query.getTopics().isEmpty()) {

                // With no topics, every top-level directory is tried as a topic. listFiles returns
                // null if the root cannot be listed.
                final File[] children = repositoryPath.listFiles(DIRECTORY_FILTER);

                if (children == null) {
                    return Collections.emptyList();
                }

                // Returns at the first topic holding the UID. Listing order is unspecified, so
                // which match wins among duplicates is too.
                for (final File topicDirectory : children) {

                    final InformationPacket<O> result = retrieveMessageByTopicAndUid(topicDirectory.getName(), value);

                    if (result != null) {
                        return Collections.singletonList(result);
                    }

                }

            }
            else {

                // Topics are tried in query order. A null or blank topic throws from
                // retrieveMessageByTopicAndUid instead of being skipped.
                for (final String topic : query.getTopics()) {

                    final InformationPacket<O> result = retrieveMessageByTopicAndUid(topic, value);

                    if (result != null) {
                        return Collections.singletonList(result);
                    }

                }

            }

            // SINCEDATE query branch
        }
        else if (QUERY_SINCE_DATE.equals(comparitor)) {

            try {

                if (query.getTopics().isEmpty()) {
                    return collectDateRange(repositoryPath, value);

                }
                else {

                    final List<InformationPacket<O>> results = new ArrayList<>();
                    for (final String topic : query.getTopics()) {
                        final File topicPath = new File(repositoryPath.toString() + "/" + topic);
                        // Topics that normalize outside the repository, such as "../x", are
                        // skipped silently.
                        if (isWithinRepository(topicPath)) {
                            results.addAll(collectDateRange(topicPath, value));
                        }
                    }

                    return results;

                }

            }
            catch (final ParseException e) {
                // A date not matching the pattern is logged and yields an empty list, even if
                // earlier topics already produced results.
                LOGGER.error("Encountered error trying to parse date: " + value);
            }

        }

        return Collections.emptyList();
    }

    /**
     * Topics and UID must be valid, use query or retrieveAll if any other params are needed.
     *
     * @param topic topic of the stored Message being retrieved
     * @param uid uid of the stored Message being retrieved
     *
     * @return requested Message converted to InformationPacket via deserialization
     */
    protected InformationPacket<O> retrieveMessageByTopicAndUid(final String topic, final String uid) {

        Objects.requireNonNull(topic, "Cannot retrieve Message with a NULL topic!");
        if (topic.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot retrieve Message with a blank topic!");
        }

        Objects.requireNonNull(uid, "Cannot retrieve Message with a NULL UID!");
        if (uid.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot retrieve Message with a blank UID!");
        }

        // UIDs with fewer than five dash-separated parts count as not found.
        // "aaaabbbb-cccc-dddd-eeee-ffffffffffff" maps to
        // topic/aaaa/bbbb/cccc/dddd/eeee/ffffffffffff. The first part is halved, with the extra
        // character going to the second half when its length is odd, and parts after the fifth are
        // ignored.
        final String[] subDirectories = uid.split("-");
        if (subDirectories.length < 5) {
            return null;
        }
        final int section1size = subDirectories[0].length() / 2;

        final File file = new File(repositoryPath.toString() + "/" + topic + "/" +
                                   subDirectories[0].substring(0, section1size) + "/" +
                                   subDirectories[0].substring(section1size, subDirectories[0].length()) + "/" +
                                   subDirectories[1] + "/" + subDirectories[2] + "/" +
                                   subDirectories[3] + "/" + subDirectories[4]);

        return isWithinRepository(file) && file.exists() ? deserialize(file) : null;
    }

    private boolean isWithinRepository(final File file) {
        // Both paths are made absolute and normalized, so ".." segments in topic or UID are
        // resolved before the prefix test. Path.startsWith compares whole name elements, so
        // "/repo2" is not under "/repo".
        final Path base = repositoryPath.getAbsoluteFile().toPath().normalize();
        final Path target = file.getAbsoluteFile().toPath().normalize();
        return target.startsWith(base);
    }

    /**
     * Do a time span query
     *
     * @param searchPath top level directory to search
     * @param sinceDate ISO-8601 UTC date, or '*' for all Messages
     *
     * @return List of ALL messages on this topic since the sinceDate
     */
    protected List<InformationPacket<O>> collectDateRange(final File searchPath, final String sinceDate) throws ParseException {

        if (searchPath == null || sinceDate == null) {
            return Collections.emptyList();
        }
        else {
            // "*" means all files. Any other value must match the ISO-8601 UTC pattern, or a
            // ParseException reaches the caller.
            return visitFiles(searchPath, ANY.equals(sinceDate) ? BEGINNING_OF_TIME : dateFormat.parse(sinceDate).getTime());
        }

    }

    /**
     * Recursive depth-first search of file system starting at parent
     *
     * @param parent top level directory to begin the search
     * @param since date to filter files by - only files newer than this timestamp are returned - zero is valid, we will return all files
     *
     * @return all files found at this level plus all files under subdirectories
     */
    private List<InformationPacket<O>> visitFiles(final File parent, final long since) {

        // listFiles returns null when the path is not a directory or cannot be read, which ends
        // that branch with nothing.
        final File[] list = parent.listFiles();

        if (list == null) {
            return Collections.emptyList();

        }
        else {

            final List<InformationPacket<O>> results = new ArrayList<>();

            for (final File file : list) {

                // every directory (its date does not follow the files deeper down) and files newer than requested date
                if (file.isDirectory() || file.lastModified() > since) {

                    if (file.isDirectory()) {
                        results.addAll(visitFiles(file, since));

                    }
                    else {

                        // add the files
                        results.add(deserialize(file));
                    }

                }

            }
            return results;
        }

    }

    /**
     * JSON packets are read as Strings, other formats as byte[]
     *
     * @param file file that must exist to be deserialized
     *
     * @return deserialized InformationPacket from requested file
     */
    protected InformationPacket<O> deserialize(final File file) {

        InformationPacket<O> result = null;

        // Any failure to open, read or parse is logged and returns null. JSON_PACKET content is
        // decoded as UTF-8 text, and every other format is passed as raw bytes.
        try (InputStream input = new FileInputStream(file)) {

            switch (format) {

                case JSON_PACKET:
                    result = InformationPacket.valueOf((new String(toByteArray(input), StandardCharsets.UTF_8)));
                    break;
                default:
                    result = InformationPacket.valueOf(toByteArray(input));
                    break;
            }

        }
        catch (final Exception e) {
            LOGGER.error(e.getLocalizedMessage());
        }

        return result;
    }


    protected byte[] toByteArray(final InputStream input) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[BUFFER_SIZE];

        int read;

        // Reads at most 4096 bytes per call until end of stream. The stream is not closed here.
        while ((read = input.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }

        return baos.toByteArray();
    }

    @Override
    public List<InformationPacket<O>> serviceAction(final List<Query> queryList) {
        // Results are concatenated in list order, and a null list throws NullPointerException.
        final List<InformationPacket<O>> results = new ArrayList<>();
        for (final Query query : queryList) {
            results.addAll(serviceAction(query));
        }
        return results;
    }

    @Override
    public QueryServiceLogic<Query, O> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        // Returns a fresh logic on the same repository address and format.
        return new FileQueryLogic<>(serviceName, repositoryAddresses.get("DEFAULT_REPO_ADDRESS"), format);
    }

    @Override
    public String getRepositoryURI() {
        return repositoryAddresses.get("DEFAULT_REPO_ADDRESS").getAddress().toString();
    }

    @Override
    public String getCurrentQueryId() {
        // do nothing
        return null;
    }

    @Override
    public boolean cancelCurrentQuery(String queryId) {
        // do nothing
        return false;
    }

}
