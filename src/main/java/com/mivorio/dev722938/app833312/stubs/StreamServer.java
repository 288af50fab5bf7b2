package com.mivorio.dev722938.app833312.stubs;

import android.content.Context;
import android.net.Uri;

import com.mivorio.dev722938.app833312.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for the Shoutcast server of the app's live stream (the real one is outside this
 * build). It plays a WAV asset in a loop to its listeners over HTTP, at the pace of the file's own
 * byte rate, and answers the status page "/7.html" (the format StreamInfoTask reads) from its own
 * live counts: current, peak, maximum and unique listeners, bitrate and song title. Any other
 * path is the stream.
 *
 * It listens on the loopback interface only, at the port of the stream URL the app plays
 * (R.string.audio_stream_url). Bounded: at most maxListeners streams at once (more are refused
 * with 503), each ended after MAX_LISTEN_MS, and a fixed pool of threads; stop() ends it all.
 */
public final class StreamServer {
    private static final long MAX_LISTEN_MS = 30 * 60 * 1000;
    private static final int REQUEST_TIMEOUT_MS = 5000;
    private static final int TICKS_PER_SECOND = 10;

    private static StreamServer instance;

    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final byte[] header;
    private final byte[] samples;
    private final int byteRate;
    private final String songTitle;
    private final int maxListeners;

    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /**
     * Starts the app's stream server once, as its resources describe it, and returns it; later
     * calls return the running one.
     */
    public static synchronized StreamServer start(Context context) throws IOException {
        if (instance == null) {
            int port = Uri.parse(context.getString(R.string.audio_stream_url)).getPort();
            InputStream in = context.getAssets().open(context.getString(R.string.audio_stream_asset));
            try {
                ByteArrayOutputStream wav = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    wav.write(buffer, 0, count);
                }
                instance = new StreamServer(port, wav.toByteArray(), context.getString(R.string.audio_stream_song),
                        context.getResources().getInteger(R.integer.audio_stream_max_listeners));
            } finally {
                in.close();
            }
        }
        return instance;
    }

    /**
     * Serves the given WAV file (PCM, a "data" chunk) on the loopback interface; port 0 picks a
     * free port.
     */
    public StreamServer(int port, byte[] wav, String songTitle, int maxListeners) throws IOException {
        int dataStart = findDataChunk(wav);
        this.header = new byte[dataStart];
        System.arraycopy(wav, 0, header, 0, dataStart);
        // A live stream has no end: RIFF and data sizes say "as long as it goes"
        putInt(header, 4, -1);
        putInt(header, dataStart - 4, -1);
        this.samples = new byte[wav.length - dataStart];
        System.arraycopy(wav, dataStart, samples, 0, samples.length);
        this.byteRate = (wav[28] & 0xff) | ((wav[29] & 0xff) << 8) | ((wav[30] & 0xff) << 16) | ((wav[31] & 0xff) << 24);
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;

        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newFixedThreadPool(maxListeners + 2);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        synchronized (StreamServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
            // Already closed
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                try {
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    socket.close();
                }
            } catch (IOException e) {
                // Closed by stop(), or one failed accept
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(REQUEST_TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String line;
            do {
                line = reader.readLine();
            } while ((line != null) && !line.isEmpty());

            String[] parts = (requestLine != null) ? requestLine.split(" ") : new String[0];
            OutputStream out = socket.getOutputStream();
            if ((parts.length < 2) || !"GET".equals(parts[0])) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if ("/7.html".equals(parts[1])) {
                byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else {
                stream(socket.getInetAddress(), out);
            }
            out.flush();
        } catch (IOException e) {
            // The client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    private void stream(InetAddress listener, OutputStream out) throws IOException {
        if (!addListener(listener)) {
            out.write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-br: " + getBitrate() + "\r\nicy-name: " + songTitle + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(header);
            int chunk = Math.max(byteRate / TICKS_PER_SECOND, 1);
            int position = 0;
            long end = System.currentTimeMillis() + MAX_LISTEN_MS;
            while (System.currentTimeMillis() < end) {
                int count = Math.min(chunk, samples.length - position);
                out.write(samples, position, count);
                out.flush();
                position = (position + count) % samples.length;
                Thread.sleep(1000L * count / byteRate);
            }
        } catch (InterruptedException e) {
            // Stopped
        } finally {
            removeListener(listener);
        }
    }

    private synchronized boolean addListener(InetAddress address) {
        if (currentListeners >= maxListeners) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        Integer count = listeners.get(address);
        listeners.put(address, (count == null) ? 1 : count + 1);
        return true;
    }

    private synchronized void removeListener(InetAddress address) {
        currentListeners--;
        int count = listeners.get(address) - 1;
        if (count == 0) {
            listeners.remove(address);
        } else {
            listeners.put(address, count);
        }
    }

    /**
     * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG" in the body; the status is 1, as the stream
     * always has its source.
     */
    synchronized String statusPage() {
        return String.format(Locale.US, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>%d,1,%d,%d,%d,%d,%s</body></html>",
                currentListeners, peakListeners, maxListeners, listeners.size(), getBitrate(), songTitle);
    }

    private int getBitrate() {
        return byteRate * 8 / 1000;
    }

    private static int findDataChunk(byte[] wav) throws IOException {
        int offset = 12;
        while (offset + 8 <= wav.length) {
            int size = (wav[offset + 4] & 0xff) | ((wav[offset + 5] & 0xff) << 8) | ((wav[offset + 6] & 0xff) << 16) | ((wav[offset + 7] & 0xff) << 24);
            if ((wav[offset] == 'd') && (wav[offset + 1] == 'a') && (wav[offset + 2] == 't') && (wav[offset + 3] == 'a')) {
                return offset + 8;
            }
            offset += 8 + size + (size & 1);
        }
        throw new IOException("Not a WAV file with a data chunk");
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
