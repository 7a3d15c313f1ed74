/*
 * Stores incoming information packets in an H2 database that is reached through the JDBC URL held
 * in a repository client address. The constructor opens one connection and creates the
 * client-address table if it is missing. It then creates either the full-packet table or the
 * metadata table, depending on the store mode, and prepares that table's insert statement. For
 * each packet, serviceAction turns the packet's source into a surrogate key in the client table:
 * it looks the source up, inserts it if absent, and looks it up again if the insert gives nothing
 * back. It then writes one row that references that key. getLogic builds a new instance with its
 * own connection from the same settings, and cleanup closes the statements and then the
 * connection.
 */
package afrl.phoenix.services.repository;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository logic whose input and output types are both InformationPacket<M>: each packet is
 * handed back unchanged after its row is written, or after a write failure is logged.
 */
public final class H2RepoLogic<M extends Message> implements RepositoryServiceLogic<M, M> {

    private static final Logger LOGGER = LoggerFactory.getLogger(H2RepoLogic.class);

    public static final String JDBC_PREFIX = "jdbc:h2:file:";
    /**
     * Attribute names looked up on the repository address; when present, their values become the
     * data source's user name and password.
     */
    public static final String USER = "USER";
    public static final String PASSWORD = "PASSWORD";

    /**
     * The table names are compared in upper case against the database's table list, because H2
     * stores unquoted identifiers in upper case.
     */
    public static final String INFORMATION_METADATA_TABLE = "InformationMetadata";
    public static final String INFORMATION_PACKET_TABLE = "InformationPackets";

    /* Columns for InformationPackets & InformationMetadata tables.
    Index of each column is used to set/get PreparedStatement data */
    public static final String SUR_ID = "SUR_ID";
    public static final String UID = "UID";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String TOPIC = "TOPIC";
    public static final String MIME = "MIME";
    public static final String FORMAT = "FORMAT";
    public static final String SOURCEID = "SOURCEID";
    public static final String PACKET_JSON = "PACKET_JSON";
    public static final String ARCHIVE_URI = "ARCHIVE_URI";
    public static final String ARCHIVE_FORMAT = "ARCHIVE_FORMAT";

    /* Indices up InformationPacket table */
    private static final int ID_IDX = 1;
    /**
     * Each index is one past the previous one, so ID_IDX=1 gives TIMESTAMP 2, TOPIC 3, MIME 4,
     * FORMAT 5, JSON 6 and SRC 7. These match the seven placeholders in PACKET_INSERT_PATTERN;
     * SUR_ID takes a NULL literal and no index.
     */
    private static final int TIMESTAMP_IDX = ID_IDX + 1;
    private static final int TOPIC_IDX = TIMESTAMP_IDX + 1;
    private static final int MIME_IDX = TOPIC_IDX + 1;
    private static final int FORMAT_IDX = MIME_IDX + 1;
    private static final int JSON_IDX = FORMAT_IDX + 1;
    private static final int SRC_IDX = JSON_IDX + 1;

    /* Indices up InformationMetadata table */
    private static final int DATA_URI_IDX = 6;
    private static final int DATA_MIME_IDX = 7;
    private static final int METADATA_SRC_IDX = 8;

    /* Indices for Client Addresses table */
    private static final int TYPE_IDX = 1;
    private static final int SRC_ADDR_IDX = 2;
    private static final int CREDENTIALS_IDX = 3;


    /**
     * SOURCEID is a foreign key to ClientAddresses.SUR_ID, so the client table must exist first.
     * CLIENT_TABLE is written with its class name because a field declared further down cannot be
     * named by its simple name in this initializer.
     */
    private static final String CREATE_INFORMATION_PACKET_TABLE = "CREATE TABLE " + INFORMATION_PACKET_TABLE + " ( "
                                                                  + SUR_ID + " IDENTITY(1,1) NOT NULL, "
                                                                  + UID + " VARCHAR, "
                                                                  + TIMESTAMP + " BIGINT, "
                                                                  + TOPIC + " VARCHAR, "
                                                                  + MIME + " VARCHAR, "
                                                                  + FORMAT + " VARCHAR, "
                                                                  + PACKET_JSON + " VARCHAR, "
                                                                  + SOURCEID + " BIGINT, "
                                                                  + "FOREIGN KEY (" + SOURCEID + ") REFERENCES "
                                                                  + H2RepoLogic.CLIENT_TABLE + " (" + SUR_ID + ")"
                                                                  + ")";

    /**
     * Has the same leading columns as the packet table, but stores the archive URI and format in
     * place of the packet's JSON.
     */
    private static final String CREATE_INFORMATION_METADATA_TABLE = "CREATE TABLE " + INFORMATION_METADATA_TABLE + " ( "
                                                                    + SUR_ID + " IDENTITY(1,1) NOT NULL, "
                                                                    + UID + " VARCHAR, "
                                                                    + TIMESTAMP + " BIGINT, "
                                                                    + TOPIC + " VARCHAR, "
                                                                    + MIME + " VARCHAR, "
                                                                    + FORMAT + " VARCHAR, "
                                                                    + ARCHIVE_URI + " VARCHAR, "
                                                                    + ARCHIVE_FORMAT + " VARCHAR, "
                                                                    + SOURCEID + " BIGINT, "
                                                                    + "FOREIGN KEY (" + SOURCEID + ") REFERENCES "
                                                                    + H2RepoLogic.CLIENT_TABLE + " (" + SUR_ID + ")"
                                                                    + ")";

    /**
     * Passing NULL for SUR_ID leaves the key to the identity column, so only the seven following
     * values are bound.
     */
    private static final String PACKET_INSERT_PATTERN = "INSERT INTO " + INFORMATION_PACKET_TABLE
                                                        + " (" + SUR_ID + "," + UID + "," + TIMESTAMP + "," + TOPIC + ","
                                                        + MIME + "," + FORMAT + "," + PACKET_JSON + "," + SOURCEID + ") "
                                                        + "VALUES (NULL, ?, ?, ?, ?, ?, ?, ?)";

    private static final String METADATA_INSERT_PATTERN = "INSERT INTO " + INFORMATION_METADATA_TABLE
                                                          + " (" + SUR_ID + "," + UID + "," + TIMESTAMP + "," + TOPIC + ","
                                                          + MIME + "," + FORMAT + "," + ARCHIVE_URI + "," + ARCHIVE_FORMAT + "," + SOURCEID
                                                          + ") VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?)";


    public static final String CLIENT_TABLE = "ClientAddresses";

    /**
     * The unique constraint over all three columns makes a second insert of the same source fail.
     * serviceAction recovers from that by looking the source up again.
     */
    private static final String CREATE_CLIENT_TABLE = "CREATE TABLE " + CLIENT_TABLE + " ( "
                                                      + SUR_ID + " IDENTITY(1,1) NOT NULL, "
                                                      + "CLIENTTYPE" + " VARCHAR, "
                                                      + "ADDRESS" + " VARCHAR, "
                                                      + "CLIENTCREDENTIALS" + " VARCHAR, "
                                                      + "CONSTRAINT No_Dups UNIQUE (CLIENTTYPE,ADDRESS,CLIENTCREDENTIALS)"
                                                      + ")";

    /**
     * Chooses the one table that an instance writes to; the constructor prepares only the matching
     * insert statement.
     */
    public static enum STORES {
        PACKETS,
        METADATA;
    }

    private final ClientAddress repositoryAddress;
    private final STORES stores;
    /**
     * The single connection used by every statement of this instance; workers made through
     * getLogic each open their own.
     */
    private final Connection conn;

    /**
     * Only the statement for the chosen STORES value is prepared, and the other stays null, which
     * is why cleanup checks both for null.
     */
    private PreparedStatement insertPacketStatement;
    private PreparedStatement insertMetadataStatement;

    public H2RepoLogic(final String serviceName, final ClientAddress repositoryAddress, final STORES stores) throws
          ServiceLogic.ServiceLogicConstructionException {
        // Runs before anything is opened, so a null or blank name fails the constructor without
        // creating a connection.
        this.setServiceName(serviceName);
        this.repositoryAddress = Objects.requireNonNull(repositoryAddress,
                                                        "Cannot be initialized with NULL Repository Address!");
        this.stores = stores;

        try {
            // Loading the driver class can throw ClassNotFoundException, which is wrapped with SQL
            // errors below as a construction failure.
            Class.forName("org.h2.Driver");
            final JdbcDataSource dataSource = new JdbcDataSource();
            // The address URI is used verbatim as the JDBC URL.
            dataSource.setURL(repositoryAddress.getAddress().toString());

            // set up username and password if they are specified in the repository address
            Set<String> attributes = repositoryAddress.listAttributeNames();
            // Credentials are set only when the attribute is present; otherwise the data source
            // keeps its defaults.
            if (attributes.contains(USER)) {
                String user = this.repositoryAddress.getAttribute(USER, null);
                dataSource.setUser(user);
            }
            if (attributes.contains(PASSWORD)) {
                String pass = this.repositoryAddress.getAttribute(PASSWORD, null);
                dataSource.setPassword(pass);
            }

            this.conn = dataSource.getConnection();

            final DatabaseMetaData meta = conn.getMetaData();

            // Null patterns list every table in every catalog and schema, so a same-named table in
            // any schema counts as already existing.
            try (final ResultSet rsTableNames = meta.getTables(null, null, null, null)) {

                final Set<String> tableNames = new HashSet<>();

                while (rsTableNames.next()) {
                    tableNames.add(rsTableNames.getString("TABLE_NAME").toUpperCase());
                }

                // Created first, because both information tables declare a foreign key into it.
                if (!tableNames.contains(CLIENT_TABLE.toUpperCase())) {
                    createTable(conn, CREATE_CLIENT_TABLE);
                }

                switch (stores) {
                    case METADATA:
                        if (!tableNames.contains(INFORMATION_METADATA_TABLE.toUpperCase())) {
                            createTable(conn, CREATE_INFORMATION_METADATA_TABLE);
                        }
                        insertMetadataStatement = conn.prepareStatement(METADATA_INSERT_PATTERN);
                        break;
                    case PACKETS:
                        if (!tableNames.contains(INFORMATION_PACKET_TABLE.toUpperCase())) {
                            createTable(conn, CREATE_INFORMATION_PACKET_TABLE);
                        }
                        insertPacketStatement = conn.prepareStatement(PACKET_INSERT_PATTERN);
                        break;
                }
            }

        } catch (final ClassNotFoundException | SQLException ex) {
            throw new ServiceLogic.ServiceLogicConstructionException(ex);
        }

    }

    /**
     * Runs one DDL statement; a failure is rethrown as a new SQLException that wraps the original
     * as its cause.
     */
    private static void createTable(final Connection conn, final String tableDefinition) throws SQLException {
        try (final PreparedStatement stmt = conn.prepareStatement(tableDefinition)) {
            stmt.executeUpdate();
        } catch (final SQLException ex) {
            throw new SQLException(ex);
        }
    }

    public synchronized URI getRepositoryURI() {
        return repositoryAddress.getAddress();
    }

    /**
     * The initializer runs before the constructor body, so the name set in the constructor
     * replaces this default.
     */
    private String serviceName = H2RepoLogic.class.getSimpleName();

    /**
     * Trims the name and stores the trimmed form. For example, "  repo " is stored as "repo",
     * while "   " throws IllegalArgumentException.
     */
    public void setServiceName(final String serviceName) {
        Objects.requireNonNull(serviceName, "Cannot configure " + H2RepoLogic.class.getSimpleName()
                                            + " for with Service Name of NULL!");
        final String tempServiceName = serviceName.trim();
        if (tempServiceName.isEmpty()) {
            throw new IllegalArgumentException("Cannot configure " + H2RepoLogic.class.getSimpleName()
                                               + " with Service Name that is blank!");
        }
        this.serviceName = tempServiceName;
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList) {
        informationList.forEach(this::serviceAction);
        return informationList;
    }

    @Override
    public InformationPacket<M> serviceAction(final InformationPacket<M> information) {
        try {
            Long id = findSourceAddressId(information.getSource());

            // Associate source with Information
            if (id == null) {
                // Insert source
                id = insertSourceAddress(information.getSource());
                // insertSourceAddress returns null when its insert fails, for example on the
                // No_Dups constraint, so a fresh lookup can find the row that already exists.
                if (id == null) {
                    // another worker may have inserted the same source first
                    id = findSourceAddressId(information.getSource());
                }
                // Thrown only to reach the catch below, which logs the error; the packet is then
                // not stored.
                if (id == null) {
                    throw new SQLException("An error occurred inserting source address! " + information.getSource());
                }
            }

            // The same stores value chose the prepared statement in the constructor, so the
            // statement used here is the one that was prepared.
            switch (stores) {
                case PACKETS:
                    insertInformationPacket(information, id);
                    break;
                case METADATA:
                    insertInformationMetadata(information, id);
                    break;
            }

        } catch (SQLException e) {
            // Only SQL errors are logged here; the packet is still returned, so callers cannot
            // tell whether it was stored. Runtime exceptions pass through.
            LOGGER.error(e.getLocalizedMessage());
        }

        return information;

    }

    /**
     * Reuses the shared prepared statement and rebinds all seven parameters on every call, so no
     * value carries over from an earlier packet. The full JSON form of the packet is stored with
     * the fields that were pulled out of it.
     */
    private void insertInformationPacket(final InformationPacket<M> packet, final Long sourceId) throws SQLException {
        insertPacketStatement.setString(ID_IDX, packet.getInformation().getID());
        insertPacketStatement.setLong(TIMESTAMP_IDX, packet.getTimestamp());
        insertPacketStatement.setString(TOPIC_IDX, packet.getInformation().getTopic());
        insertPacketStatement.setString(MIME_IDX, packet.getInformation().getMIME());
        insertPacketStatement.setString(FORMAT_IDX, packet.getInformation().getMessageFormat());
        insertPacketStatement.setString(JSON_IDX, packet.toJSONString());
        insertPacketStatement.setLong(SRC_IDX, sourceId);
        insertPacketStatement.executeUpdate();
    }

    /**
     * Missing archive attributes are stored as empty strings. The DATA_ARCHIVE_MIME attribute goes
     * into the ARCHIVE_FORMAT column.
     */
    private void insertInformationMetadata(final InformationPacket<M> packet, final Long sourceId) throws SQLException {
        insertMetadataStatement.setString(ID_IDX, packet.getInformation().getID());
        insertMetadataStatement.setLong(TIMESTAMP_IDX, packet.getTimestamp());
        insertMetadataStatement.setString(TOPIC_IDX, packet.getInformation().getTopic());
        insertMetadataStatement.setString(MIME_IDX, packet.getInformation().getMIME());
        insertMetadataStatement.setString(FORMAT_IDX, packet.getInformation().getMessageFormat());
        insertMetadataStatement.setString(DATA_URI_IDX, packet.getAttribute("DATA_ARCHIVE_URI", ""));
        insertMetadataStatement.setString(DATA_MIME_IDX, packet.getAttribute("DATA_ARCHIVE_MIME", ""));
        insertMetadataStatement.setLong(METADATA_SRC_IDX, sourceId);
        insertMetadataStatement.executeUpdate();
    }

    @Override
    public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        return new H2RepoLogic<>(this.serviceName, this.repositoryAddress, this.stores);
    }

    @Override
    public boolean cleanup() {
        boolean success = true;

        if (insertPacketStatement != null) {
            try {
                insertPacketStatement.close();
            } catch (SQLException e) {
                LOGGER.error(e.getLocalizedMessage());
                success = false;
            }
        }

        if (insertMetadataStatement != null) {
            try {
                insertMetadataStatement.close();
            } catch (SQLException e) {
                LOGGER.error(e.getLocalizedMessage());
                success = false;
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                LOGGER.error(e.getLocalizedMessage());
                success = false;
            }
        }

        return success;

    }

    /**
     * A row matches only if the type, the address string and the credentials are all equal.
     */
    private static final String FIND_SOURCE_PATTERN = "SELECT SUR_ID FROM CLIENTADDRESSES WHERE CLIENTTYPE = ? AND ADDRESS = ? AND CLIENTCREDENTIALS = ?";

    /**
     * Returns the SUR_ID of the first matching row, or null when no row matches. SQL errors are
     * logged and also yield null, so in practice this method does not throw.
     */
    protected Long findSourceAddressId(ClientAddress src) throws SQLException {

        Long id = null;
        try (final PreparedStatement stmt = conn.prepareStatement(FIND_SOURCE_PATTERN)) {

            stmt.setString(TYPE_IDX, src.getType());
            stmt.setString(SRC_ADDR_IDX, src.getAddress().toString());
            stmt.setString(CREDENTIALS_IDX, src.getClientCredentials());

            try (final ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            } catch (SQLException e) {
                LOGGER.error("SQLException occurred finding source address ID: " + e.getMessage());
                return null;
            }
        } catch (SQLException e) {
            LOGGER.error("SQLException occurred finding source address ID: " + e.getMessage());
            return null;
        }

        return id;
    }

    private static final String SOURCE_INSERT_PATTERN = "INSERT INTO CLIENTADDRESSES (SUR_ID, CLIENTTYPE, ADDRESS, CLIENTCREDENTIALS) VALUES(NULL, ?, ?, ?)";

    /**
     * Returns the key generated for the new row, or null when the insert fails, including a
     * duplicate rejected by the No_Dups constraint.
     */
    protected Long insertSourceAddress(ClientAddress src) throws SQLException {

        long insertedId;

        try (final PreparedStatement stmt = conn.prepareStatement(SOURCE_INSERT_PATTERN, Statement.RETURN_GENERATED_KEYS)) {

            stmt.setString(TYPE_IDX, src.getType());
            stmt.setString(SRC_ADDR_IDX, src.getAddress().toString());
            stmt.setString(CREDENTIALS_IDX, src.getClientCredentials());

            stmt.executeUpdate();

            try (final ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                // The result of next() is not checked; if no key row comes back, getLong throws an
                // SQLException, which the catch logs before returning null.
                generatedKeys.next();
                insertedId = generatedKeys.getLong(1);
            } catch (SQLException e) {
                LOGGER.error("SQLException occurred on inserting source address: " + e.getMessage());
                return null;
            }

        } catch (SQLException e) {
            LOGGER.error("SQLException occurred on inserting source address: " + e.getMessage());
            return null;
        }

        return insertedId;
    }
}
