package app.net;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import errors.UnknownPacketException;
import protocol.Packet;
import protocol.PacketBuffer;
import protocol.PacketFactory;

/**
 * Sends one request packet to a corporate's order server over a WebSocket and waits for its reply.
 * Each packet is one binary message: a type byte, a four-byte body length, then the body. The
 * call blocks, so it runs on a worker thread.
 */
public class OrderServerClient {

    /**
     * Told whether the app is too old for the server's protocol.
     */
    public interface Listener {
        // The server answered with a packet this app does not know.
        void onActualizationRequired();

        void onNoActualizationRequired();
    }

    private static final int ERROR_ACTUALIZATION = 1;
    // No connection, connection closed, or no reply in time; callers retry on this code.
    private static final int ERROR_CONNECTION = 2;
    // A reply that does not decode or is not the pair of the request.
    private static final int ERROR_REPLY = 3;

    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    private static final int REPLY_TIMEOUT_SECONDS = 15;

    private final CorporateAddress address;
    private final Listener listener;
    private int errorCode = 0;

    public OrderServerClient(CorporateAddress address, Listener listener) {
        this.address = address;
        this.listener = listener;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the decoded reply, or null with getErrorCode() telling why.
     */
    public Packet execute(Packet request) {
        final BlockingQueue<ByteBuffer> replies = new ArrayBlockingQueue<>(2);
        WebSocketClient client = null;
        try {
            client = new WebSocketClient(new URI(address.getServerUrl())) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onMessage(ByteBuffer message) {
                    replies.offer(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // An empty message wakes the waiting caller.
                    replies.offer(ByteBuffer.allocate(0));
                }

                @Override
                public void onError(Exception e) {
                }
            };
            if (client.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                client.send(frame(request).toByteArray());
                ByteBuffer message = replies.poll(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (message != null && message.hasRemaining()) {
                    byte[] bytes = new byte[message.remaining()];
                    message.get(bytes);
                    return decode(request, new PacketBuffer(bytes));
                }
            }
        } catch (Exception e) {
            // A bad address, a refused connection or an interrupted wait.
        } finally {
            if (client != null)
                client.close();
        }
        errorCode = ERROR_CONNECTION;
        return null;
    }

    private Packet decode(Packet request, PacketBuffer data) {
        try {
            int type = Packet.readByte(data);
            int length = Packet.readInt(data);
            if (length != data.size()) {
                errorCode = ERROR_REPLY;
                return null;
            }
            Packet reply = PacketFactory.getInstance().createPacket(type, data);
            if (reply.getType() != replyType(request.getType())) {
                errorCode = ERROR_REPLY;
                return null;
            }
            listener.onNoActualizationRequired();
            return reply;
        } catch (UnknownPacketException e) {
            errorCode = ERROR_ACTUALIZATION;
            listener.onActualizationRequired();
            return null;
        } catch (RuntimeException e) {
            // TruncatedDataException, or a request type sent back as a reply.
            errorCode = ERROR_REPLY;
            return null;
        }
    }

    /**
     * The message for a packet: type byte, body length, body.
     */
    private static PacketBuffer frame(Packet packet) {
        PacketBuffer message = packet.encode();
        message.prependAll(Packet.writeInt(message.size()));
        message.prependAll(Packet.encodeByte(packet.getType()));
        return message;
    }

    /**
     * Each reply type is the request type plus one, except the order (47 -> 2) and the price
     * simulation (46 -> 39).
     */
    private static int replyType(int requestType) {
        switch (requestType) {
            case 47:
                return 2;
            case 46:
                return 39;
            default:
                return requestType + 1;
        }
    }
}
