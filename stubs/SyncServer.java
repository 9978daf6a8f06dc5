/*
 * Stand-in for RecordSync's sync server, which can't be had here.
 * Plain Java SE, one file: java stubs/SyncServer.java [httpPort] [socketPort]   (127.0.0.1, default 8089 and 8090)
 *
 * It answers both ways that RecordSync.openUpload connects: an HTTP POST (client id in the `client`
 * query parameter) and a plain socket that first receives the hello text ("HELLO <client id> <time>").
 * It keeps the records that each site uploads (site = client id / 100) and answers each sync with a
 * data command (4) for every record of that site that the upload did not carry, a delete command (5)
 * for every record uploaded head-only (flags 2) that it does not hold, then close (3).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SyncServer {
    static final int HEADER = 1465008464;
    /** site -> "category.id" -> the stored record (int id, byte category, byte flags, payload) */
    static final Map<Long, Map<String, byte[]>> sites = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", ex -> {
            try {
                String query = String.valueOf(ex.getRequestURI().getQuery());
                long client = Long.parseLong(query.replaceAll(".*client=(\\d+).*", "$1"));
                byte[] reply = sync(client, new DataInputStream(ex.getRequestBody()));
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            } catch (Exception e) {
                ex.sendResponseHeaders(400, -1);
            }
            ex.close();
        });
        http.start();
        ServerSocket sockets = new ServerSocket(socketPort, 5, InetAddress.getByName("127.0.0.1"));
        System.out.println("sync server stand-in: http://127.0.0.1:" + httpPort + "/  socket://127.0.0.1:" + socketPort);
        while (true) {
            try (Socket s = sockets.accept()) {
                InputStream in = s.getInputStream();
                String hello = readHello(in);
                long client = Long.parseLong(hello.trim().split("\\s+")[1]);
                s.getOutputStream().write(sync(client, new DataInputStream(new java.io.SequenceInputStream(
                    new ByteArrayInputStream(java.nio.ByteBuffer.allocate(4).putInt(HEADER).array()), in))));
                s.getOutputStream().flush();
            } catch (Exception e) {
                System.out.println("socket sync failed: " + e);
            }
        }
    }

    /** reads the hello text, up to the header that starts the command stream */
    static String readHello(InputStream in) throws IOException {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        int last4 = 0;
        for (int c; (c = in.read()) != -1; ) {
            hello.write(c);
            last4 = last4 << 8 | c;
            if (last4 == HEADER) break;
        }
        byte[] text = hello.toByteArray();
        return new String(text, 0, Math.max(0, text.length - 4), "UTF-8");
    }

    static synchronized byte[] sync(long client, DataInputStream in) throws IOException {
        if (in.readInt() != HEADER) throw new IOException("bad header");
        Map<String, byte[]> site = sites.computeIfAbsent(client / 100, k -> new TreeMap<>());
        Set<String> carried = new HashSet<>();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (int cmd; (cmd = in.read()) != 3; ) {
            if (cmd == 2) continue; // end of a fast sync's records
            if (cmd != 1) throw new IOException("unexpected command " + cmd);
            int length = in.readUnsignedShort();
            byte[] head = new byte[6];
            in.readFully(head);
            String key = (head[4] & 0xff) + "." + new DataInputStream(new ByteArrayInputStream(head)).readInt();
            carried.add(key);
            if (head[5] == 2) { // head only: the client asks whether the record still stands
                if (!site.containsKey(key)) {
                    out.writeByte(5);
                    out.write(head, 0, 5);
                }
                continue;
            }
            byte[] record = new byte[length];
            System.arraycopy(head, 0, record, 0, 6);
            in.readFully(record, 6, length - 6);
            site.put(key, record);
        }
        for (Map.Entry<String, byte[]> e : site.entrySet()) {
            if (carried.contains(e.getKey())) continue;
            byte[] record = e.getValue();
            out.writeByte(4);
            out.write(record, 0, 6);
            out.writeShort(record.length - 6);
            out.write(record, 6, record.length - 6);
        }
        out.writeByte(3);
        System.out.println("client " + client + ": " + carried.size() + " records in, " + buffer.size() + " bytes out");
        return buffer.toByteArray();
    }
}
