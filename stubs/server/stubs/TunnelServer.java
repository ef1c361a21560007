// Stand-in for the app's UDP tunnel server (the VpnConfig pop address, port 443). It answers the
// register, keepalive and disconnect signals and ICMP echo requests sent through the tunnel, using
// the packet layout and cipher defined in src/main/c/nx-libs.c.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TunnelServer {
    private static final int SIGNAL = 111, PAYLOAD = 222, FIXED = 17, HEADER = 25, FLAGS = 0x020A0000;
    private static final int REGISTER_OK = 101, KEEPALIVE = 102, KEEPALIVE_OK = 103, DISCONNECT = 105, DISCONNECT_OK = 106;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final DatagramSocket socket;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final Thread thread = new Thread(this::run, "tunnel-server");

    private TunnelServer(DatagramSocket socket) {
        this.socket = socket;
        thread.setDaemon(true);
    }

    public static TunnelServer start(String host, int port) throws IOException {
        TunnelServer server = new TunnelServer(new DatagramSocket(new InetSocketAddress(host, port)));
        server.thread.start();
        return server;
    }

    public void stop() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void addSession(long sessionId, String session, String algorithm, String key, String nonce) {
        sessions.put(sessionId, new Session(sessionId, session, algorithm, key, nonce));
    }

    public boolean isRegistered(long sessionId) {
        Session s = sessions.get(sessionId);
        return s != null && s.registered;
    }

    private void run() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                handle(Arrays.copyOf(buf, packet.getLength()), packet.getSocketAddress());
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void handle(byte[] d, SocketAddress from) throws IOException, GeneralSecurityException {
        ByteBuffer b = ByteBuffer.wrap(d);
        if (d.length < FIXED || b.getShort(11) != 13) return;
        int flags = Integer.reverseBytes(b.getInt(13)), external = b.getShort(9) & 0xffff;
        if ((flags & ~1) != FLAGS) return;
        if ((flags & 1) == 0) {
            if (external != SIGNAL || d.length < FIXED + 8) return;
            String text = new String(d, FIXED, d.length - FIXED - 8, StandardCharsets.UTF_8);
            for (Session s : sessions.values()) {
                if (s.text.equals(text)) {
                    s.registered = true;
                    signal(s, REGISTER_OK, from);
                }
            }
            return;
        }
        if (d.length < HEADER) return;
        Session s = sessions.get(b.getLong(17));
        if (s == null || !s.registered) return;
        if (external == SIGNAL && d.length >= HEADER + 8 && b.getInt(HEADER + 4) == ~b.getInt(HEADER)) {
            int code = b.getInt(HEADER);
            if (code == KEEPALIVE) {
                signal(s, KEEPALIVE_OK, from);
            } else if (code == DISCONNECT) {
                s.registered = false;
                signal(s, DISCONNECT_OK, from);
            }
        } else if (external == PAYLOAD) {
            byte[] ip = s.open(Arrays.copyOfRange(d, HEADER, d.length));
            byte[] reply = ip == null ? null : echoReply(ip);
            if (reply != null) send(header(s.id, 15, PAYLOAD), s.seal(reply), from);
        }
    }

    private void signal(Session s, int code, SocketAddress to) throws IOException {
        send(header(s.id, 0, SIGNAL), ByteBuffer.allocate(8).putInt(code).putInt(~code).array(), to);
    }

    private void send(byte[] header, byte[] body, SocketAddress to) throws IOException {
        byte[] out = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, out, header.length, body.length);
        socket.send(new DatagramPacket(out, out.length, to));
    }

    private static byte[] header(long sessionId, int drt, int external) {
        byte[] prefix = new byte[8];
        RANDOM.nextBytes(prefix);
        return ByteBuffer.allocate(HEADER).put(prefix).put((byte) drt).putShort((short) external)
                .putShort((short) 13).putInt(Integer.reverseBytes(FLAGS | 1)).putLong(sessionId).array();
    }

    /** Turns an IPv4 ICMP echo request into its reply, or returns null for any other packet. */
    private static byte[] echoReply(byte[] p) {
        if (p.length < 28 || (p[0] >> 4 & 15) != 4 || p[9] != 1) return null;
        int ihl = (p[0] & 15) * 4, total = (p[2] & 255) << 8 | p[3] & 255;
        if (ihl < 20 || total > p.length || total < ihl + 8 || p[ihl] != 8) return null;
        byte[] r = Arrays.copyOf(p, total);
        for (int i = 12; i < 16; i++) {
            byte t = r[i];
            r[i] = r[i + 4];
            r[i + 4] = t;
        }
        r[8] = 64;
        r[ihl] = 0;
        r[ihl + 2] = r[ihl + 3] = r[10] = r[11] = 0;
        putShort(r, ihl + 2, checksum(r, ihl, total - ihl));
        putShort(r, 10, checksum(r, 0, ihl));
        return r;
    }

    private static int checksum(byte[] b, int off, int len) {
        long sum = 0;
        for (int i = 0; i < len; i += 2) sum += (b[off + i] & 255) << 8 | (i + 1 < len ? b[off + i + 1] & 255 : 0);
        while (sum >> 16 != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) ~sum & 0xffff;
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    /** A session from initConnection; the server seals with dir 1 and opens with dir 0. */
    private static final class Session {
        final long id;
        final String text, transform;
        final byte[] key, nonce;
        volatile boolean registered;
        private long counter = RANDOM.nextLong();

        Session(long id, String text, String algorithm, String key, String nonce) {
            this.id = id;
            this.text = text;
            this.transform = algorithm == null || algorithm.isEmpty() ? ""
                    : algorithm.equalsIgnoreCase("aes-256-gcm") ? "AES/GCM/NoPadding" : null;
            this.key = sha256(key);
            this.nonce = Arrays.copyOf(sha256(nonce), 12);
        }

        synchronized byte[] seal(byte[] plain) throws GeneralSecurityException {
            if ("".equals(transform)) return plain;
            long ctr = counter++;
            byte[] sealed = crypt(Cipher.ENCRYPT_MODE, 1, ctr, plain, 0, plain.length);
            return ByteBuffer.allocate(8 + sealed.length).putLong(ctr).put(sealed).array();
        }

        byte[] open(byte[] d) throws GeneralSecurityException {
            if (transform == null) return null;
            if (transform.isEmpty()) return d;
            if (d.length < 24) return null;
            try {
                return crypt(Cipher.DECRYPT_MODE, 0, ByteBuffer.wrap(d).getLong(0), d, 8, d.length - 8);
            } catch (AEADBadTagException e) {
                return null;
            }
        }

        private byte[] crypt(int mode, int dir, long ctr, byte[] in, int off, int len) throws GeneralSecurityException {
            byte[] iv = ByteBuffer.allocate(12).putInt(dir).putLong(ctr).array();
            for (int i = 0; i < 12; i++) iv[i] ^= nonce[i];
            Cipher c = Cipher.getInstance(transform);
            c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return c.doFinal(in, off, len);
        }

        private static byte[] sha256(String text) {
            try {
                return MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
