/*
 * Adds a scaled-down copy of an image to each InformationPacket it is given. The processing plan
 * fixed at construction picks the source: FROM_MESSAGE reads the bytes of a BinaryMessage payload,
 * and the other two plans read a named byte[] attribute. The thumbnail from
 * ThumbnailHelper.thumbnailImage is written either to an attribute named after the source plus
 * "_thumbnail" or over the source attribute. Any exception during processing is logged and the
 * packet is still passed on, so each input packet yields exactly one output packet.
 */
package afrl.phoenix.messaging.imagery;

import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.BinaryMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * M is both the input and output type because the same packet object is handed back, not rebuilt.
 */
public final class ImageThumbnailLogic<M extends Message> implements TransformServiceLogic<M, M>
{
    public static enum PROCESS
    {
        /**
         * processing plan: FROM_MESSAGE
         * 
         * extract the BinaryMessage Image from the Message, save the thumbnail to
         * the "MESSAGE_thumbnail" Attribute
         * (the `original` Image Message is NOT altered)
         */
        FROM_MESSAGE,
        /**
         * processing plan: FROM_ATTRIBUTE
         * 
         * the {@linkplain BasicInformation} is searched for the Attribute specified
         * in {@linkplain ImageThumbnailLogic#imageAttributeName}; the thumbnail is
         * saved to a NEW Attribute (the `original` Image Attribute is NOT altered)
         */
        FROM_ATTRIBUTE,
        /**
         * processing plan: FROM_ATTRIBUTE_REPLACE_ORIGINAL
         * 
         * the {@linkplain BasicInformation} is searched for the Attribute specified
         * in {@linkplain ImageThumbnailLogic#imageAttributeName}; the `original`
         * Image Attribute IS REPLACED with the thumbnail
         */
        FROM_ATTRIBUTE_REPLACE_ORIGINAL
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageThumbnailLogic.class);

    public static final String MESSAGE = null;
    public static final String THUMBNAIL_POSTFIX = "_thumbnail";
    /**
     * Not final because setServiceName can change it; it is only carried into the copy made by
     * getLogic.
     */
    private String serviceName;
    private final String imageAttributeName;
    private final String thumbnailAttributeName;//imageAttributeName + THUMBNAIL_POSTFIX
    private final int maxThumbDimensionInPixels;
    private final PROCESS processPlan;

    /**
     * Under FROM_MESSAGE the label is ignored and may be null, and the thumbnail attribute is
     * always "MESSAGE_thumbnail". The other plans need a non-empty label, so "photo" gives
     * "photo_thumbnail". A null plan throws NullPointerException at the equals check.
     */
    public ImageThumbnailLogic(String serviceName, String imageSourceLabel, int maxThumbDimensionInPixels, PROCESS processingPlan)
    {
        setServiceName(serviceName);

        this.processPlan = processingPlan;
        if(processingPlan.equals(PROCESS.FROM_MESSAGE))
        {
            this.imageAttributeName = null;
            this.thumbnailAttributeName = "MESSAGE" + THUMBNAIL_POSTFIX;
        }
        else
        {
            Objects.requireNonNull(imageSourceLabel, "Cannot initialize with NULL Image Attribute Name");
            if(imageSourceLabel.isEmpty())
            {
                throw new IllegalArgumentException("Cannot initialize with Empty Image Attribute Name");
            }
            this.imageAttributeName = imageSourceLabel;
            this.thumbnailAttributeName = imageSourceLabel + THUMBNAIL_POSTFIX;
        }

        // Matches the lower bound ThumbnailHelper.createThumbNail enforces, so a too-small size
        // fails here at construction instead of on every packet.
        if(maxThumbDimensionInPixels < 2)
        {
            throw new IllegalArgumentException("Cannot scale below 2 x 2 pixels!");
        }
        this.maxThumbDimensionInPixels = maxThumbDimensionInPixels;
    }


    @Override
    public List<InformationPacket<M>> serviceAction(final InformationPacket<M> informationPacket)
    {
        try
        {
            switch(processPlan)
            {
                case FROM_ATTRIBUTE:
                {
                    processAttribute(informationPacket, false);
                } break;

                case FROM_ATTRIBUTE_REPLACE_ORIGINAL:
                {
                    processAttribute(informationPacket, true);
                } break;

                case FROM_MESSAGE:
                {
                    M m = informationPacket.getInformation().getMessage();
                    // Any other message type, or a null message (which instanceof also rejects),
                    // is passed on untouched after a warning.
                    if(m instanceof BinaryMessage)
                    {
                        byte[] imageData = ((BinaryMessage)m).getBytes();
                        byte[] thumbnail = ThumbnailHelper.thumbnailImage(imageData, maxThumbDimensionInPixels);
                        // Only an attribute is added; the message payload is left as it was.
                        informationPacket.getInformation().setAttribute(thumbnailAttributeName, thumbnail);
                    }
                    else
                    {
                        LOGGER.warn("Could not process Message as image, not a BinaryMessage");
                        return Collections.singletonList(informationPacket);
                    }
                } break;

                default:
                {
                    processAttribute(informationPacket, false);
                } break;
            }
        }
        catch(Exception e)
        {
            // imageAttributeName is null only under FROM_MESSAGE, so this picks the log text for
            // the plan in use.
            if(imageAttributeName == null)
            {
                LOGGER.warn("Could not scale image in Message", e);
            }
            else
            {
                LOGGER.warn("Could not scale image in Attribute: " + imageAttributeName, e);
            }
        }

        // Reached both on success and after a logged failure.
        return Collections.singletonList(informationPacket);
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList)
    {
        // Sized to the input, since each packet yields exactly one result; the order follows the
        // input list.
        List<InformationPacket<M>> result = new ArrayList<>(informationList.size());
        for(InformationPacket<M> informationPacket : informationList)
        {
            result.addAll(serviceAction(informationPacket));
        }
        return result;
    }

    /**
     * @param informationPacket the packet holding the image Attribute
     * @param replaceImage true to overwrite the original Attribute with the thumbnail
     * @return the same packet
     * @throws Exception if the image cannot be scaled
     */
    private InformationPacket<M> processAttribute(final InformationPacket<M> informationPacket, boolean replaceImage)
        throws Exception
    {
        // The shared EMPTY_BYTE_ARRAY is passed as the default so the identity test below can tell
        // when getAttribute hands that object back. A distinct empty array fails that test and
        // goes on to ThumbnailHelper, whose parseImage rejects empty data with
        // IllegalArgumentException.
        byte[] imageAttribute = informationPacket.getAttribute(imageAttributeName, BasicInformation.EMPTY_BYTE_ARRAY);
        if(imageAttribute == BasicInformation.EMPTY_BYTE_ARRAY)
        {
            LOGGER.warn("Could not find image in Attribute: " + imageAttributeName);
        }
        else
        {
            byte[] thumbnail = ThumbnailHelper.thumbnailImage(imageAttribute, maxThumbDimensionInPixels);
            if(replaceImage)
            {
                // Overwrites the source, so the full-size image is gone from this packet;
                // thumbnailAttributeName is not used in this mode.
                informationPacket.getInformation().setAttribute(imageAttributeName, thumbnail);
            }
            else
            {
                informationPacket.getInformation().setAttribute(thumbnailAttributeName, thumbnail);
            }
        }

        return informationPacket;
    }


    @Override
    public OneToManyPacketLogic<M, M> getLogic()
    {
        // Under FROM_MESSAGE imageAttributeName is null, which the constructor accepts for that
        // plan.
        return new ImageThumbnailLogic<M>(serviceName, imageAttributeName, maxThumbDimensionInPixels, processPlan);
    }


    public boolean cleanup()
    {
        // Holds no resources, so there is nothing to release.
        return true;
    }

    public void setServiceName(String serviceName)
    {
        // The constructor calls this first, so a null or empty name fails construction before the
        // plan is checked.
        Objects.requireNonNull(serviceName, "Cannot initialize with NULL Service Name");
        if(serviceName.isEmpty())
        {
            throw new IllegalArgumentException("Cannot initialize with Empty Service Name");
        }
        this.serviceName = serviceName;
    }


}
