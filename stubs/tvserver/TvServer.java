/*
 * Stand-in for the TV program server behind the MIDlet's three fixed addresses, which can't be had
 * here. The MIDlet reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N), so
 * each request line carries the full address. Each answer is computed from the request and from a
 * data file, read again on every request:
 *   DAYSTART minute       minute of the UTC day where a broadcast day starts
 *   C id name             a channel (server id)
 *   P id HH:MM aid title  a program of channel id, every day, HH:MM after the day's UTC midnight
 *                         (may pass 24:00), aid its announce id: > 0 film, < 0 serial, 0 none
 *   A aid text            an announce text
 *   MESSAGE text, VERSION x.y.z, ERROR text: records added to the program answer
 * Usage: java tvserver.TvServer PORT DATAFILE
 */
package tvserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public final class TvServer implements HttpHandler {

    /** Days sent in a program answer, counted from the day before the request's day. */
    private static final int DAYS = 4;

    private final String dataFile;

    private final HttpServer server;

    // the data file as last read
    private int dayStart;
    private Vector channels;      // String[] {id, name}
    private Vector programs;      // String[] {channel id, minute, announce id, title}
    private Hashtable announces;  // Integer id -> text
    private String message;
    private String version;
    private String error;

    public TvServer(int port, String dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new TvServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("TV server stand-in on 127.0.0.1:" + args[0] + ", data " + args[1]);
    }

    private synchronized void readData() throws IOException {
        dayStart = 180;
        channels = new Vector();
        programs = new Vector();
        announces = new Hashtable();
        message = null;
        version = null;
        error = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] f = line.trim().split(" ", 2);
            if (f.length < 2 || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("DAYSTART")) {
                dayStart = Integer.parseInt(f[1]);
            } else if (f[0].equals("C")) {
                channels.addElement(f[1].split(" ", 2));
            } else if (f[0].equals("P")) {
                String[] p = f[1].split(" ", 4);
                int colon = p[1].indexOf(':');
                p[1] = String.valueOf(Integer.parseInt(p[1].substring(0, colon)) * 60
                        + Integer.parseInt(p[1].substring(colon + 1)));
                programs.addElement(p);
            } else if (f[0].equals("A")) {
                String[] a = f[1].split(" ", 2);
                announces.put(Integer.valueOf(a[0]), a[1]);
            } else if (f[0].equals("MESSAGE")) {
                message = f[1];
            } else if (f[0].equals("VERSION")) {
                version = f[1];
            } else if (f[0].equals("ERROR")) {
                error = f[1];
            }
        }
        in.close();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String form = exchange.getRequestURI().getRawQuery();
        if (exchange.getRequestMethod().equals("POST")) {
            form = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
        }
        Hashtable params = new Hashtable();
        String[] pairs = form == null ? new String[0] : form.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body;
        int status = 200;
        synchronized (this) {
            readData();
            if (path.endsWith("/get_channels.php")) {
                body = channelList();
            } else if (path.endsWith("/get_program.php")) {
                body = program(params);
            } else if (path.endsWith("/get_announce.php")) {
                body = announceTexts(params);
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        // Every answer carries a Content-Length; -1 sends an empty body with length 0.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** int newLast, short count, count x (ushort id, string), all gzipped. */
    private byte[] channelList() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeShort(channels.size());
        for (int i = 0; i < channels.size(); i++) {
            String[] c = (String[]) channels.elementAt(i);
            out.writeShort(Integer.parseInt(c[0]));
            writeString(out, c[1]);
        }
        return gzip(bytes.toByteArray());
    }

    /** Records of (ubyte type, ushort length, payload); the program record comes last. */
    private byte[] program(Hashtable params) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (error != null) {
            record(out, 255, utf(error));
            return bytes.toByteArray();
        }
        if (version != null) {
            String[] v = version.split("\\.");
            record(out, 5, new byte[] {(byte) Integer.parseInt(v[0]), (byte) Integer.parseInt(v[1]),
                    (byte) Integer.parseInt(v[2])});
        }
        record(out, 4, new byte[] {(byte) (dayStart >> 8), (byte) dayStart});
        if (message != null) {
            record(out, 3, utf(message));
        }
        String[] cid = ((String) params.get("cid")).split(",");
        int ia = params.get("ia") == null ? 0 : Integer.parseInt((String) params.get("ia"));
        int firstDay = (int) (Long.parseLong((String) params.get("now")) / 86400L) - 1;

        // announce ids of the asked channels' programs: bit 1 films (> 0), bit 2 serials (< 0)
        Vector ids = new Vector();
        for (int c = 0; c < cid.length; c++) {
            for (int p = 0; p < programs.size(); p++) {
                String[] program = (String[]) programs.elementAt(p);
                Integer aid = Integer.valueOf(program[2]);
                if (program[0].equals(cid[c]) && !ids.contains(aid)
                        && (aid.intValue() > 0 && (ia & 1) != 0 || aid.intValue() < 0 && (ia & 2) != 0)) {
                    ids.addElement(aid);
                }
            }
        }
        if (ids.size() > 0) {
            ByteArrayOutputStream idBytes = new ByteArrayOutputStream();
            DataOutputStream idOut = new DataOutputStream(idBytes);
            idOut.writeShort(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                idOut.writeInt(((Integer) ids.elementAt(i)).intValue());
            }
            record(out, 2, idBytes.toByteArray());
        }

        // ubyte days, the day numbers, a block size per day and channel, then the gzipped blocks
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(payload);
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        head.writeByte(DAYS);
        for (int d = 0; d < DAYS; d++) {
            head.writeShort(firstDay + d);
        }
        for (int d = 0; d < DAYS; d++) {
            for (int c = 0; c < cid.length; c++) {
                byte[] block = block(cid[c]);
                head.writeShort(block.length);
                blocks.write(block);
            }
        }
        head.write(gzip(blocks.toByteArray()));
        record(out, 1, payload.toByteArray());
        return bytes.toByteArray();
    }

    /** A channel's programs of one day: ubyte count, count x (ushort minute, string, int announce id). */
    private byte[] block(String channelId) throws IOException {
        Vector day = new Vector();
        for (int p = 0; p < programs.size(); p++) {
            String[] program = (String[]) programs.elementAt(p);
            if (program[0].equals(channelId)) {
                int at = 0;
                while (at < day.size() && Integer.parseInt(((String[]) day.elementAt(at))[1])
                        <= Integer.parseInt(program[1])) {
                    at++;
                }
                day.insertElementAt(program, at);
            }
        }
        if (day.size() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(day.size());
        for (int i = 0; i < day.size(); i++) {
            String[] program = (String[]) day.elementAt(i);
            out.writeShort(Integer.parseInt(program[1]));
            writeString(out, program[3]);
            out.writeInt(Integer.parseInt(program[2]));
        }
        return bytes.toByteArray();
    }

    /**
     * More than one id asked: ushort n, the n ids known, n ushort sizes, gzip of the texts. One id:
     * gzip of its text. Unknown ids are left out.
     */
    private byte[] announceTexts(Hashtable params) throws IOException {
        String[] aid = ((String) params.get("aid")).split(",");
        Vector known = new Vector();
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        DataOutputStream sizeOut = new DataOutputStream(sizes);
        for (int i = 0; i < aid.length; i++) {
            String text = (String) announces.get(Integer.valueOf(aid[i]));
            if (text != null) {
                ByteArrayOutputStream one = new ByteArrayOutputStream();
                writeString(new DataOutputStream(one), text);
                known.addElement(Integer.valueOf(aid[i]));
                sizeOut.writeShort(one.size());
                texts.write(one.toByteArray());
            }
        }
        if (aid.length == 1) {
            return known.size() == 0 ? new byte[0] : gzip(texts.toByteArray());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(known.size());
        for (int i = 0; i < known.size(); i++) {
            out.writeInt(((Integer) known.elementAt(i)).intValue());
        }
        out.write(sizes.toByteArray());
        out.write(gzip(texts.toByteArray()));
        return bytes.toByteArray();
    }

    private static void record(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeShort(payload.length);
        out.write(payload);
    }

    private static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    /**
     * Byte 255, ushort n, n bytes: cp1251 for the characters it holds, 0 and a ushort for others.
     */
    static void writeString(DataOutputStream out, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream chars = new DataOutputStream(bytes);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            byte[] single = String.valueOf(c).getBytes("windows-1251");
            if (c != 0 && new String(single, "windows-1251").charAt(0) == c) {
                chars.write(single[0]);
            } else {
                chars.writeByte(0);
                chars.writeShort(c);
            }
        }
        out.writeByte(255);
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
