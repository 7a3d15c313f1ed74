/*
 * Maps the leading bytes of image data to MIME type strings. Each constant holds its own copy of a
 * byte signature plus a text form with one char per byte. determineType compares the start of an
 * array with every signature in declaration order, keeps the last match and falls back to UKNOWN.
 * TIFFI and TIFFM share one MIME string.
 */
package afrl.phoenix.messaging.imagery;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ImageMimeTypes
{
    BITMAP(new byte[] { 0x42, 0x4D }, "image/bmp"),
    GIF(new byte[] { 0x47, 0x49, 0x46, 0x38 }, "image/gif"),
    JPEG(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, "image/jpeg"),
    PNG(new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A }, "image/png"),
    TIFFI(new byte[] { 0x49, 0x49, 0x2A, 0x00 }, "image/tiff"),
    TIFFM(new byte[] { 0x4D, 0x4D, 0x00, 0x2A }, "image/tiff"),
    /**
     * the file type is unknown
     */
    UKNOWN(new byte[] { 0x00, 0x00, 0x00, 0x00 }, "application/octet-stream");



    public byte[] getMagicNumber()
    {
        // Returns a fresh copy on each call, so callers cannot alter the constant's signature.
        return Arrays.copyOf(magicNumber, magicNumber.length);
    }
    public String getMagicString()
    {
        return magicString;
    }
    public String getTypeString()
    {
        return typeString;
    }
    /** return the Image Mime Type that matches the provided Sequence of bytes.  If it
     * does not match a known type, UKNOWN will be returned.
     * @param image the image data to inspect
     * @return the last matching type, or UKNOWN
     */
    public static ImageMimeTypes determineType(byte[] image)
    {
        ImageMimeTypes matched = UKNOWN;
        for(ImageMimeTypes type : values())
        {
            // copyOfRange pads with zero bytes when the image is shorter than the signature
            // instead of throwing; a null image throws NullPointerException.
            final byte[] range = Arrays.copyOfRange(image, 0, type.getMagicNumber().length);

            LOGGER.debug("determineType: " + new String(range, StandardCharsets.UTF_8));
            if(Arrays.equals(type.getMagicNumber(), range))
            {
                LOGGER.debug("Arrays.equals? " + Arrays.equals(type.getMagicNumber(), range));
                // There is no break, so a later matching constant replaces an earlier one.
                matched = type;
                LOGGER.debug("matched: " + matched);
            }

        }
        LOGGER.debug("matched: " + matched);
        return matched;
    }


    private static final Logger LOGGER;
    private final byte[] magicNumber;
    private final String magicString;
    private final String typeString;


    static {
        LOGGER = LoggerFactory.getLogger(ImageMimeTypes.class);
    }

    private ImageMimeTypes(byte[] magicNumber, String mimeId) {
        this.magicNumber = Arrays.copyOf(magicNumber, magicNumber.length);
        // ISO-8859-1 maps each byte to exactly one char, so the string is as long as the
        // signature.
        this.magicString = new String(this.magicNumber, StandardCharsets.ISO_8859_1);
        this.typeString = mimeId;
    }



}
