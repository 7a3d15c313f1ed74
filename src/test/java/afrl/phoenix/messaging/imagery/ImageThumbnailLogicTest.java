/*
 * Checks that a transform service built around ImageThumbnailLogic adds a JPEG thumbnail attribute
 * to binary image messages, and that ImageMimeTypes tells image formats apart from their bytes.
 * The image helper encodes a blank RGB image through ImageIO. The thumbnail test wraps those bytes
 * in packets and pushes them through memory channels into a running service. The type test passes
 * them straight to determineType.
 */
package afrl.phoenix.messaging.imagery;

import static org.junit.Assert.assertEquals;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.transformation.ConfigurableTransformService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Job 13: thumbnails of binary image messages, and image MIME types.
 */
public class ImageThumbnailLogicTest {

	/**
	 * Encodes an all-black image of the given size in the named ImageIO format, so each test gets
	 * real image file bytes without fixture files.
	 */
	private static byte[] image(String format, int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	@Test
	public void aThumbnailAttributeIsAddedToImageMessages() throws Exception {
		MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 10);
		MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 10);
		// The logic gets size 32 and is told to read the image from the message; the service takes
		// packets from input and writes the transformed packet to output.
		ConfigurableTransformService<Message, Message> service = new ConfigurableTransformService.Builder<Message, Message>(
				"thumbs", input, new ImageThumbnailLogic<>("thumbs", null, 32, ImageThumbnailLogic.PROCESS.FROM_MESSAGE),
				output, new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			input.put(new InformationPacket<Message>(new ClientAddress("TCP", "tcp://127.0.0.1:9"),
					new BasicInformation.Builder<Message>("photo", "image/png", "png",
							new ByteArrayMessage(image("png", 200, 100))).build()));
			InformationPacket<Message> packet = output.poll(5, TimeUnit.SECONDS);
			// The thumbnail comes back as the packet attribute MESSAGE_thumbnail; the empty array
			// is only the default when that attribute is absent.
			byte[] thumbnail = packet.getAttribute("MESSAGE_thumbnail", new byte[0]);
			assertEquals(ImageMimeTypes.JPEG, ImageMimeTypes.determineType(thumbnail));
			BufferedImage read = ImageIO.read(new ByteArrayInputStream(thumbnail));
			// The longer side is scaled to 32 and the aspect ratio kept: 200x100 becomes 32 by
			// 100*32/200 = 16.
			assertEquals(32, read.getWidth());
			assertEquals(16, read.getHeight());

			// a wide image whose short side is already within the thumbnail size
			input.put(new InformationPacket<Message>(new ClientAddress("TCP", "tcp://127.0.0.1:9"),
					new BasicInformation.Builder<Message>("photo", "image/png", "png",
							new ByteArrayMessage(image("png", 200, 20))).build()));
			// Here 200x20 becomes width 32 and height 20*32/200 = 3.2, expected as 3, so the long
			// side still sets the scale even though the short side already fits.
			read = ImageIO.read(new ByteArrayInputStream(output.poll(5, TimeUnit.SECONDS).getAttribute("MESSAGE_thumbnail", new byte[0])));
			assertEquals(32, read.getWidth());
			assertEquals(3, read.getHeight());
		} finally {
			// Runs in finally so the service's threads end even when an assertion fails; stop
			// comes before shutdown.
			service.stop();
			service.shutdown();
		}
	}

	@Test
	public void imageTypesAreRecognised() throws Exception {
		assertEquals(ImageMimeTypes.PNG, ImageMimeTypes.determineType(image("png", 4, 4)));
		assertEquals(ImageMimeTypes.GIF, ImageMimeTypes.determineType(image("gif", 4, 4)));
		assertEquals(ImageMimeTypes.BITMAP, ImageMimeTypes.determineType(image("bmp", 4, 4)));
		// Plain text bytes match no image format and are expected to give UKNOWN.
		assertEquals(ImageMimeTypes.UKNOWN, ImageMimeTypes.determineType("plain text".getBytes()));
	}
}
