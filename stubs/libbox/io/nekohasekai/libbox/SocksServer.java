// Part of the libbox stand-in, and the ByeDPI stand-in's program (stubs/byedpi runs its main): a
// small SOCKS5 server (RFC 1928, with RFC 1929 username/password when users are set) that relays
// each CONNECT directly to its destination.
package io.nekohasekai.libbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SocksServer {
    private final ServerSocket listener;
    private final Map<String, String> users = new HashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    public SocksServer(String address, int port) throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(address), port));
    }

    /** ByeDPI stand-in: `--ip ADDRESS --port PORT`; other options are accepted and not applied. */
    public static void main(String[] arguments) throws IOException {
        String address = "127.0.0.1";
        int port = 1080;
        for (int index = 0; index + 1 < arguments.length; index++) {
            if (arguments[index].equals("--ip")) address = arguments[index + 1];
            if (arguments[index].equals("--port")) port = Integer.parseInt(arguments[index + 1]);
        }
        new SocksServer(address, port).serve();
    }

    void allow(String username, String password) {
        users.put(username, password);
    }

    void start() {
        Thread thread = new Thread(this::serve, "socks-" + listener.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    void close() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : open) closeQuietly(socket);
    }

    private void serve() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                open.add(client);
                Thread thread = new Thread(() -> handle(client), "socks-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        Socket upstream = null;
        try {
            DataInputStream input = new DataInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();
            if (input.readUnsignedByte() != 5) return;
            byte[] methods = new byte[input.readUnsignedByte()];
            input.readFully(methods);
            int method = users.isEmpty() ? 0x00 : 0x02;
            if (!contains(methods, method)) {
                output.write(new byte[] {5, (byte) 0xFF});
                return;
            }
            output.write(new byte[] {5, (byte) method});
            if (method == 0x02) {
                input.readUnsignedByte();
                String username = readString(input, input.readUnsignedByte());
                String password = readString(input, input.readUnsignedByte());
                boolean accepted = password.equals(users.get(username));
                output.write(new byte[] {1, (byte) (accepted ? 0 : 1)});
                if (!accepted) return;
            }
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 1) {
                output.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            input.readUnsignedByte();
            String host;
            int type = input.readUnsignedByte();
            if (type == 3) {
                host = readString(input, input.readUnsignedByte());
            } else {
                byte[] address = new byte[type == 1 ? 4 : 16];
                input.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = input.readUnsignedShort();
            try {
                upstream = new Socket();
                open.add(upstream);
                upstream.connect(new InetSocketAddress(host, port), 5_000);
            } catch (IOException unreachable) {
                output.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            output.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            Socket target = upstream;
            Thread back = new Thread(() -> pipe(target, client), "socks-relay");
            back.setDaemon(true);
            back.start();
            pipe(client, upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            closeQuietly(client);
            if (upstream != null) closeQuietly(upstream);
        }
    }

    private void pipe(Socket from, Socket to) {
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            byte[] buffer = new byte[16 * 1024];
            // Bytes pass through unchanged in both directions. ByeDPI would split, reorder or fake
            // the first request's packets, which never happens here.
            for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
            to.shutdownOutput();
        } catch (IOException ignored) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static boolean contains(byte[] values, int value) {
        for (byte item : values) if ((item & 0xFF) == value) return true;
        return false;
    }

    private static String readString(DataInputStream input, int length) throws IOException {
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void closeQuietly(Socket socket) {
        open.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
