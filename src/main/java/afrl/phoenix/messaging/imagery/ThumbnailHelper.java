package afrl.phoenix.messaging.imagery;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThumbnailHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ThumbnailHelper.class);

    public static final int DEFAULT_MAX_PIXELS = 64;
    public static final String THUMBNAIL_FORMAT_NAME = "jpg"; //TODO consider 'png'


    static
    {
        ImageIO.setUseCache(false);// keep ImageIO stream caching in memory, not on disk
        System.setProperty("java.awt.headless", "true");
    }

    /** Parse and scale the provided byte[] as
     * an image and return the scaled image as
     * a byte[].  This is basically a wrapper
     * {@linkplain #parseImage(byte[])} and
     * {@linkplain #createThumbNail(Image, int)}.
     * @param imageData the image file as a byte[]
     * @param maxThumbDimensionInPixels the max width or height of the thumbnail
     * @return the thumbnail as a byte[]
     */
    public static byte[] thumbnailImage(byte[] imageData, int maxThumbDimensionInPixels) throws IOException
    {
        //get image != null
        final BufferedImage image = parseImage(imageData);

        //thumbnail image != null
        final BufferedImage thumbnail = createThumbNail(image, maxThumbDimensionInPixels);

        //convert image
        return convertBufferedImageToByteArray(thumbnail);
    }

    /** Create a BufferedImage from the provided byte[]; the byte[] must have data that
     * can be interpreted as an image file format supported by {@linkplain javax.imageio.ImageIO}.
     * @param imageData the image file as a byte[]
     * @return {@linkplain java.awt.image.BufferedImage} of the imageData
     */
    public static BufferedImage parseImage(byte[] imageData) throws IOException
    {
        Objects.requireNonNull(imageData, "parseImage does not support byte[] that are NULL!");
        if(imageData.length == 0)
        {
            throw new IllegalArgumentException("createThumbNail does not support byte[] that are Empty!");
        }
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData, 0, imageData.length));

        if(image == null || image.getHeight() == -1) //test: unreadable or empty image
        {
            throw new IllegalArgumentException("provided imageData could not be processed as a valid Image!");
        }

        return image;
    }

    /**
     * Take a Image and create a thumbnail from it
     * 
     * if the width is greater than the height, the height scaled value will be
     * generated using the ratio of the width (if the width were scaled to be the
     * provided max pixel length). However, if the height is greater than the
     * width, the width scaled value will be generated using the ratio of the
     * height (if the height were scaled to be the provided max pixel length).
     * <br>
     * @param fullSizeImg - source image - the original uncompressed image that will be converted to the thumbnail.
     * @param maxThumbDimensionInPixels - size in pixels - the desired max width or height of the thumbnail in pixels.
     */
    public static BufferedImage createThumbNail(Image fullSizeImg, int maxThumbDimensionInPixels)
    {
        Objects.requireNonNull(fullSizeImg, "createThumbNail does not support BufferedImage that are NULL!");
        if(maxThumbDimensionInPixels < 2)
        {
            throw new IllegalArgumentException("createThumbNail does not scale below 2 x 2 pixels!");
        }
        int width = fullSizeImg.getWidth(null);
        int height = fullSizeImg.getHeight(null);
        // the thumbnail's dimension applies to the image's longer side
        if(maxThumbDimensionInPixels >= width && width >= height)
        {
            throw new IllegalArgumentException(
                "Cannot create a thumbnail with WIDTH greater than or equal to the original image!");
        }

        if(maxThumbDimensionInPixels >= height && height >= width)
        {
            throw new IllegalArgumentException(
                "Cannot create a thumbnail with HEIGHT greater than or equal to the original image!");
        }

        if (width > height)
        {
            height = Math.max(1, (int)(((double) height / width) * maxThumbDimensionInPixels));
            width = maxThumbDimensionInPixels;
        }
        else
        {
            width = Math.max(1, (int)(((double) width / height) * maxThumbDimensionInPixels));
            height = maxThumbDimensionInPixels;
        }

        // draw original image to thumbnail image object
        // and scale it to the new size on-the-fly
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        thumb.setAccelerationPriority(1.0f);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_RENDERING
            , RenderingHints.VALUE_RENDER_SPEED);

        //draw the scaled image and release the graphics context
        g.drawImage(fullSizeImg, 0, 0, width, height, null);
        g.dispose();

        return thumb;
    }

    /** Convert a BufferedImage into a byte[] for saving
     * to a byte[] Atribute of an message.
     * @param image the image to convert
     * @return byte[] of the image in the {@linkplain #THUMBNAIL_FORMAT_NAME} format
     */
    public static byte[] convertBufferedImageToByteArray(BufferedImage image) throws IOException
    {
        Objects.requireNonNull(image, "BufferedImage to be converted cannot be NULL!");
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(image.getHeight() * image.getWidth());
        ImageIO.write(image, THUMBNAIL_FORMAT_NAME, baos);
        baos.flush();

        //create the byte[]
        byte[] imageInBytes = baos.toByteArray();
        baos.close();

        return imageInBytes;
    }



    /**
     * this class only handles Static calls;
     * you should not be constructing this
     */
    private ThumbnailHelper()
    {
        throw new AssertionError();
    }



    /**
     * query an image's byte[] for the mime-type; if it cannot be guessed
     * from the stream, fall back to {@linkplain ImageMimeTypes#determineType(byte[])}
     * @param image a standard Image file as a byte[]
     * @return the mime-type of the image
     *
     * @see java.net.URLConnection#guessContentTypeFromStream(java.io.InputStream)
     */
    public static String getImageMimeType(byte[] image) throws IOException
    {
        Objects.requireNonNull(image, "Image cannot be NULL!");
        if(image.length == 0)
        {
            throw new IllegalArgumentException("Image cannot contain no data!");
        }

        String mimeType = URLConnection.guessContentTypeFromStream(
                new ByteArrayInputStream(image));
        if(mimeType == null)
        {
            ImageMimeTypes type = ImageMimeTypes.determineType(image);
            mimeType = type.getTypeString();
        }
        return mimeType;
    }

    /**
     * check javax.imageio.ImageIO to see if this Image file type is supported
     * @param imageMimeType the mime-type to check
     * @return true if the mimetype is resolvable into a ImageReader[]
     */
    public static boolean imageSupportedByImageIO(String imageMimeType)
    {
        Objects.requireNonNull(imageMimeType, "MIME type cannot be NULL!");
        if(imageMimeType.trim().isEmpty())
        {
            throw new IllegalArgumentException("MIME type cannot be Empty!");
        }
        boolean supported = false;
        Iterator<ImageReader> it = ImageIO.getImageReadersByMIMEType(imageMimeType);
        if(!it.hasNext())
        {
            LOGGER.warn("javax.imageio.ImageIO does not support this image type! "
                + "Image transformation and property inference will not be available! "
                + "Image types supported: " + Arrays.toString(ImageIO.getReaderMIMETypes()));
        }
        while (it.hasNext())
        {
            LOGGER.debug(it.next().toString());
            supported = true;
        }
        return supported;
    }

    /**
     * create an independent copy of the provided BufferedImage
     * @param bi the image to copy
     * @return the copy
     */
    public static BufferedImage deepCopyBufferedImage(BufferedImage bi)
    {
        Objects.requireNonNull(bi, "BufferedImage to be copied cannot be NULL!");

        ColorModel cm = bi.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();

        WritableRaster rstr = bi.copyData(null);
        return new BufferedImage(cm, rstr, isAlphaPremultiplied, null);
    }
}
