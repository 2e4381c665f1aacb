// Stand-in for the video player driven by the app's remote interface: an HTTP program on port
// 4999 that keeps a playback clock and answers GET /?value=<command> with the clock's time.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class VideoPlayer {
    private static final int PORT = 4999;
    private static final long SKIP_MS = 10000;
    private static final double MIN_SPEED = 1.0 / 64;
    private static final double MAX_SPEED = 64.0;

    private final HttpServer server;
    private final long startMs;
    // Playback position at the moment anchorWallMs, in ms from the recording's start.
    private long positionMs;
    private long anchorWallMs;
    private boolean playing;
    private double speed = 1.0;

    private VideoPlayer(HttpServer server, Date startTime) {
        this.server = server;
        this.startMs = startTime.getTime();
    }

    public static VideoPlayer start(String bindAddress, Date startTime) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName(bindAddress), PORT), 0);
        final VideoPlayer player = new VideoPlayer(server, startTime);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                player.handle(exchange);
            }
        });
        server.start();
        return player;
    }

    public void stop() {
        server.stop(0);
    }

    /** Optional arg: bind address (default 127.0.0.1). The recording starts now. */
    public static void main(String[] args) throws IOException {
        String bindAddress = args.length > 0 ? args[0] : "127.0.0.1";
        start(bindAddress, new Date());
        System.out.println("VideoPlayer listening on http://" + bindAddress + ":" + PORT);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status = 200;
            String reply;
            if (!exchange.getRequestURI().getPath().equals("/")) {
                status = 404;
                reply = "not found";
            } else if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                status = 405;
                reply = "GET only";
            } else {
                reply = command(valueParam(exchange.getRequestURI().getRawQuery()));
            }
            HostServers.sendText(exchange, status, reply);
        } finally {
            exchange.close();
        }
    }

    /** The "value" query parameter; the app sends it unencoded, so undecodable text is kept raw. */
    private static String valueParam(String rawQuery) {
        if (rawQuery == null) {
            return "";
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("value=")) {
                String raw = pair.substring("value=".length());
                try {
                    return URLDecoder.decode(raw, "UTF-8");
                } catch (IllegalArgumentException e) {
                    return raw;
                } catch (UnsupportedEncodingException e) {
                    return raw;
                }
            }
        }
        return "";
    }

    /** Applies one command; every reply ends with the clock time after the command. */
    synchronized String command(String cmd) {
        long now = System.currentTimeMillis();
        String reply;
        if (cmd.equals("connect")) {
            reply = "connected,standin player";
        } else if (cmd.equals("P$")) {
            settle(now);
            playing = !playing;
            reply = playing ? "playing" : "paused";
        } else if (cmd.equals("F$")) {
            settle(now);
            speed = Math.min(MAX_SPEED, speed * 2);
            reply = "speed," + speed;
        } else if (cmd.equals("S$")) {
            settle(now);
            speed = Math.max(MIN_SPEED, speed / 2);
            reply = "speed," + speed;
        } else if (cmd.equals("I6$")) {
            settle(now);
            positionMs += SKIP_MS;
            reply = "skipped,+" + (SKIP_MS / 1000) + "s";
        } else if (cmd.equals("I1$")) {
            settle(now);
            positionMs = Math.max(0, positionMs - SKIP_MS);
            reply = "skipped,-" + (SKIP_MS / 1000) + "s";
        } else if (cmd.indexOf('.') >= 0) {
            reply = "logged," + cmd;
        } else {
            reply = "unknown," + cmd;
        }
        return reply + "," + clockText(now);
    }

    /** Folds the time played since the last anchor into the position. */
    private void settle(long now) {
        positionMs = positionAt(now);
        anchorWallMs = now;
    }

    private long positionAt(long now) {
        if (!playing) {
            return positionMs;
        }
        return positionMs + (long) ((now - anchorWallMs) * speed);
    }

    private String clockText(long now) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(startMs + positionAt(now)));
    }
}
