/*
 * Stand-in for the label printer, a device that no machine here has.
 *
 * It models one printer and answers the SDK's byte protocol (framed commands 1B 7B n c d.. s 7D,
 * reset, raster rows and form feed) from its own state: the loaded tape, the cover, the reserve,
 * the battery type, the status notification mode, the open job and the page being built. It
 * serves TCP connections on 127.0.0.1 or any pair of streams, can announce itself over Bonjour
 * (JmDNS), and saves each printed page as a PNG (one pixel a dot, black dots).
 */
package labelprinter;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class StandInPrinter implements Closeable {

    public static final String SERVICE_TYPE = "_pdl-datastream._tcp.local.";

    private static final int IDLE = 0, PRINTING = 1, FEEDING = 2;
    private static final int NO_ERROR = 0, COVER_OPEN = 1, NO_TAPE = 2;

    private final String name, usbmdl, serialNumber;
    private final File folder;

    private int tapeWidth;          // TW: width index, 0 for no tape
    private int tapeLeft;           // dots of tape left
    private boolean tapeEnd;        // a page did not fit: NoTape until a tape is loaded
    private boolean coverOpen;
    private Object reserveHolder;   // the connection that holds the reserve
    private int batteryType;
    private boolean notification;
    private boolean jobOpen;
    private byte[] jobSettings = {}; // the last job's settings: TW, density, tape cut, ...
    private int nextStatus = -1;    // ST said once after print end or tape feed
    private int printedPages;       // PP
    private int pageHeight;
    private final List<byte[]> rows = new ArrayList<>();
    private int savedPages, feeds, cuts;

    private ServerSocket server;
    private JmDNS jmdns;
    private final List<Closeable> connections = new ArrayList<>();

    public StandInPrinter(String name, String usbmdl, String serialNumber, File folder) {
        this.name = name;
        this.usbmdl = usbmdl;
        this.serialNumber = serialNumber;
        this.folder = folder;
    }

    // ---- what a person does to a printer ----

    public synchronized void setCoverOpen(boolean open) {
        coverOpen = open;
    }

    public synchronized void loadTape(int width, int length) {
        tapeWidth = width;
        tapeLeft = length;
        tapeEnd = false;
    }

    // ---- what can be seen of it ----

    public File getFolder() {
        return folder;
    }

    public synchronized byte[] getJobSettings() {
        return jobSettings;
    }

    public synchronized int getFeeds(boolean cut) {
        return cut ? cuts : feeds;
    }

    // ---- transports ----

    /** Listens on 127.0.0.1; port 0 takes any free port. */
    public void listen(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    serve(socket, socket.getInputStream(), socket.getOutputStream());
                }
            } catch (IOException e) {
                // closed
            }
        }, "stand-in accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves one stream pair (for example a Bluetooth socket's) on a thread of its own. */
    public void serve(InputStream in, OutputStream out) {
        serve(in, in, out);
    }

    private void serve(Closeable connection, InputStream in, OutputStream out) {
        synchronized (connections) {
            connections.add(connection);
        }
        Thread thread = new Thread(() -> run(connection, in, out), "stand-in connection");
        thread.setDaemon(true);
        thread.start();
    }

    public void announce(InetAddress address, String serviceName, String product, String model) throws IOException {
        jmdns = JmDNS.create(address);
        byte[] record = txt("note=" + name, "product=" + product, "usb_MDL=" + model);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, serviceName, getPort(), 0, 0, record));
    }

    @Override
    public void close() throws IOException {
        if (jmdns != null) {
            jmdns.unregisterAllServices();
            jmdns.close();
            jmdns = null;
        }
        if (server != null) {
            server.close();
        }
        synchronized (connections) {
            for (Closeable connection : connections) {
                connection.close();
            }
        }
    }

    // ---- the protocol ----

    private void run(Object connection, InputStream input, OutputStream out) {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        try {
            while (true) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                if (b == 0x0C) {
                    formFeed();
                } else if (b == 0x1B) {
                    int c = in.readUnsignedByte();
                    if (c == 0x40) {
                        reset();
                    } else if (c == 0x2E) {
                        in.readFully(new byte[4]);
                        int pixels = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                        byte[] row = new byte[(pixels + 7) / 8];
                        in.readFully(row);
                        addRow(pixels, row);
                    } else if (c == 0x7B) {
                        byte[] body = new byte[in.readUnsignedByte()];
                        in.readFully(body);
                        int sum = 0;
                        for (int i = 0; i < body.length - 2; i++) {
                            sum += body[i];
                        }
                        if (body.length >= 3 && (byte) sum == body[body.length - 2] && body[body.length - 1] == 0x7D) {
                            byte[] reply = command(connection, body[0], Arrays.copyOfRange(body, 1, body.length - 2));
                            if (reply != null) {
                                out.write(reply);
                                out.flush();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            synchronized (this) {
                // a hold ends when its connection closes, and so does its job
                if (reserveHolder == connection) {
                    reserveHolder = null;
                    jobOpen = false;
                    rows.clear();
                }
            }
        }
    }

    private synchronized byte[] command(Object connection, int c, byte[] d) {
        switch (c) {
            case 'S': {
                int st = nextStatus >= 0 ? nextStatus : jobOpen ? PRINTING : IDLE;
                nextStatus = -1;
                int er = coverOpen ? COVER_OPEN : tapeEnd ? NO_TAPE : NO_ERROR;
                int other = reserveHolder != null && reserveHolder != connection ? 1 : 0;
                // ST ER TW TR EI TO IR RR EJ PP ER2 EI2 EJ2 OTHER
                return frame('S', st, er, tapeWidth, 0, 0, 0, 0, 0, 0, printedPages, er, 0, 0, other);
            }
            case 'N':
                notification = d[0] == 1;
                return frame('N', d[0]);
            case 'A':
                if (reserveHolder == null || reserveHolder == connection) {
                    reserveHolder = connection;
                    return frame('A', 1);
                }
                return frame('A', 0);
            case 'I':
                return frame('I', txt("name=" + name, "usbmdl=" + usbmdl, "Serial Number=" + serialNumber));
            case 'B':
                batteryType = d[0];
                return frame('B', batteryType);
            case 'b':
                return frame('b', batteryType);
            case 'J':
                jobOpen = true;
                printedPages = 0;
                jobSettings = d;
                return null;
            case 'L':
                rows.clear();
                return null;
            case '@':
                jobOpen = false;
                nextStatus = PRINTING;
                return null;
            case '+':
                if (d[0] == 0) {
                    feeds++;
                } else {
                    cuts++;
                }
                nextStatus = FEEDING;
                return null;
            default:
                return null;
        }
    }

    private synchronized void reset() {
        jobOpen = false;
        printedPages = 0;
        notification = false;
        nextStatus = -1;
        rows.clear();
    }

    private synchronized void addRow(int pixels, byte[] row) {
        pageHeight = pixels;
        rows.add(row);
    }

    /** Prints the page built from the raster rows, when it fits on the tape left. */
    private synchronized void formFeed() throws IOException {
        if (tapeEnd || tapeWidth == 0 || rows.size() > tapeLeft) {
            tapeEnd = true;
        } else {
            tapeLeft -= rows.size();
            printedPages++;
            BufferedImage image = new BufferedImage(Math.max(rows.size(), 1), Math.max(pageHeight, 1), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < rows.size(); x++) {
                for (int i = 0; i < pageHeight; i++) {
                    boolean dot = (rows.get(x)[i / 8] & (0x80 >> (i % 8))) != 0;
                    image.setRGB(x, pageHeight - 1 - i, dot ? 0x000000 : 0xFFFFFF);
                }
            }
            ImageIO.write(image, "png", new File(folder, String.format("page-%03d.png", ++savedPages)));
        }
        rows.clear();
    }

    private static byte[] txt(String... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String entry : entries) {
            byte[] bytes = entry.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static byte[] frame(int c, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return frame(c, bytes);
    }

    private static byte[] frame(int c, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sum = c;
        out.write(0x1B);
        out.write(0x7B);
        out.write(data.length + 3);
        out.write(c);
        for (byte b : data) {
            out.write(b);
            sum += b;
        }
        out.write(sum);
        out.write(0x7D);
        return out.toByteArray();
    }
}
