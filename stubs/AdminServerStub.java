/*
 * Runs a local HTTP server that records every request in order, then answers paths under
 * /mobileadmin/ with fixed XML pages, plain text, generated PNG charts, a multipart reply or a
 * redirect status, and 404 elsewhere; a RuntimeException while answering becomes a 500 titled with
 * the exception. Posts are answered from what they carry: login.cs stores a new random session id
 * against the User field and returns it with X-AutoLogout, console.cs echoes the command line and
 * increments the State header, and any other post lists its decoded fields. Requests with a known
 * X-SessionID get the user's name in the Servers.cs title. Port 0 binds a free port, read back
 * through port().
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the admin server that the MIDlet talks to. The real server commands other
 * machines and is not rebuilt here; this plain replacement serves one example of every page kind
 * the app's screens read, under /mobileadmin/, starting from Servers.cs. Replies to posts are
 * computed from what was sent, and a login opens a session that later requests are served under.
 *
 * Start: java stubs/AdminServerStub.java [port [minutes]]   (port 4054 and a session timeout of 15
 * minutes when none are given)
 */
public class AdminServerStub {

    /** One request as it reached the stand-in. */
    public static class Request {
        public final String method;
        public final String target;
        public final Headers headers;
        public final String body;

        Request(String method, String target, Headers headers, String body) {
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String toString() {
            return method + " " + target;
        }
    }

    static final String ROOT = "/mobileadmin/";
    static final int HOSTS = 50;
    static final int PROCESSES = 40;
    static final int PAGE = 20;

    /** Sent in the Server header; a new version makes the app clear its cache. */
    public volatile String version = "AdminStub/1.0.0";
    /** Minutes sent in X-AutoLogout when a login opens a session. */
    public volatile String autoLogout = "15";
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public AdminServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                AdminServerStub.this.handle(ex);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        AdminServerStub stub = new AdminServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 4054);
        if (args.length > 1) {
            stub.autoLogout = args[1];
        }
        System.out.println("Admin server stand-in on http://localhost:" + stub.port() + ROOT + "Servers.cs");
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buffer)) > 0; ) {
            in.write(buffer, 0, n);
        }
        String body = new String(in.toByteArray(), StandardCharsets.UTF_8);
        Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(), body);
        requests.add(req);
        System.out.println(req + (body.isEmpty() ? "" : " [" + body + "]")
                + (req.header("X-SessionID") != null ? " session " + req.header("X-SessionID") : ""));
        ex.getResponseHeaders().set("Server", version);
        try {
            respond(ex, req);
        } catch (RuntimeException e) {
            send(ex, 500, "text/html", "<html><head><title>" + e + "</title></head></html>");
        }
    }

    private void respond(HttpExchange ex, Request req) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith(ROOT)) {
            send(ex, 404, "text/html", "<html><head><title>Not Found</title></head></html>");
            return;
        }
        String page = path.substring(ROOT.length());
        Map<String, String> query = fields(ex.getRequestURI().getRawQuery());
        String user = req.header("X-SessionID") == null ? null : sessions.get(req.header("X-SessionID"));
        if ("POST".equals(req.method)) {
            post(ex, req, page);
        } else if (page.equals("Servers.cs")) {
            xml(ex, "<list title=\"" + (user == null ? "Admin Server" : "Admin Server: " + esc(user)) + "\">"
                    + item("Hosts", "hosts.cs") + item("Tools", "icons.cs") + item("Add user", "form.cs")
                    + item("Notes", "text.cs") + item("Uptime", "plain.cs") + item("Chart", "chart.cs?viewfile=load%20chart.png")
                    + item("Processes", "table.cs") + item("Queue a job", "popup.cs") + item("Backup", "wait.cs")
                    + item("Shell", "console.cs") + item("Summary", "multi.cs") + item("Latest report", "latest.cs")
                    + item("Slow page", "slow.cs") + item("Moved page", "moved.cs") + item("Empty page", "empty.cs") + item("Broken page", "broken.cs")
                    + "<a label=\"Login\" url=\"login.cs\"/></list>");
        } else if (page.equals("hosts.cs")) {
            int from = query.containsKey("from") ? Integer.parseInt(query.get("from")) : 1;
            int to = Math.min(HOSTS, from + PAGE - 1);
            StringBuilder s = new StringBuilder("<list title=\"Hosts\"");
            if (to < HOSTS) {
                s.append(" more=\"hosts.cs?from=").append(to + 1).append("\" moresize=\"").append(Math.min(PAGE, HOSTS - to)).append("\"");
            }
            s.append(">");
            for (int i = from; i <= to; i++) {
                // every third host has no value, so a submit sends its label
                s.append("<item label=\"host").append(i).append("\" url=\"host.cs?id=").append(i).append("\"")
                        .append(i % 3 == 0 ? "" : " value=\"h" + i + "\"").append("/>");
            }
            s.append("<a label=\"Home\" url=\"Servers.cs\"/><a label=\"Leave\" type=\"cancel\" url=\"Servers.cs\"/>")
                    .append("<post label=\"Ping\" post=\"action=ping\"/>")
                    .append("<post label=\"Reboot\" url=\"reboot.cs\" post=\"action=reboot\" confirm=\"Reboot %0?\"/>")
                    .append("<submit label=\"Pick\" url=\"pick.cs\" status=\"Picking...\"/>")
                    .append("<context label=\"Details\" url_params=\"view=details\"/></list>");
            xml(ex, s.toString());
        } else if (page.equals("host.cs")) {
            xml(ex, "<text title=\"host" + esc(query.get("id")) + "\">host" + esc(query.get("id"))
                    + (query.containsKey("view") ? " view " + esc(query.get("view")) : "") + " is up</text>");
        } else if (page.equals("icons.cs")) {
            xml(ex, "<iconlist title=\"Tools\" select=\"false\"><item label=\"Disks\" imgs=\"disk.png\" url=\"text.cs\"/>"
                    + "<item label=\"Network\" imgs=\"net.png\" url=\"text.cs\"/><a label=\"Back\" type=\"cancel\" url=\"Servers.cs\"/></iconlist>");
        } else if (page.equals("form.cs")) {
            xml(ex, "<form title=\"Add user\"><label label=\"Note\" value=\"Name is required\"/>"
                    + "<textfield label=\"Name\" value=\"\" m=\"true\"/><password label=\"Password\" value=\"pw\"/>"
                    + "<numeric label=\"Age\" value=\"42\"/><email label=\"Email\" value=\"a@b.example\"/>"
                    + "<phone label=\"Phone\" value=\"5551234\"/><url label=\"Home page\" value=\"http://b.example/\"/>"
                    + "<date label=\"Start\" value=\"86400000\"/><datetime label=\"Until\" value=\"172800000\"/>"
                    + "<image label=\"Load\" url=\"chart.cs?viewfile=small.png\"/><image label=\"Logo\" file=\"eldano.png\"/>"
                    + "<checkbox label=\"Active\" value=\"true\"/>"
                    + "<select label=\"Role\"><item label=\"User\" value=\"user\"/><item label=\"Admin\" value=\"admin\" selected=\"true\"/><item label=\"Guest\"/></select>"
                    // MicroEmulator moves no focus past a date field whose label is cleared, as the app
                    // does under an optional date's tick box: these come last so the rest is reachable.
                    + "<date label=\"Expires\" optional=\"true\" value=\"259200000\"/><datetime label=\"Review\" optional=\"true\"/>"
                    + "<submit label=\"Save\" url=\"adduser.cs\" status=\"Saving user...\"/>"
                    + "<a label=\"Leave\" type=\"cancel\" url=\"Servers.cs\"/>"
                    + "<post label=\"Purge\" url=\"purge.cs\" post=\"what=all\" confirm=\"Purge all users?\"/></form>");
        } else if (page.equals("text.cs")) {
            xml(ex, "<text title=\"Notes\" m=\"true\">Disk 2 is almost full"
                    + "<a label=\"Home\" url=\"Servers.cs\"/><post label=\"Clean\" url=\"clean.cs\" post=\"disk=2\"/>"
                    + "<submit label=\"Save\" url=\"notes.cs\" status=\"Saving notes...\"/></text>");
        } else if (page.equals("plain.cs")) {
            send(ex, 200, "text/plain", "up 12 days, load 0.42");
        } else if (page.equals("chart.cs")) {
            boolean small = "small.png".equals(query.get("viewfile"));
            send(ex, 200, "image/png", png(small ? 40 : 600, small ? 30 : 800));
        } else if (page.equals("table.cs")) {
            int from = query.containsKey("from") ? Integer.parseInt(query.get("from")) : 1;
            int to = Math.min(PROCESSES, from + PAGE - 1);
            boolean header = from == 1;
            StringBuilder s = new StringBuilder("<table title=\"Processes\" rows=\"").append(to - from + 1 + (header ? 1 : 0))
                    .append("\" columns=\"3\" widths=\"-1,30,50\" rowSelect=\"").append(!"cells".equals(query.get("mode")))
                    .append("\" select=\"true\"");
            if (to < PROCESSES) {
                s.append(" more=\"table.cs?from=").append(to + 1).append("\" moresize=\"").append(Math.min(PAGE, PROCESSES - to)).append("\"");
            }
            s.append(">");
            if (header) {
                s.append("<tr><th>Name</th><th>PID</th><th>Memory</th></tr>");
            }
            for (int i = from; i <= to; i++) {
                s.append("<tr url=\"proc.cs?pid=").append(i).append("\"><td>proc").append(i).append("</td><td>").append(1000 + i)
                        .append("</td><td>").append(i * 1024).append(" kilobytes</td></tr>");
            }
            s.append("<a label=\"Home\" url=\"Servers.cs\"/><a label=\"Cells\" url=\"table.cs?mode=cells\"/>")
                    .append("<post label=\"Kill\" post=\"signal=9\" confirm=\"Kill it?\"/>")
                    .append("<post label=\"Sync\" url=\"sync.cs\" post=\"all=1\"/></table>");
            xml(ex, s.toString());
        } else if (page.equals("proc.cs")) {
            xml(ex, "<text title=\"proc" + esc(query.get("pid")) + "\">process " + esc(query.get("pid")) + " is running</text>");
        } else if (page.equals("popup.cs")) {
            xml(ex, "<popup title=\"Queued\" label=\"The job was queued.\"" + (query.containsKey("stay") ? "" : " nexturl=\"table.cs\"")
                    + "><cc url=\"hosts.cs\"/></popup>");
        } else if (page.equals("wait.cs")) {
            // "bare" leaves out where to go next and on cancel
            xml(ex, "<wait label=\"Backing up...\" time=\"" + (query.containsKey("time") ? esc(query.get("time")) : "3")
                    + (query.containsKey("bare") ? "\"/>" : "\" nexturl=\"done.cs\" cancelurl=\"hosts.cs\"/>"));
        } else if (page.equals("done.cs")) {
            xml(ex, "<text title=\"Backup\">Backup finished</text>");
        } else if (page.equals("console.cs")) {
            xml(ex, "<console title=\"Shell\" state=\"1\">Welcome to the shell\ntype a command</console>");
        } else if (page.equals("multi.cs")) {
            // The app takes the url right after "url:".
            String boundary = "part-boundary";
            String parts = "--" + boundary + "\r\ncontent-type: text/xml\r\nurl:cpu.cs\r\n\r\n<text title=\"CPU\">cpu 12%</text>\r\n"
                    + "--" + boundary + "\r\ncontent-type: text/xml\r\nurl:mem.cs\r\n\r\n<text title=\"Memory\">mem 40%</text>\r\n"
                    + "--" + boundary + "\r\ncontent-type: text/xml\r\n\r\n<list title=\"Summary\">" + item("CPU", "cpu.cs")
                    + item("Memory", "mem.cs") + "</list>\r\n--" + boundary + "--\r\n";
            send(ex, 200, "multipart/mixed; boundary=\"" + boundary + "\"", parts);
        } else if (page.equals("latest.cs")) {
            ex.getResponseHeaders().set("Content-Location", "report.cs?id=7");
            xml(ex, "<text title=\"Report 7\">all systems normal</text>");
        } else if (page.equals("report.cs")) {
            xml(ex, "<text title=\"Report " + esc(query.get("id")) + "\">report " + esc(query.get("id")) + "</text>");
        } else if (page.equals("login.cs")) {
            xml(ex, "<form title=\"Login\"><textfield label=\"User\" value=\"\" m=\"true\"/><password label=\"Password\" value=\"\"/>"
                    + "<submit label=\"Login\" status=\"Logging in...\"/></form>");
        } else if (page.equals("slow.cs")) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            xml(ex, "<text title=\"Slow\">finally here</text>");
        } else if (page.equals("moved.cs")) {
            send(ex, 302, "text/html", "<html><head><title>Object moved</title></head><body>see elsewhere</body></html>");
        } else if (page.equals("empty.cs")) {
            send(ex, 200, "text/xml", "");
        } else if (page.equals("broken.cs")) {
            xml(ex, "<list title=\"Broken\"><item label=\"a\"></list>");
        } else {
            send(ex, 404, "text/html", "<html><head><title>Not Found</title></head></html>");
        }
    }

    private void post(HttpExchange ex, Request req, String page) throws IOException {
        if (page.equals("console.cs")) {
            // The console runs the line sent and answers with its output and the next state.
            String line = req.body.trim();
            if (line.equals("home")) {
                xml(ex, "<list title=\"Admin Server\">" + item("Hosts", "hosts.cs") + "</list>");
                return;
            }
            boolean sleep = line.matches("sleep [0-9]{1,2}");
            if (sleep) {
                try {
                    Thread.sleep(1000L * Integer.parseInt(line.substring(6)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int state = req.header("State") == null ? 0 : Integer.parseInt(req.header("State"));
            ex.getResponseHeaders().set("State", Integer.toString(state + 1));
            String out = line.startsWith("echo ") ? line.substring(5) : sleep ? "slept" : line + ": command not found";
            send(ex, 200, "text/plain", "\n$ " + line + "\n" + out + "\n[" + (state + 1) + "]");
            return;
        }
        Map<String, String> sent = fields(req.body);
        if (page.equals("login.cs")) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, sent.get("User"));
            ex.getResponseHeaders().set("X-SessionID", session);
            ex.getResponseHeaders().set("X-AutoLogout", autoLogout);
            xml(ex, "<list title=\"Welcome " + esc(sent.get("User")) + "\">" + item("Home", "Servers.cs") + "</list>");
            return;
        }
        // Any other post answers with the fields it received, one per line.
        StringBuilder s = new StringBuilder("<text title=\"Received by " + esc(page) + "\">");
        for (Map.Entry<String, String> e : sent.entrySet()) {
            s.append(esc(e.getKey())).append(": ").append(esc(e.getValue())).append("\n");
        }
        xml(ex, s.append("</text>").toString());
    }

    /** Form-encoded fields in the order sent; a field without '=' is kept with an empty value. */
    static Map<String, String> fields(String encoded) {
        Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    static String item(String label, String url) {
        return "<item label=\"" + esc(label) + "\" url=\"" + esc(url) + "\"/>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        for (int x = 0; x < width; x += 10) {
            g.fillRect(x, height - (x * 7 % height), 8, x * 7 % height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void xml(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/xml", page);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
