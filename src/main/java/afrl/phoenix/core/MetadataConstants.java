/*
 * Defines length limits and validators for metadata strings (UID, topic, attribute name, type,
 * MIME type and format), plus a lookup table from text media-type strings to a MIME type and
 * Charset pair. Each validator checks for null, then for blank after trimming, then for length,
 * and adds a '/' test for MIME and a forbidden-character test for format. It throws
 * MetadataFormatException or its MIME subclass at the first failed check; otherwise it returns the
 * string, lowercased only for MIME. The table is filled once in a static initializer and
 * afterwards only read through list and getMimeCharPair. MetadataConstants, Mime, MessagePack,
 * TextMediaTypes and Format all throw from their private constructors, so every use is static.
 */
package afrl.phoenix.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** 
 * Constant values for Metadata elements.
 * 
 */
public final class MetadataConstants
{

    /**
     * The maximum allowed length of a UID.
     */
    public final static int UID_MAX_LENGTH = 72;

    /**
     * The maximum allowed length of a Topic.
     */
    public final static int TOPIC_MAX_LENGTH = 512;
    
    /**
     * A value for when Topic is missing for unknown reasons.
     */
    public final static String TOPIC_UNKNOWN = "UNKNOWN";
    
    /**
     * The maximum allowed length of a Type.
     */
    public final static int TYPE_MAX_LENGTH = 25;

    /**
     * Checks run in the order null, blank, too long, so the first failing check picks the message.
     * Only the blank test trims; the length test and the returned value use the untrimmed string,
     * so " id " passes and comes back with its spaces, while a 73-character UID fails.
     */
    public static String validateUID(String uid)
    {
        if (uid == null)
        {
            throw new MetadataFormatException("Provided UID is NULL!");
        }
        else if (uid.trim().isEmpty())
        {
            throw new MetadataFormatException("Provided UID is an Empty String!");
        }
        else if (uid.length() > UID_MAX_LENGTH)
        {
            throw new MetadataFormatException("Provided UID is longer than " + UID_MAX_LENGTH + " characters!");
        }
        return uid;
    }

    /**
     * Same checks as validateUID with a limit of 512 characters; the input is returned unchanged,
     * so callers can validate and assign in one expression.
     */
    public static String validateTopic(String topic)
    {
        if (topic == null)
        {
            throw new MetadataFormatException("Provided Topic is NULL!");
        }
        else if (topic.trim().isEmpty())
        {
            throw new MetadataFormatException("Provided Topic is an Empty String!");
        }
        else if (topic.length() > TOPIC_MAX_LENGTH)
        {
            throw new MetadataFormatException("Provided Topic is longer than " + TOPIC_MAX_LENGTH + " characters!");
        }
        return topic;
    }

    /**
     * Attribute names are held to TOPIC_MAX_LENGTH, so a 512-character name passes and a
     * 513-character name fails.
     */
    public static String validateAttributeName(String attributeName)
    {
        if (attributeName == null)
        {
            throw new MetadataFormatException("Provided Attribute Name is NULL!");
        }
        else if (attributeName.trim().isEmpty())
        {
            throw new MetadataFormatException("Provided Attribute Name is an Empty String!");
        }
        else if (attributeName.length() > TOPIC_MAX_LENGTH)
        {
            throw new MetadataFormatException("Provided Attribute Name is longer than " + TOPIC_MAX_LENGTH + " characters!");
        }
        return attributeName;
    }

    /**
     * Type gets the tightest limit, 25 characters; inner whitespace such as "a b" is not rejected
     * here.
     */
    public static String validateType(String type)
    {
        if (type == null)
        {
            throw new MetadataFormatException("Provided Type is NULL!");
        }
        else if (type.trim().isEmpty())
        {
            throw new MetadataFormatException("Provided Type is an Empty String!");
        }
        else if (type.length() > TYPE_MAX_LENGTH)
        {
            throw new MetadataFormatException("Provided Type is longer than " + TYPE_MAX_LENGTH + " characters!");
        }
        return type;
    }

    /**
     * Unchecked because it extends IllegalArgumentException, so the validators need no throws
     * clause, and a caller catching IllegalArgumentException also catches this and
     * MimeFormatException.
     */
    public static class MetadataFormatException extends IllegalArgumentException
    {

        private static final long serialVersionUID = 7956656275763336815L;

        public MetadataFormatException(String message)
        {
            super(message);
        }

        public MetadataFormatException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public MetadataFormatException(Throwable cause)
        {
            super(cause);
        }
    }
    
    /**
     * Collections of constants related to the MIME Format element. Validation
     * method for the MIME Format metadata element is also provided.
     */
    public final static class Mime
    {

        /**
         * The maximum allowed length of a MIME Media Type.
         */
        public final static int MAX_LENGTH = 255;
        
        /**
         * The other MIME constants are assembled from shared top-level and subtype names, which
         * TextMediaTypes and Format reuse.
         */
        public final static String OCTET_STREAM = "application/octet-stream";
                
        public final static String TEXT_TOPLEVEL_TYPE_NAME = "text";
        public final static String TEXT = TEXT_TOPLEVEL_TYPE_NAME + "/plain";

        public final static String RTF = "text/rtf";

        public final static String HTML = TEXT_TOPLEVEL_TYPE_NAME + "/html";

        public final static String XML_SUBTYPE_NAME = "xml";
        public final static String XML = TEXT_TOPLEVEL_TYPE_NAME + "/" + XML_SUBTYPE_NAME;
        public final static String XML_M2M = "application/" + XML_SUBTYPE_NAME;
        /**
         * XML_SUFFIX and JSON_SUFFIX are appended to vendor subtypes, as NIMBLE_SUBSCRIPTION_JSON
         * does below.
         */
        public final static String XML_SUFFIX = "+" + XML_SUBTYPE_NAME;

        public final static String JSON_SUBTYPE_NAME = "json";
    
        public final static String APPLICATION_TOPLEVEL_TYPE_NAME = "application";
        public final static String JSON = APPLICATION_TOPLEVEL_TYPE_NAME + "/" + JSON_SUBTYPE_NAME;
        public final static String JSON_SUFFIX = "+" + JSON_SUBTYPE_NAME;

        public final static String IMAGE_TOPLEVEL_TYPE_NAME = "image";
        public final static String BMP = IMAGE_TOPLEVEL_TYPE_NAME + "/bmp";
        public final static String JPEG = IMAGE_TOPLEVEL_TYPE_NAME + "/jpeg";
        public final static String GIF = IMAGE_TOPLEVEL_TYPE_NAME + "/gif";
        public final static String PNG = IMAGE_TOPLEVEL_TYPE_NAME + "/png";
        
        /**
         * Besides the null, blank and 255-character checks, this requires a '/' anywhere in the
         * string, so "a/" or "/b" pass. The length is checked before lowercasing, and toLowerCase
         * uses the default locale, turning "Text/HTML" into "text/html".
         */
        public static String validate(String mime)
        {
            if (mime == null)
            {
                throw new MimeFormatException("Provided MIME Media Type is NULL!");
            }
            else if (mime.trim().isEmpty())
            {
                throw new MimeFormatException("Provided MIME Media Type is an Empty String!");
            }
            else if (mime.length() > MAX_LENGTH)
            {
                throw new MimeFormatException("Provided MIME Media Type is longer than " + MAX_LENGTH + " characters!");
            }
            else if (!mime.contains("/"))
            {
                throw new MimeFormatException("Provided MIME Media Type has no '/' type divider!");
            }
            return mime.toLowerCase();
        }
        /**
         * Built from the application top-level type, a vendor subtype and the JSON suffix;
         * MessagePack.NIMBLE_SUBSCRIPTION_MSGPACK is its MessagePack counterpart.
         */
        public static final String NIMBLE_SUBSCRIPTION_JSON = Mime.APPLICATION_TOPLEVEL_TYPE_NAME + "/afrl-nimble-subscription" + Mime.JSON_SUFFIX;
        
        /**
         * Throwing, not just being private, makes reflective instantiation fail as well.
         */
        private Mime()
        {
            throw new java.lang.AssertionError("Mime is a static utility class!");
        }

        /**
         * Subclass of MetadataFormatException, so a handler for metadata errors also receives the
         * failures from Mime.validate.
         */
        public static final class MimeFormatException extends MetadataFormatException
        {

            private static final long serialVersionUID = 7956656275763336815L;

            public MimeFormatException(String message)
            {
                    super(message);
            }

            public MimeFormatException(String message, Throwable cause)
            {
                    super(message, cause);
            }

            public MimeFormatException(Throwable cause)
            {
                    super(cause);
            }
        }

        /**
         * Collections of constants related to the MSGPACK MIME Type identifiers.
         */
        public static final class MessagePack
        {

            /**
             * Each value is "application/" plus a vendor subtype ending in "+msgpack"; these are
             * plain constants and are not passed through Mime.validate.
             */
            public static final String NIMBLE_CLIENT_ADDRESS_MSGPACK = Mime.APPLICATION_TOPLEVEL_TYPE_NAME + "/afrl-nimble-clientaddress+msgpack";
            public static final String NIMBLE_EXPRESSION_MSGPACK = Mime.APPLICATION_TOPLEVEL_TYPE_NAME + "/afrl-nimble-expression+msgpack";

            public static final String NIMBLE_BLOB_MSGPACK = Mime.APPLICATION_TOPLEVEL_TYPE_NAME + "/afrl-nimble-blob+msgpack";            
            public static final String NIMBLE_INFORMATION_PACKET_MSGPACK     = Mime.APPLICATION_TOPLEVEL_TYPE_NAME + "/afrl-nimble-packet+msgpack";            
            public static final String NIMBLE_SUBSCRIPTION_MSGPACK = Mime.APPLICATION_TOPLEVEL_TYPE_NAME + "/afrl-nimble-subscription+msgpack";
            public static final String NIMBLE_QUERY_MSGPACK = Mime.APPLICATION_TOPLEVEL_TYPE_NAME + "/afrl-nimble-query+msgpack";
            
            private MessagePack()
            {
                throw new java.lang.AssertionError("MessagePack is a static utility class!");
            }
        }
    }
    
    /**
     * Lists and MIME charset mappings for various text-based media-types. 
     */
    public final static class TextMediaTypes
    {

        /**
         * Pairs a MIME type with its character encoding.
         */
        public static final class MimeCharPair
        {

            /**
             * Both fields are final and are checked non-null in the constructor.
             */
            private final String mime;
            private final Charset encoding;

            /**
             * The MIME string is checked only for null and blank, not with Mime.validate, and is
             * stored exactly as given. The encoding null check runs after the MIME checks.
             */
            public MimeCharPair(String mime, Charset encoding)
            {
                Objects.requireNonNull(mime, "Cannot construct with NULL MIME type!");
                if (mime.trim().isEmpty())
                {
                    throw new IllegalArgumentException("Cannot construct with Empty MIME type!");
                }
                this.mime = mime;
                Objects.requireNonNull(encoding, "Cannot construct with NULL character encoding!");
                this.encoding = encoding;
            }
            
            public String getMime()
            {
                return this.mime;
            }

            public Charset getEncoding()
            {
                return this.encoding;
            }

            /**
             * Uses the same display name that toString and the table keys use.
             */
            public String getEncodingDisplayName()
            {
                return this.encoding.displayName();
            }
            
            @Override
            public String toString()
            {
                // Gives the same "type; charset=Name" form as the original-case keys built in the
                // loop, so for those pairs toString can be passed back to getMimeCharPair.
                return this.mime + "; charset=" + this.encoding.displayName();
            }
        }

        /**
         * Keys are full media-type strings, with or without a charset parameter. It is written
         * only in the static block below.
         */
        private final static Map<String, MimeCharPair> MEDIA_TYPE_TO_MIME_CHAR_PAIR;

        static
        {
            // Ends with 21 entries: 2 MIME types × 4 charsets × 2 spellings give 16 distinct keys
            // from the loops, plus 5 bare types.
            MEDIA_TYPE_TO_MIME_CHAR_PAIR = new HashMap<>(17);
            List<String> textMimes = Arrays.asList(
                    Mime.TEXT,
                    Mime.RTF
            );
            List<Charset> textEncodigns = Arrays.asList(
                    StandardCharsets.ISO_8859_1,
                    StandardCharsets.US_ASCII,
                    StandardCharsets.UTF_8,
                    StandardCharsets.UTF_16
            );

            for (String mime : textMimes) // Check if this will be able to handle the UTF-16 Big Endian and UTF-16 Little Endian variations.
            {
                // Check Java specified variation
                for (Charset encoding : textEncodigns)
                {
                    // The key uses the charset display name as returned, e.g. "text/rtf;
                    // charset=UTF-16".
                    MEDIA_TYPE_TO_MIME_CHAR_PAIR.put(mime + "; charset=" + encoding.displayName(), new MimeCharPair(mime, encoding));
                }
                // Check Potential for lower case variation
                for (Charset encoding : textEncodigns)
                {
                    // Adds the lowercase spelling, e.g. "text/plain; charset=utf-8", because
                    // lookups are exact string matches. Only the charset part is lowercased, and
                    // the key keeps the single space after ';'.
                    MEDIA_TYPE_TO_MIME_CHAR_PAIR.put(mime + "; charset=" + encoding.displayName().toLowerCase(), new MimeCharPair(mime, encoding));
                }
            }
            // Plain Text in a non-standard format
            MEDIA_TYPE_TO_MIME_CHAR_PAIR.put(Mime.TEXT, new MimeCharPair(Mime.TEXT, StandardCharsets.US_ASCII));
            // Bare types without a charset parameter get a default: text/plain maps to US-ASCII,
            // while JSON, both XML types and HTML map to UTF-8.
            MEDIA_TYPE_TO_MIME_CHAR_PAIR.put(Mime.JSON, new MimeCharPair(Mime.JSON, StandardCharsets.UTF_8));
            // XML is supposed to be in UTF-8
            MEDIA_TYPE_TO_MIME_CHAR_PAIR.put(Mime.XML, new MimeCharPair(Mime.XML, StandardCharsets.UTF_8));
            MEDIA_TYPE_TO_MIME_CHAR_PAIR.put(Mime.XML_M2M, new MimeCharPair(Mime.XML_M2M, StandardCharsets.UTF_8));
            MEDIA_TYPE_TO_MIME_CHAR_PAIR.put(Mime.HTML, new MimeCharPair(Mime.HTML, StandardCharsets.UTF_8));
        }
        
        /**
         * Lists the text-based Format types which has a corresponding mapping to a Format media-type.
         * 
         * @return list of registered text Format media-types matching a mime. 
         */
        public static Set<String> list()
        {
            // A read-only view over the map's keys rather than a copy; since nothing writes after
            // static initialization, it shows the 21 keys.
            return Collections.unmodifiableSet(MEDIA_TYPE_TO_MIME_CHAR_PAIR.keySet());
        }
        
        public static MimeCharPair getMimeCharPair(String mediaType)
        {
            // Exact, case-sensitive lookup: "text/plain; charset=UTF-8" and "text/plain;
            // charset=utf-8" hit, while "text/plain;charset=utf-8", "Text/Plain" or any unlisted
            // type return null.
            return MEDIA_TYPE_TO_MIME_CHAR_PAIR.get(mediaType);
        }
        
        public static boolean isText(String mime)
        {
            if (mime == null)
            {
                return false;
            }
            // Case-sensitive prefix and substring tests, so "text/csv" and
            // "application/vnd.x+json" give true and "Text/plain" gives false. Any subtype merely
            // containing "xml" or "json" also counts.
            return mime.startsWith(Mime.TEXT_TOPLEVEL_TYPE_NAME) || mime.contains(Mime.XML_SUBTYPE_NAME) || mime.contains(Mime.JSON_SUBTYPE_NAME);
        }
        
        public static boolean isXML(String mime)
        {
            if (mime == null)
            {
                return false;
            }
            // Substring test, so "application/xml", "text/xml" and "image/svg+xml" all qualify.
            return mime.contains(Mime.XML_SUBTYPE_NAME);
        }
        
        public static boolean isJSON(String mime)
        {
            if (mime == null)
            {
                return false;
            }
            // Substring test, so "application/json" and any "+json" vendor type qualify, including
            // NIMBLE_SUBSCRIPTION_JSON.
            return mime.contains(Mime.JSON_SUBTYPE_NAME);
        }
        
        public static boolean isPlainText(String mime)
        {
            if (mime == null)
            {
                return false;
            }
            // Unlike the other predicates, this is a whole-string match that ignores case, so
            // "TEXT/PLAIN" is true but "text/plain; charset=UTF-8" is false.
            return mime.equalsIgnoreCase(Mime.TEXT);
        }
        
        private TextMediaTypes()
        {
            throw new java.lang.AssertionError("TextMediaType is a static utility class!");
        }
    }

    /**
     * Collections of constants related to the Sub-Format element (see the below
     * list of common values). Validation method for the Sub-Format metadata
     * element is also provided.
     */
    public final static class Format
    {

        /**
         * The maximum allowed length of a Format.
         */
        public final static int MAX_LENGTH = 127;

        /**
         * The pattern of characters not allowed in a Format string.
         */
        public final static Pattern INVALID_CHARACTERS = Pattern.compile("[\\s\\t\\n\\r\\f\\e\\\\/:;\\*\\?\"\"<>\\|,`]");

        /**
         * Format values are bare tokens; JSON and XML reuse the MIME subtype names so the two sets
         * stay aligned.
         */
        public final static String TXT = "txt";
        public final static String JSON = Mime.JSON_SUBTYPE_NAME;
        public final static String XML = Mime.XML_SUBTYPE_NAME;
        public final static String CURSOR_ON_TARGET = "cot";
        public final static String BIN = "bin";
        
        public final static String BMP = "bmp";
        public final static String JPEG = "jpeg";
        public final static String GIF = "gif";
        public final static String PNG = "png";

        /**
         * Validates a Format string.
         *
         * @param format to be validated.
         * @return format that has been checked to be valid.
         * @throws MetadataFormatException if Format element does not pass rules.
         */
        public static String validate(String format)
        {
            // Stops at the first failure: null, blank after trimming, more than 127 characters,
            // then any character INVALID_CHARACTERS finds, such as the '/' in "image/png" or the
            // space in "a b". Tokens like "png" pass and are returned unchanged.
            if (format == null)
            {
                throw new MetadataFormatException("Provided Format is NULL!");
            }
            else if (format.trim().isEmpty())
            {
                throw new MetadataFormatException("Provided Format is an Empty String!");
            }
            else if (format.length() > MAX_LENGTH)
            {
                throw new MetadataFormatException("Provided Format is longer than " + MAX_LENGTH + " characters!");
            }
            else if (INVALID_CHARACTERS.matcher(format).find())
            {
                throw new MetadataFormatException("Provided Format contains an invalid character!");
            }
            return format;
        }
        
        private Format()
        {
            throw new java.lang.AssertionError("Format is a static utility class!");
        }
    }

    /**
     * Used to prevent instantiation.
     */
    private MetadataConstants()
    {
        throw new java.lang.AssertionError("MetadataConstants is a static utility class!");
    }
}
