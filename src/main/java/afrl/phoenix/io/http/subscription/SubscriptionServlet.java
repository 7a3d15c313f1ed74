/*
 * Exposes a subscription registry over HTTP: POST creates a subscription, PUT replaces one, DELETE
 * removes one, and GET returns one, lists all under the reserved "index" name, or serves a bundled
 * HTML page when no path is given. init must run first. It takes the SubscriptionManager and an
 * optional size limit from servlet context attributes, and loads the HTML page into a buffer that
 * every request reads. Request bodies are JSON or msgpack, chosen by Content-Type. They are read
 * through a per-thread scratch array and parsed into a subscription before the manager is called.
 * GET picks the response encoding from the Accept header.
 */
package afrl.phoenix.io.http.subscription;

import afrl.phoenix.core.BasicSubscription;
import afrl.phoenix.core.Data;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.core.Subscription;
import afrl.phoenix.services.subscription.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.parser.ParseException;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SubscriptionServlet extends HttpServlet {

	private static final long serialVersionUID = 2952195906234947068L;

	private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionServlet.class);

	public static final String SUBSCRIPTION_SERVLET_VERSION = "1.0";

	/**
	 * The path info after this mapping carries the UID. For example, "/subscription/abc" yields
	 * path info "/abc", which splits on "/" into ["", "abc"], so the UID is element 1.
	 */
	public static final String SUBSCRIPTION_PATH = "/subscription/*";

	/**
	 * Reserved name. GET with it lists every subscription, and POST and PUT reject a subscription
	 * whose ID equals it, compared ignoring case.
	 */
	public static final String INDEX_ELEMENT = "index";

	public static final String MAX_SUBSCRIPTION_SIZE = "MAX_SUBSCRIPTION_SIZE";
	/**
	 * 1 << 20 is 1,048,576 bytes, the body limit used when the context sets none.
	 */
	public static final int DEFAULT_SUBSCRIPTION_MAX = 1 << 20;
	/**
	 * 1 << 10 is 1,024 bytes. A configured limit of 512 fails init, while 1024 is accepted.
	 */
	public static final int SUBSCRIPTION_MIN = 1 << 10;

	public static final String SUBSCRIPTION_MANAGER = "SUBSCRIPTION_MANAGER";

	/**
	 * 1 << 16 is 65,536 bytes, the chunk size for copying streams.
	 */
	private static final int BUFFER_SIZE = 1 << 16;

	/**
	 * Each request thread gets its own array, made on its first get() and reused for that thread's
	 * later reads, so concurrent requests never share a scratch buffer.
	 */
	private final ThreadLocal<byte[]> buffer = new ThreadLocal<byte[]>() {
		protected byte[] initialValue() {
			return new byte[BUFFER_SIZE];
		};
	};

	/**
	 * Compared against the declared Content-Length. A request exactly at the limit passes.
	 */
	private int maxSubscriptionSize = DEFAULT_SUBSCRIPTION_MAX;

	private SubscriptionManager manager;

	/**
	 * Holds the whole documentation page. Requests serve it through duplicate() so that no request
	 * moves this buffer's position.
	 */
	private ByteBuffer homeHtml;

	private final String homeHtmlCharset = StandardCharsets.ISO_8859_1.displayName();

	public SubscriptionServlet() {

	}

	@Override
	public void init() throws ServletException {

		super.init();

		// The attribute must be set before the container initialises this servlet. Null aborts
		// init with NullPointerException, and a non-manager value fails the cast.
		Object manager = getServletContext().getAttribute(SUBSCRIPTION_MANAGER);
		Objects.requireNonNull(manager, "Cannot initialize with NULL " + SUBSCRIPTION_MANAGER + "!");
		this.manager = (SubscriptionManager) manager;

		// Optional attribute. If present it must be an Integer, or the cast throws.
		Object maxSubscriptionSize = getServletContext().getAttribute(MAX_SUBSCRIPTION_SIZE);
		if (maxSubscriptionSize != null) {
			int size = ((Integer) maxSubscriptionSize).intValue();
			if (size < SUBSCRIPTION_MIN) {
				throw new IllegalArgumentException(
						"Cannot initialize with NULL " + MAX_SUBSCRIPTION_SIZE + " < 1kb!");
			} else {
				this.maxSubscriptionSize = size;
			}
		}

		// 1 MiB is only the starting capacity; the stream grows if the page is larger.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_SUBSCRIPTION_MAX);

		try {
			// Loaded through the system class loader, so the page has to be on the system
			// classpath.
			InputStream documentation = ClassLoader.getSystemResourceAsStream(
					"afrl/phoenix/io/http/subscription/SubscriptionServletAPI.html");
			int read;
			// Copies in 64 KiB chunks until end of stream.
			while ((read = documentation.read(buffer.get(), 0, buffer.get().length)) != -1) {
				baos.write(buffer.get(), 0, read);
			}

			// The wrapped array is exactly the page length, so position 0 to capacity covers the
			// whole page.
			homeHtml = ByteBuffer.wrap(baos.toByteArray());

		} catch (IOException e) {

			throw new ServletException("Could not retrieve documentation!", e);

		}
	}

	/**
	 * Allocates exactly the declared Content-Length, copies the stream in chunks until end, and
	 * returns the backing array. Its length is always bodySize, so with fewer bytes read the tail
	 * stays zero. A length of 0 gives an empty array.
	 */
	private byte[] readBody(InputStream inputStream, int bodySize) throws IOException {

		ByteBuffer bodyData = ByteBuffer.allocate(bodySize);

		int read;
		while ((read = inputStream.read(buffer.get(), 0, buffer.get().length)) != -1) {
			bodyData.put(buffer.get(), 0, read);
		}

		return bodyData.array();

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {

		// The whole header is compared, so "application/json; charset=utf-8" does not match and
		// gets 415. A missing header (null) also gets 415.
		String mime = req.getContentType();

		if (!"application/json".equalsIgnoreCase(mime)
				&& !"application/afrl-nimble-subscription+msgpack".equalsIgnoreCase(mime)) {

			LOGGER.error("POST from " + req.getRemoteAddr() + " with UNSUPPORTED_MEDIA_TYPE!");
			resp.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;

		}

		// -1 means the length is unknown, for example with chunked transfer, and the whole body
		// must be sized before reading.
		int length = req.getContentLength();

		if (length == -1) {

			LOGGER.error("POST from " + req.getRemoteAddr() + " without REQUIRED LENGTH metadata!");
			resp.setStatus(HttpServletResponse.SC_LENGTH_REQUIRED);
			return;

		}

		if (length > maxSubscriptionSize) {

			LOGGER.error("POST from " + req.getRemoteAddr() + " with REQUEST_ENTITY_TOO_LARGE!");
			resp.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
			return;

		}

		// POST must target the bare mapping. Any path info, even "/", gets 414.
		if (req.getPathInfo() != null) {

			LOGGER.error("POST from " + req.getRemoteAddr() + " with REQUEST_URI_TOO_LONG!");
			resp.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
			return;

		}

		String subscriptionString = "";

		try {

			byte[] subscriptionBytes = readBody(req.getInputStream(), length);

			Subscription subscription;

			if ("application/json".equalsIgnoreCase(mime)) {
				// JSON is decoded with the subscription charset. Msgpack bytes are passed
				// undecoded, so subscriptionString stays "" and error logs for msgpack carry no
				// body text.
				subscriptionString = new String(subscriptionBytes, BasicSubscription.MIME_CHARSET);
				subscription = BasicSubscription.valueOf(subscriptionString);
			} else {
				subscription = BasicSubscription.valueOf(subscriptionBytes);
			}

			if (INDEX_ELEMENT.equalsIgnoreCase(subscription.getID())) {
				LOGGER.error("POST from " + req.getRemoteAddr() + " BAD_REQUEST with "
						+ INDEX_ELEMENT + " as parameter!");
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String resultUid;

			// The manager signals failure with an empty UID. On success the UID is sent as plain
			// text with 201.
			if (!(resultUid = manager.registerSubscription(subscription)).isEmpty()) {

				resp.setContentType("text/plain");
				resp.getWriter().write(resultUid);
				resp.setStatus(HttpServletResponse.SC_CREATED);

			} else {

				LOGGER.error("Subscription could not be registered!\n" + subscriptionString);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			}

		} catch (IllegalArgumentException | ParseException | Data.DataBindingException | URISyntaxException e) {

			// Parse and binding failures are the client's fault and map to 400.
			LOGGER.error("Subscription could not be processed!\n" + subscriptionString, e);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

		} catch (IOException e) {

			LOGGER.error("Subscription transaction could not be accomplished!", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}

	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) {

		String mime = req.getContentType();

		if (!"application/json".equalsIgnoreCase(mime)
				&& !"application/afrl-nimble-subscription+msgpack".equalsIgnoreCase(mime)) {

			LOGGER.error("PUT from " + req.getRemoteAddr() + " with UNSUPPORTED_MEDIA_TYPE!");
			resp.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;

		}

		int length = req.getContentLength();

		if (length == -1) {

			LOGGER.error("PUT from " + req.getRemoteAddr() + " without REQUIRED LENGTH metadata!");
			resp.setStatus(HttpServletResponse.SC_LENGTH_REQUIRED);
			return;

		}

		if (length > maxSubscriptionSize) {

			LOGGER.error("PUT from " + req.getRemoteAddr() + " with REQUEST_ENTITY_TOO_LARGE!");
			resp.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
			return;

		}

		// Missing path info becomes "", which splits into one part and is rejected below with 400.
		String uid = Objects.toString(req.getPathInfo(), "");

		// The length check covers the whole path info, including its leading slash.
		if (uid.length() > MetadataConstants.UID_MAX_LENGTH) {

			LOGGER.error("PUT from " + req.getRemoteAddr() + " with REQUEST_URI_TOO_LONG!");
			resp.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
			return;

		}

		// "/abc" gives ["", "abc"] and passes. "/abc/" also passes, because split drops trailing
		// empty strings. "/a/b" gives three parts and "/" gives none, so both get 400.
		String[] uidParts = uid.split("/");

		if (uidParts.length != 2) {

			LOGGER.error(
					"PUT from " + req.getRemoteAddr() + " BAD_REQUEST without exactly one UID parameter!");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;

		}

		String oldUid = uidParts[1];

		String subscriptionString = "";

		try {

			// The body is read and parsed before the old subscription is touched, so a malformed
			// body leaves the registry unchanged.
			byte[] subscriptionBytes = readBody(req.getInputStream(), length);

			Subscription subscription;

			if ("application/json".equalsIgnoreCase(mime)) {
				subscriptionString = new String(subscriptionBytes, BasicSubscription.MIME_CHARSET);
				subscription = BasicSubscription.valueOf(subscriptionString);
			} else {
				subscription = BasicSubscription.valueOf(subscriptionBytes);
			}

			if (INDEX_ELEMENT.equalsIgnoreCase(subscription.getID())) {
				LOGGER.error("PUT from " + req.getRemoteAddr() + " BAD_REQUEST with "
						+ INDEX_ELEMENT + " as parameter!");
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// Fetched before unregistering so it can be registered again if the new one fails
			// below.
			Subscription previous = manager.getSubscription(oldUid);
			// An unknown UID stops here with 404, and the new subscription is never registered.
			if (!manager.unregisterSubscription(oldUid)) {

				LOGGER.error("PUT from " + req.getRemoteAddr() + " NOT_FOUND with invalid UID!");
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;

			}

			String resultUid;

			if (!(resultUid = manager.registerSubscription(subscription)).isEmpty()) {

				resp.setContentType("text/plain");
				resp.getWriter().write(resultUid);
				// 200 rather than 201. The body is the UID the manager returned, which the code
				// does not compare with the old UID.
				resp.setStatus(HttpServletResponse.SC_OK);

			} else {

				LOGGER.error("Subscription could not be registered!\n" + subscriptionString);
				manager.registerSubscription(previous); // the replaced subscription stays
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			}

		} catch (IOException e) {

			// Stream or writer failures map to 500.
			LOGGER.error("Subscription transaction could not be accomplished!", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;

		} catch (IllegalArgumentException | ParseException | Data.DataBindingException | URISyntaxException e) {

			LOGGER.error("Subscription could not be processed!\n" + subscriptionString, e);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

		}

	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) {

		// Uses the same UID parsing as PUT. No body is read, and the Content-Type is not checked.
		String uid = Objects.toString(req.getPathInfo(), "");

		if (uid.length() > MetadataConstants.UID_MAX_LENGTH) {

			LOGGER.error("DELETE from " + req.getRemoteAddr() + " with REQUEST_URI_TOO_LONG!");
			resp.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
			return;

		}

		String[] uidParts = uid.split("/");

		if (uidParts.length != 2) {

			LOGGER.error("DELETE from " + req.getRemoteAddr() + " BAD_REQUEST without exactly one UID parameter!");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;

		}

		String oldUid = uidParts[1];

		if (!manager.unregisterSubscription(oldUid)) {

			LOGGER.error(
					"DELETE from " + req.getRemoteAddr() + " NOT_FOUND with invalid UID!");
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;

		} else {

			// 204 carries no body.
			resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
			return;

		}

	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {

		// Null path info, the bare mapping, serves the documentation. "/" is not null and falls
		// through to the split, which gives 400.
		String uid = req.getPathInfo();

		if (uid == null) {

			provideDocumentation(resp);
			return;

		}

		if (uid.length() > MetadataConstants.UID_MAX_LENGTH) {

			LOGGER.error("GET from " + req.getRemoteAddr() + " with REQUEST_URI_TOO_LONG!");
			resp.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
			return;

		}

		String[] uidParts = uid.split("/");

		if (uidParts.length != 2) {

			LOGGER.error(
					"GET from " + req.getRemoteAddr() + " BAD_REQUEST without exactly one UID parameter!");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;

		}

		String targetUid = uidParts[1];

		String accept = req.getHeader("Accept");

		boolean acceptsJson = false;
		boolean acceptsMsgPack = false;

		// An absent or empty Accept header is treated as accepting JSON.
		if ((accept != null) && !accept.isEmpty()) {

			// For example, "application/json;q=0.5, application/afrl-nimble-subscription+msgpack"
			// sets both flags. Quality values are ignored.
			String[] split = accept.split(",\\s*");

			// keep scanning until both media types have been seen
			for (int i = 0; i < split.length && (acceptsJson != true || acceptsMsgPack != true); i++) {

				// the media type without its parameters; a wildcard accepts JSON
				String mediaType = split[i].split(";")[0].trim();

				if (acceptsJson != true) {
					acceptsJson |= mediaType.equalsIgnoreCase("application/json") || mediaType.equals("*/*")
							|| mediaType.equalsIgnoreCase("application/*");
				}

				if (acceptsMsgPack != true) {
					acceptsMsgPack |= mediaType.equalsIgnoreCase("application/afrl-nimble-subscription+msgpack");
				}

			}

		} else {

			acceptsJson = true;

		}

		if (acceptsJson || acceptsMsgPack) {

			// Msgpack wins whenever it is accepted, even if JSON is also accepted and listed
			// first.
			if (acceptsMsgPack) {

				// Compared ignoring case, so "/INDEX" also lists everything.
				if (INDEX_ELEMENT.equalsIgnoreCase(targetUid)) {

					listAllSubscriptionsMsgPack(resp);

				} else {

					getSpecificSubscriptionMsgPack(targetUid, resp);

				}

			} else {

				if (INDEX_ELEMENT.equalsIgnoreCase(targetUid)) {

					listAllSubscriptionsJson(resp);

				} else {

					getSpecificSubscriptionJson(targetUid, resp);

				}

			}

		} else {

			LOGGER.error(
					"GET from " + req.getRemoteAddr() + " with NOT_ACCEPTABLE media types!");
			// For example, an Accept of only "text/html" ends here with 406.
			resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);

		}

	}

	private void provideDocumentation(HttpServletResponse resp) {

		try {

			// The duplicate shares the page bytes but has its own position. rewind starts it at 0,
			// and the loop repeats because a channel write may not drain the buffer at once.
			WritableByteChannel output = Channels.newChannel(resp.getOutputStream());
			ByteBuffer page = homeHtml.duplicate();
			page.rewind();
			while (page.hasRemaining()) {
				output.write(page);
			}

			resp.setContentType("text/html");
			resp.setCharacterEncoding(homeHtmlCharset);
			// Capacity equals the page length, since the buffer wraps an exact-size array.
			resp.setContentLength(homeHtml.capacity());
			resp.setStatus(HttpServletResponse.SC_OK);

		} catch (IOException e) {

			LOGGER.error("Could not write documentation to client!", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}

	}

	private void listAllSubscriptionsJson(HttpServletResponse resp) {

		try {

			resp.setContentType("application/json");

			// The character encoding is set before getWriter, because the servlet API ignores it
			// once the writer has been obtained.
			resp.setCharacterEncoding(Subscription.MIME_CHARSET.name());

			// The manager's whole list is serialised in one call with json-simple.
			resp.getWriter().write(JSONArray.toJSONString(manager.getAllSubscriptions()));

			resp.setStatus(HttpServletResponse.SC_OK);

		} catch (IOException e) {

			LOGGER.error("Could not write documentation to client!", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}

	}

	private void listAllSubscriptionsMsgPack(HttpServletResponse resp) {

		try {

			resp.setContentType("application/afrl-nimble-subscription+msgpack");

			// The packer buffers output; close flushes it and closes the response stream.
			MessagePacker packer = MessagePack.newDefaultPacker(resp.getOutputStream());

			List<Subscription> subscriptions = manager.getAllSubscriptions();

			// Msgpack arrays need their element count up front. Each subscription then packs
			// itself with the same packer.
			packer.packArrayHeader(subscriptions.size());

			for (Subscription subscription : subscriptions) {

				subscription.writeMsgPack(packer);

			}

			packer.close();

			resp.setStatus(HttpServletResponse.SC_OK);

		} catch (IOException e) {

			LOGGER.error("Could not write documentation to client!", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}

	}

	private void getSpecificSubscriptionJson(String subscriptionUid, HttpServletResponse resp) {

		Subscription subscription;

		if ((subscription = manager.getSubscription(subscriptionUid)) != null) {

			// Encoded to UTF-8 first so the Content-Length counts bytes, not characters.
			byte[] subscriptionBytes = subscription.toJSONString().getBytes(StandardCharsets.UTF_8);

			int subscriptionByteLength = subscriptionBytes.length;

			resp.setContentLength(subscriptionByteLength);
			resp.setContentType("application/json");

			try {

				resp.getOutputStream().write(subscriptionBytes);

				resp.setStatus(HttpServletResponse.SC_OK);

			} catch (IOException e) {

				LOGGER.error("Subscription transaction could not be accomplished!", e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			}

		} else {

			// An unknown UID gives 404 with no body.
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);

		}

	}

	private void getSpecificSubscriptionMsgPack(String subscriptionUid, HttpServletResponse resp) {

		Subscription subscription;

		if ((subscription = manager.getSubscription(subscriptionUid)) != null) {

			try {

				// The serialised form comes from the subscription itself. An IOException while
				// building or writing it gives 500.
				byte[] subscriptionBytes = subscription.getBytes();

				int subscriptionByteLength = subscriptionBytes.length;

				resp.setContentLength(subscriptionByteLength);
				resp.setContentType("application/afrl-nimble-subscription+msgpack");

				resp.getOutputStream().write(subscriptionBytes);

				resp.setStatus(HttpServletResponse.SC_OK);

			} catch (IOException e) {

				LOGGER.error("Subscription transaction could not be accomplished!", e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			}

		} else {

			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);

		}

	}


}
