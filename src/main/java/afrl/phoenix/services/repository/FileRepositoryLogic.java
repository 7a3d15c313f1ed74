package afrl.phoenix.services.repository;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.dissemination.TcpMessageSquirtDisseminationLogic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File based repository service logic. The output is stored in a hierarchical directory structure
 * derived from the topic and the information ID; the configuration selects the output format.
 * 
 *
 * @param <M> the type of message retained in the InformationPacket.
 */
public final class FileRepositoryLogic<M extends Message> implements RepositoryServiceLogic<M, M> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileRepositoryLogic.class);

    private final ErrorChannelLogger channelLogger;
    private final URI repositoryURI;
    private final String repoPath;
    private final OutputFormat format;
    private final FileExtension extension;
    private final StoreFileURI storeURI;
    private String serviceName;

    /**
     * BINARY_PACKET writes packet.getBytes(), JSON_PACKET writes UTF-8 JSON of the packet, and
     * MESSAGE writes only the message with its own MIME type.
     */
    public enum OutputFormat {
        JSON_PACKET, BINARY_PACKET, MESSAGE
    }

    /**
     * USE_FORMAT adds an extension chosen by the OutputFormat; NONE leaves the file name as the
     * last ID section.
     */
    public enum FileExtension {
        USE_FORMAT, NONE
    }

    /**
     * AS_ATTRIBUTE records the file URI and MIME type on the information.
     */
    public enum StoreFileURI {
        AS_ATTRIBUTE, NO
    }

    /**
     * Constructor.
     * 
     * @param serviceName the name of the service.
     * @param repositoryAddress the address where the repo will be stored on the file system.
     * @param format The format for the message.
     * @param extension Flag to indicate if the extension should be added to the file.
     * @param storeURI Flag to indicate if the URI to the file needs to be stored.
     */
    public FileRepositoryLogic(final String serviceName,
                               final URI repositoryAddress,
                               final OutputFormat format,
                               final FileExtension extension,
                               final StoreFileURI storeURI) {
        this(serviceName, repositoryAddress, format, extension, storeURI, ErrorChannelLogger.NO_ERROR_CHANNEL);
    }

    /**
     * Constructor.
     * 
     * @param serviceName the name of the service.
     * @param repositoryAddress the address where the repo will be stored on the file system.
     * @param format The format for the message.
     * @param extension Flag to indicate if the extension should be added to the file.
     * @param storeURI Flag to indicate if the URI to the file needs to be stored.
     * @param errorChannel The channel used to write error messages out to.
     */
    public FileRepositoryLogic(final String serviceName,
                               final URI repositoryAddress,
                               final OutputFormat format,
                               final FileExtension extension,
                               final StoreFileURI storeURI,
                               final DiscardingMemoryChannel<String> errorChannel) {

        this.repositoryURI = Objects.requireNonNull(repositoryAddress,
                                                    "Cannot configure FileRepositoryLogic with NULL Repository Address!");
        // The URI must have a scheme; a relative URI has none, and the null scheme throws a
        // NullPointerException here.
        if (!this.repositoryURI.getScheme().equalsIgnoreCase("file")) {
            throw new IllegalArgumentException("Repository URI address must be of type \"file\"!");
        }
        // A relative path is resolved against the working directory at construction time.
        this.repoPath = new File(this.repositoryURI.getPath()).getAbsolutePath();

        this.format = Objects.requireNonNull(format, "Cannot configure FileRepositoryLogic with NULL OutputFormat!");

        this.extension =
                Objects.requireNonNull(extension, "Cannot configure FileRepositoryLogic with NULL FileExtension!");

        this.storeURI = Objects.requireNonNull(storeURI, "Cannot configure FileRepositoryLogic with NULL StoreFileURI!");

        this.channelLogger = new ErrorChannelLogger(TcpMessageSquirtDisseminationLogic.class, errorChannel);

        setServiceName(serviceName);
    }

    @Override
    public InformationPacket<M> serviceAction(final InformationPacket<M> packet) {
        final File file = createFile(packet);
        // A null file means the packet was not stored; it is returned unchanged. FileOutputStream
        // truncates an existing file, so a repeated ID overwrites the earlier copy.
        if (file != null) {
            // store the packet
            try (OutputStream stream = new FileOutputStream(file)) {
                switch (format) {
                    case BINARY_PACKET: {
                        // Attributes are set before writing; if the write fails, the catch block
                        // removes them again.
                        setAttributes(packet, file, "application/afrl-nimble-packet");
                        final byte[] bytes = packet.getBytes();
                        if (bytes != null) {
                            stream.write(bytes);
                        } else {
                            // A null byte array is turned into an IOException so that it takes the
                            // same cleanup path as a write failure.
                            throw new IOException("An error occurred packing the binary form of the packet!");
                        }
                    }
                        break;

                    case JSON_PACKET: {
                        setAttributes(packet, file, "application/afrl-nimble-packet+json");
                        stream.write(packet.toJSONString().getBytes(StandardCharsets.UTF_8));
                    }
                        break;

                    case MESSAGE:
                        setAttributes(packet, file, packet.getInformation().getMIME());
                        stream.write(packet.getInformation().getMessage().getBytes());
                        break;

                    default:
                        LOGGER.error("Should never get here because format is an enum!");
                        break;
                }
            } catch (final IOException e) {
                final String errorMessage = e.getMessage();
                LOGGER.error(errorMessage);
                channelLogger.log(errorMessage);
                // the packet was not archived, so it carries no archive location
                packet.getInformation().removeAttribute("DATA_ARCHIVE_URI");
                packet.getInformation().removeAttribute("DATA_ARCHIVE_MIME");
            }
        }
        return packet;
    }

    private File createFile(final InformationPacket<M> packet) {
        // The ID must have at least five sections separated by "-", or indexing below throws
        // ArrayIndexOutOfBoundsException. Sections after the fifth are ignored.
        final String[] subDirectories = packet.getInformation().getID().split("-");
        // Example: ID "0123abcd-4567-89ef-0123-456789abcdef" on topic "t" gives
        // repo/t/0123/abcd/4567/89ef/0123/456789abcdef. An odd length splits with the shorter half
        // first, e.g. 7 characters give 3 and 4.
        final int section1size = subDirectories[0].length() / 2;
        // the first ID section is split into two directory levels, the next three sections are one level each
        // and the last section names the file
        final File path = new File(repoPath + '/' + packet.getInformation().getTopic() + '/' +
                                           subDirectories[0].substring(0, section1size) + '/' +
                                           subDirectories[0].substring(section1size, subDirectories[0].length()) + '/' +
                                           subDirectories[1] + '/' + subDirectories[2] + '/' + subDirectories[3] + '/');

        // The check runs before mkdirs so that no directory is created outside the repository.
        if (!isInsideRepository(path)) {
            LOGGER.error("Packet directory lies outside of the repository!");
            return null;
        }
        if (!path.exists() && !path.mkdirs()) {
            LOGGER.error("Could not generate directories for packet!");
            return null;
        }
        final StringBuilder filepath = new StringBuilder(path.getAbsolutePath()).append('/').append(subDirectories[4]);
        if (this.extension == FileExtension.USE_FORMAT) {
            switch (this.format) {
                case BINARY_PACKET: {
                    filepath.append('.').append("afrl-nimble-packet");
                }
                    break;

                case JSON_PACKET: {
                    filepath.append('.').append("afrl-nimble-packet+json");
                }
                    break;

                case MESSAGE: {
                    filepath.append('.').append(packet.getInformation().getMessageFormat());
                }
                    break;

                default:
                    break;
            }
        }
        final File file = new File(filepath.toString());
        // The check is repeated because the file name and extension come from the packet and could
        // also lead outside.
        if (!isInsideRepository(file)) {
            LOGGER.error("Packet file lies outside of the repository!");
            return null;
        }
        return file;
    }

    private boolean isInsideRepository(final File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
            // elements, so /repo2 does not count as inside /repo.
            return file.getCanonicalFile().toPath().startsWith(new File(repoPath).getCanonicalFile().toPath());
        } catch (final IOException e) {
            LOGGER.error(e.getMessage());
            return false;
        }
    }

    private void setAttributes(final InformationPacket<M> packet, final File path, final String mime) {
        if (this.storeURI == StoreFileURI.AS_ATTRIBUTE) {
            packet.getInformation().setAttribute("DATA_ARCHIVE_URI", path.toURI().toString());
            packet.getInformation().setAttribute("DATA_ARCHIVE_MIME", mime);
        }
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList) {
        // Each packet is stored on its own; a failed packet does not stop the rest.
        for (final InformationPacket<M> packet : informationList) {
            serviceAction(packet);
        }
        return informationList;
    }

    @Override
    public void setServiceName(final String serviceName) {
        Objects.requireNonNull(serviceName, "Cannot configure FileRepositoryLogic with Service Name of NULL!");
        // The name is stored untrimmed.
        if (serviceName.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot configure FileRepositoryLogic with Service Name that is blank!");
        }
        this.serviceName = serviceName;
    }

    @Override
    public RepositoryServiceLogic<M, M> getLogic() {
        // The copy has the same configuration and writes errors to the same channel.
        return new FileRepositoryLogic<>(this.serviceName,
                                         this.repositoryURI,
                                         this.format,
                                         this.extension,
                                         this.storeURI,
                                         this.channelLogger.getChannel());
    }

    @Override
    public boolean cleanup() {
        return true;
    }

    @Override
    public URI getRepositoryURI() {
        return this.repositoryURI;
    }
}
