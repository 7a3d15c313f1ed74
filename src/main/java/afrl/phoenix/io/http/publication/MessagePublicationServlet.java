/*
 * Receives messages published by HTTP POST and hands each accepted one to an output manager as a
 * packet. The size limit, a shared received counter, the output manager and four optional access
 * lists are read from servlet context attributes once, in init. The four lists cover publisher
 * address, MIME type, topic and format. doPost checks publisher, media type, length, size, path
 * shape, then topic and format, and answers with the status of the first check that fails. Only a
 * request passing every check has its body read, wrapped as a text or byte message, routed and
 * counted.
 */
package afrl.phoenix.io.http.publication;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns each {@code POST {root}/message/{topic}/{format}} into an
 * {@link InformationPacket}: the body is the message, the Content-Type its
 * MIME type. The packet is routed through the {@link HttpPublicationService}'s
 * {@link OutputManager}.
 *
 */
public final class MessagePublicationServlet extends HttpServlet {

	private static final long serialVersionUID = -2541326871457413287L;

	private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublicationServlet.class);

	/**
	 * Stored as the source type in each packet's client address, next to the remote address.
	 */
	public static final String SOURCE_TYPE = "HTTP";

	/**
	 * How a control list is used.
	 */
	public static enum AccessControlType {
		/** No control. */
		NONE,
		/** Only listed values pass. */
		WHITELIST,
		/** Listed values are refused. */
		BLACKLIST;

		/**
		 * NONE passes everything without touching the list. Otherwise a value passes when its
		 * membership equals whether this is WHITELIST. A listed value passes a whitelist (true ==
		 * true) and fails a blacklist (true == false). WHITELIST and BLACKLIST need a non-null
		 * list.
		 */
		public boolean permits(Set<String> list, String value) {
			return this == NONE || (list.contains(value) == (this == WHITELIST));
		}
	}

	private int maxMessageSize;

	/**
	 * The counter is shared through the servlet context and is only incremented here, after a
	 * packet has been routed.
	 */
	private AtomicLong messagesReceived;

	private OutputManager<Message> outputManager;

	private ServletContextControl publisherControl;
	private ServletContextControl mimeControl;
	private ServletContextControl topicControl;
	private ServletContextControl formatControl;

	public MessagePublicationServlet() {

	}

	@Override
	@SuppressWarnings("unchecked")
	public void init() throws ServletException {

		super.init();

		// These attributes must be set before the servlet initializes. A missing MAX_MESSAGE_SIZE
		// gives a null Integer, and unboxing it throws NullPointerException.
		maxMessageSize = (Integer) getServletContext().getAttribute("MAX_MESSAGE_SIZE");
		messagesReceived = (AtomicLong) getServletContext().getAttribute("MESSAGES_RECEIVED_COUNTER");
		outputManager = (OutputManager<Message>) getServletContext().getAttribute("OUTPUT_MANAGER");
		// Control types and lists are read only once, here, so later changes to those context
		// attributes have no effect on this servlet.
		publisherControl = new ServletContextControl("ACCESS");
		mimeControl = new ServletContextControl("MIME");
		topicControl = new ServletContextControl("TOPIC");
		formatControl = new ServletContextControl("FORMAT");

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {

		String publisher = req.getRemoteAddr();

		if (!publisherControl.permits(publisher)) {

			LOGGER.error("POST from " + publisher + " FORBIDDEN publisher!");
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;

		}

		String contentType = req.getContentType();
		// Parameters after the first ';' are dropped, so "text/plain; charset=UTF-8" is checked as
		// "text/plain". A request with no Content-Type gets an empty MIME and is refused with 415.
		String mime = (contentType == null) ? "" : contentType.split(";")[0].trim();

		if (mime.isEmpty() || !mimeControl.permits(mime)) {

			LOGGER.error("POST from " + publisher + " with UNSUPPORTED_MEDIA_TYPE!");
			resp.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;

		}

		int length = req.getContentLength();

		// A length of -1 means the request declared no length, for example a chunked body. An
		// exact length is needed because the body is read by that count.
		if (length == -1) {

			LOGGER.error("POST from " + publisher + " without REQUIRED LENGTH metadata!");
			resp.setStatus(HttpServletResponse.SC_LENGTH_REQUIRED);
			return;

		}

		// The size is checked against the declared length before any byte is read.
		if (length > maxMessageSize) {

			LOGGER.error("POST from " + publisher + " with REQUEST_ENTITY_TOO_LARGE!");
			resp.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
			return;

		}

		String path = req.getPathInfo();
		// Path info starts with '/', so "/alerts/json" splits into "", "alerts" and "json". No
		// path, or any other segment count, gives 400. split drops trailing empty strings, so
		// "/alerts/json/" still gives three parts.
		String[] pathParts = (path == null) ? new String[0] : path.split("/");

		if (pathParts.length != 3) {

			LOGGER.error("POST from " + publisher + " BAD_REQUEST without /{topic}/{format}!");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;

		}

		String topic = pathParts[1];
		String format = pathParts[2];

		if (!topicControl.permits(topic) || !formatControl.permits(format)) {

			LOGGER.error("POST from " + publisher + " FORBIDDEN topic or format!");
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;

		}

		try {

			// readNBytes stops at end of stream, so a body shorter than its declared length yields
			// fewer bytes rather than an error.
			byte[] body = req.getInputStream().readNBytes(length);

			Message message;

			// Text types are decoded with the request's charset, or UTF-8 when none is declared.
			// An unknown or malformed charset name makes Charset.forName throw a subclass of
			// IllegalArgumentException, which is answered with 400.
			if (MetadataConstants.TextMediaTypes.isText(mime)) {
				String encoding = req.getCharacterEncoding();
				Charset charset = (encoding == null) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
				message = new StringMessage(body, charset);
			} else {
				message = new ByteArrayMessage(body);
			}

			// The client address holds the source type, the remote address and an empty third
			// field. The information holds topic, MIME type, format and message.
			outputManager.route(new InformationPacket<Message>(new ClientAddress(SOURCE_TYPE, publisher, ""),
					new BasicInformation.Builder<Message>(topic, mime, format, message).build()));

			// The counter moves only after route returns normally, so refused and failed requests
			// are never counted.
			messagesReceived.incrementAndGet();
			resp.setStatus(HttpServletResponse.SC_OK);

		} catch (IllegalArgumentException e) {

			LOGGER.error("Message from " + publisher + " could not be processed!", e);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

		} catch (IOException e) {

			LOGGER.error("Message transaction could not be accomplished!", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} catch (InterruptedException e) {

			// The interrupt flag is restored so the container's thread still sees the interrupt.
			Thread.currentThread().interrupt();
			LOGGER.error("Interrupted while routing a Message!", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}

	}

	/**
	 * A control list read from the servlet context's {NAME}_CONTROL_TYPE and
	 * {NAME}_CONTROL_LIST attributes; none set means no control.
	 */
	private final class ServletContextControl {

		private final AccessControlType type;
		private final Set<String> list;

		@SuppressWarnings("unchecked")
		private ServletContextControl(String name) {
			// A missing type attribute means NONE. A missing list stays null, which only NONE
			// tolerates.
			AccessControlType type = (AccessControlType) getServletContext().getAttribute(name + "_CONTROL_TYPE");
			this.type = (type == null) ? AccessControlType.NONE : type;
			this.list = (Set<String>) getServletContext().getAttribute(name + "_CONTROL_LIST");
		}

		private boolean permits(String value) {
			return type.permits(list, value);
		}
	}
}
