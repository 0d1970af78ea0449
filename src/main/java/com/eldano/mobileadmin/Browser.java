/*
 * Drives every page load through one shared splash screen and turns each server response into the
 * matching screen. navigate and loadContent try the cache first through loadCached and otherwise
 * reach requestPage, which navigate runs on a PageLoader thread. requestPage sends the GET,
 * compares the Server header with the version kept in the record store, checks the reply with
 * validateResponse and passes the body to createPage. createPage dispatches on content type, and
 * for XML parseXmlPage dispatches on the first recognised element. Failures end in
 * reportException, which chooses the alert and the screen behind it. The static splash, cancel
 * flag, sessionId, serverVersion and lastUrl are shared by all callers, so navigate or post must
 * have created splash before any path that stops its animation.
 */
package com.eldano.mobileadmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import cache.AdminCache;
import cache.CacheStore;
import admin.Url;
import parser.SimpleXmlParser;
import app.locale.LocalizedMessages;
import ui.SplashCanvas;
import com.eldano.mobileadmin.XmlException;
import com.eldano.mobileadmin.XmlParser;

/**
 * Loads the server's pages, from the cache or over HTTP, builds their screens and shows them, and
 * posts to the server; keeps the session id for the requests.
 */
public class Browser {
    /**
     * Created lazily by navigate or post and reused for every later load. requestPage's helpers
     * call stopAnimation on it without a null check, so it must exist before any network request.
     */
    private static SplashCanvas splash = null;
    /**
     * The splash's cancel command. One shared instance is added to and removed from
     * the shared splash screen.
     */
    private static Command cancelCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.CANCEL), Command.CANCEL, 1);
    /**
     * Tracks whether cancelCommand is on splash, so it is added only once. createPage and
     * post take it off again.
     */
    private static boolean cancelCommandAdded = false;
    /**
     * Sent as the X-SessionID request header by requestPage and ConsoleScreen.postRequest whenever
     * it is not null. ConsoleScreen also checks it to choose between the menu and exit commands.
     */
    public static String sessionId = null;
    /**
     * Holds the last Server header value seen. It stays null until loadServerVersion finds a
     * stored value or saveServerVersion records a new one.
     */
    public static String serverVersion = null;
    /**
     * Set to the target after a cache hit in navigate and after every loadContent call, whether or
     * not a page came back.
     */
    public static Url lastUrl = null;
    public static boolean showIcons = false;

    /**
     * The shorter overloads pass skip as false and the message as null. A null message makes the
     * splash show the localized loading text.
     */
    public static final void navigate(MobileAdminMidlet display, Url referer, Url target, boolean useCache, String message) {
        navigate(display, referer, target, useCache, false, message);
    }
    
    public static final void navigate(MobileAdminMidlet display, Url referer, Url target, boolean useCache) {
        navigate(display, referer, target, useCache, false, null);
    }

    public static final void navigate(MobileAdminMidlet display, Url referer, Url target, boolean useCache, boolean skip) {
        navigate(display, referer, target, useCache, skip, null);
    }

    /**
     * Serves the page from the cache on this thread without showing the splash, or else shows the
     * shared splash screen and starts a PageLoader thread. A null target does nothing.
     */
    public static final void navigate(MobileAdminMidlet display, Url referer, Url target, boolean useCache, boolean skip, String message) {
        if (target != null) {
            PageLoader pageLoader;
            // The canvas is created only once. Later calls reuse it and replace its command
            // listener for each new load.
            if (splash == null) {
                splash = new SplashCanvas(display);
            }
            // The cancel command lives only while a load started here is pending; createPage
            // removes it once a page is built.
            if (!cancelCommandAdded) {
                splash.addCommand(cancelCommand);
                cancelCommandAdded = true;
            }
            if (message != null) {
                splash.setText(message);
            } else {
                splash.setText(LocalizedMessages.getMessage(LocalizedMessages.LOADING));
            }
            if (useCache) {
                // A cache hit shows the page at once and no network thread is started.
                BaseScreen page = loadCached(display, referer, target, skip);
                if (page != null) {
                    lastUrl = target;
                    page.show();
                    splash.stopAnimation();
                    return;
                }
            }
            // Only switches the display and starts the animation when the splash is not already
            // up, so repeated calls just update the text.
            if (!splash.isShown()) {
                Display.getDisplay(display).setCurrent(splash);
                splash.startAnimation();
            }
            pageLoader = new PageLoader(display, referer, target, useCache, skip);
            // The loader listens to the splash commands, so cancel on the splash reaches the
            // thread that is loading.
            splash.setCommandListener(pageLoader);
            new Thread(pageLoader).start();
        }
    }

    /**
     * Synchronous variant of navigate with no splash handling. lastUrl is set even when the
     * network request returns null.
     */
    public static final BaseScreen loadContent(MobileAdminMidlet display, Url referer, Url target, boolean useCache, boolean skip) {
        // Unlike navigate, this path touches neither the splash text nor the cancel command, so it
        // can run behind an alert that is already showing.
        if (useCache) {
            BaseScreen page = loadCached(display, referer, target, skip);
            if (page != null) {
                lastUrl = target;
                return page;
            }
        }
        // useCache is passed on as requestPage's saveUrl, and from there to the page builders.
        BaseScreen page = requestPage(display, referer, target, useCache, skip);
        lastUrl = target;
        return page;
    }

    /**
     * Any failure reading or parsing the cached entry yields null, so callers fall back to the
     * network.
     */
    public static final BaseScreen loadCached(MobileAdminMidlet display, Url referer, Url target, boolean skip) {
        try {
            // requestPage and createPage store entries as LengthPrefixedMessage.toBytes output, so
            // they are read back through the byte-array constructor, which keeps the content type
            // with the payload.
            byte[] bytes = AdminCache.load(target);
            if (bytes == null) {
                return null;
            }
            // Cached pages are built with both useCache and saveUrl set to true, whatever the
            // caller's flags.
            return createPage(display, referer, target, new LengthPrefixedMessage(bytes), true, true, skip);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The caller must already have created splash through navigate or post, because
     * the error paths stop its animation.
     */
    private static BaseScreen requestPage(MobileAdminMidlet display, Url referer, Url target, boolean saveUrl, boolean skip) {
        HttpConnection httpCon = null;
        byte[] responseBody = null;
        try {
            // Connector.open picks the protocol from the URL. For a non-HTTP scheme the cast fails
            // with ClassCastException, which lands in reportException like any other failure.
            httpCon = (HttpConnection)Connector.open(target.toString());
            httpCon.setRequestProperty("User-agent", "Examplesoft/3.3.18");
            httpCon.setRequestProperty("Accept", "*/*");
            // The device's colour count is sent so the server can shape its reply to the screen.
            httpCon.setRequestProperty("Colors", Integer.toString(Display.getDisplay(display).numColors()));
            if (referer != null) {
                httpCon.setRequestProperty("Referer", referer.toString());
            }
            // The property can be null, so the header is sent only when it is present. For
            // example, en_US is sent as en-US.
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                httpCon.setRequestProperty("Accept-Language", locale.replace('_', '-'));
            }
            if (sessionId != null) {
                httpCon.setRequestProperty("X-SessionID", sessionId);
            }
            httpCon.setRequestMethod("GET");
            // getResponseCode sends the request, so every request property must be set before this
            // line, because an HttpConnection accepts headers only before it connects.
            int statusCode = httpCon.getResponseCode();
            String server = httpCon.getHeaderField("Server");
            // The last seen server version is read from the record store only once per run.
            if (serverVersion == null) {
                loadServerVersion();
            }
            // a different server version invalidates the cached pages
            if (server != null && (serverVersion == null || !server.equals(serverVersion))) {
                // The cache is cleared before the new version is saved, so pages cached from here
                // on belong to the new server. A response without a Server header leaves the cache
                // alone.
                AdminCache.clearAll();
                saveServerVersion(server);
            }
            responseBody = readResponseBody(httpCon);
            // The body is decoded with the platform default encoding only for these checks. If
            // readResponseBody returned null, the String constructor throws NullPointerException,
            // and the catch below reports it.
            if (!validateResponse(httpCon, new String(responseBody), display, target, referer)) {
                return null;
            }
            Url[] targetUrls = null;
            String contentLocation = httpCon.getHeaderField("Content-Location");
            // When the server names a different Content-Location, the page is cached under both
            // URLs and built with the new one. For example, a request for /a answered with
            // Content-Location /b gives targetUrls {/a, /b} and target /b.
            if (contentLocation != null) {
                // A relative Content-Location is resolved against the requested target.
                Url newTarget = new Url(target, contentLocation);
                if (newTarget.equals(target)) {
                    targetUrls = new Url[]{target};
                } else {
                    targetUrls = new Url[]{target, newTarget};
                    target = targetUrls[1];
                }
            } else {
                targetUrls = new Url[]{target};
            }
            if (httpCon.getHeaderField("X-SessionID") != null) {
                display.setSessionId(httpCon.getHeaderField("X-SessionID"));
            }
            // Called even when the header is absent, so the timeout is refreshed on every
            // response.
            display.setSessionTimeout(httpCon.getHeaderField("X-AutoLogout"));
            String contentType = httpCon.getHeaderField("Content-type");
            // The two-argument form wraps the content type together with the body, so the cache
            // keeps both and createPage can dispatch on the type later.
            LengthPrefixedMessage page = new LengthPrefixedMessage(contentType, responseBody);
            // The page is built before it is stored, so a parse exception skips caching and goes
            // to reportException.
            BaseScreen result = createPage(display, referer, target, page, true, saveUrl, skip);
            // Only responses below 300 are cached. Multipart responses are not stored whole,
            // because createPage caches their parts one by one.
            if (statusCode < 300 && (contentType == null || !contentType.startsWith("multipart/mixed"))) {
                // The stored bytes go under every URL in targetUrls, so later requests for either
                // the requested URL or the Content-Location URL hit the cache.
                AdminCache.store(targetUrls, page.toBytes());
            }
            return result;
        }
        catch (Exception e) {
            // responseBody is still null when the failure came before the body was read.
            reportException(e, display, responseBody, target, referer);
            return null;
        }
        finally {
            // The connection is closed on every path, including the early return after a failed
            // validation.
            if (httpCon != null) {
                try {
                    httpCon.close();
                }
                catch (IOException iOException) {}
            }
        }
    }

    /**
     * Errors are swallowed and leave serverVersion null. requestPage then treats the next response
     * that has a Server header as a new version, and so clears the cache.
     */
    private static void loadServerVersion() {
        try {
            CacheStore storage = CacheStore.open("MobileAdmin", true);
            byte[] data = storage.read("LastServerVersion");
            storage.close();
            if (data != null) {
                serverVersion = new String(data);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * The in-memory value is updated before the write. If storing fails, later responses in this
     * run still compare against the new value, and only the next run sees a change again.
     */
    private static void saveServerVersion(String version) {
        serverVersion = version;
        try {
            CacheStore storage = CacheStore.open("MobileAdmin", true);
            storage.write("LastServerVersion", version.getBytes());
            storage.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Returns false after showing an alert for each response that is not usable as a page. The
     * checks run in order, and the first match decides.
     */
    private static boolean validateResponse(HttpConnection httpCon, String body, MobileAdminMidlet display, Url target, Url referer) throws IOException {
        int statusCode = httpCon.getResponseCode();
        String message = httpCon.getResponseMessage();
        String server = httpCon.getHeaderField("Server");
        String serverName = null;
        String version = null;
        // IdoServer is consulted only when the Server header is missing.
        if (server == null) {
            server = httpCon.getHeaderField("IdoServer");
        }
        if (server != null) {
            // 47 and 46 are the char codes of '/' and '.'. For "Foo/3.3.18", version becomes
            // "3.3", the text up to the second dot. With fewer than two dots, version stays null.
            // A header with no slash, or one that starts with a slash, is kept whole as
            // serverName.
            if (server.indexOf(47) > 0) {
                String protocol = server.substring(0, server.indexOf(47));
                String productVersion = server.substring(server.indexOf(47) + 1);
                if (productVersion.indexOf(46, productVersion.indexOf(46) + 1) > 0) {
                    version = productVersion.substring(0, productVersion.indexOf(46, productVersion.indexOf(46) + 1));
                }
            } else {
                serverName = server;
            }
        }
        // Connection failures reported in the body, whatever the status, clear the cache and send
        // the user to the settings form.
        if (body.indexOf("UnknownHostException") != -1 || body.indexOf("ConnectException") != -1 || body.startsWith("Connection refused") || body.startsWith("Unknown host ")) {
            AdminCache.clearAll();
            splash.stopAnimation();
            Alert connectAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.ERROR_TITLE), LocalizedMessages.getMessage(LocalizedMessages.CANNOT_CONNECT, target.getHost(), "" + target.getPort()), null, AlertType.ERROR);
            // -2 is Alert.FOREVER, so the alert stays until the user dismisses it. The same value
            // is used for every alert here.
            connectAlert.setTimeout(-2);
            // The two-argument setCurrent shows the settings form once the alert is dismissed.
            Display.getDisplay(display).setCurrent(connectAlert, display.createSettingsForm());
            return false;
        }
        // indexOf must be greater than 0, so the marker text must appear after the first character
        // of the body.
        if (statusCode == 403 && body.indexOf("Forbidden: SSL required") > 0) {
            AdminCache.clearAll();
            splash.stopAnimation();
            Alert errorAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.ERROR_TITLE), LocalizedMessages.getMessage(LocalizedMessages.SSL_REQUIRED), null, AlertType.ERROR);
            errorAlert.setTimeout(-2);
            Display.getDisplay(display).setCurrent(errorAlert, display.createSettingsForm());
            return false;
        }
        // Any status of 300 or above with an HTML content type is reported here, redirects
        // included.
        if (statusCode >= 300 && httpCon.getHeaderField("Content-type") != null && httpCon.getHeaderField("Content-type").indexOf("text/html") != -1) {
            // Shows the HTML title text, or the whole body when there is no title; 7 is the length
            // of "<title>".
            String error = body.toLowerCase().indexOf("<title>") >= 0 ? body.substring(body.toLowerCase().indexOf("<title>") + 7, body.toLowerCase().indexOf("</title>")) : body;
            splash.stopAnimation();
            // For status 404 and the body "<TITLE>Not here</TITLE>", the lowercase search finds
            // the tags, and the alert reads "404: Not here", cut from the original-case body.
            Alert problemAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.PROBLEM_TITLE), statusCode + ": " + error, null, AlertType.ERROR);
            problemAlert.setTimeout(-2);
            Display.getDisplay(display).setCurrent(problemAlert, new AlertCanvas(display, referer, problemAlert));
            return false;
        }
        // An empty body is rejected even with a success status. The alert shows status and reason,
        // e.g. "404:Not Found".
        if (body.length() == 0) {
            splash.stopAnimation();
            Alert emptyAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.ERROR_TITLE), LocalizedMessages.getMessage(LocalizedMessages.INVALID_RESPONSE, new StringBuffer().append(statusCode).append(":").append(message).toString()), null, AlertType.ERROR);
            emptyAlert.setTimeout(-2);
            Display.getDisplay(display).setCurrent(emptyAlert, new AlertCanvas(display, referer, emptyAlert));
            return false;
        }
        // Only a response that passes all four checks reaches createPage.
        return true;
    }

    /**
     * Picks the screen behind the alert by failure kind. SecurityException goes to settings, and
     * XmlException reloads the referring page, from the cache where possible.
     */
    private static void reportException(Exception e, MobileAdminMidlet display, byte[] body, Url target, Url referer) {
        if (e instanceof SecurityException) {
            splash.stopAnimation();
            Alert errorAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.ERROR_TITLE), LocalizedMessages.getMessage(LocalizedMessages.PERMISSION_DENIED), null, AlertType.ERROR);
            errorAlert.setTimeout(-2);
            Display.getDisplay(display).setCurrent(errorAlert, display.createSettingsForm());
        } else if (e instanceof XmlException) {
            splash.stopAnimation();
            Alert errorAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.PARSE_ERROR_TITLE), e.toString(), null, AlertType.ERROR);
            errorAlert.setTimeout(-2);
            // Without a referring page to load, the user lands on settings.
            BaseScreen outputScreen = referer == null ? null : loadContent(display, referer, referer, true, false);
            Display.getDisplay(display).setCurrent(errorAlert, outputScreen == null ? display.createSettingsForm() : outputScreen.getDisplayable());
        } else {
            splash.stopAnimation();
            Alert errorAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.PROBLEM_TITLE), e.toString(), null, AlertType.ERROR);
            errorAlert.setTimeout(-2);
            // With no referer the user lands on settings. If the referer is the same object as the
            // target, the canvas gets no referer, so it does not lead back to the failing page.
            if (referer == null) {
                Display.getDisplay(display).setCurrent(errorAlert, display.createSettingsForm());
            } else if (referer != target) {
                Display.getDisplay(display).setCurrent(errorAlert, new AlertCanvas(display, referer, errorAlert));
            } else {
                Display.getDisplay(display).setCurrent(errorAlert, new AlertCanvas(display, null, errorAlert));
            }
        }
    }

    /**
     * Reads until end of stream one byte at a time, then closes the stream. An IOException yields
     * null instead of a partial body.
     */
    public static final byte[] readResponseBody(HttpConnection httpCon) {
        // The loop stops only when read returns -1, so a connection that never closes keeps this
        // thread blocked.
        int counter;
        try {
            int streamLength = httpCon.getHeaderFieldInt("Content-length", -1);
            counter = 0;
            InputStream httpIn = ((InputConnection)httpCon).openInputStream();
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int ch = httpIn.read();
            while (ch != -1) {
                bytestream.write(ch);
                ch = httpIn.read();
                if (streamLength <= 0 || ++counter % 500 != 0) continue;
            }
            httpIn.close();
            return bytestream.toByteArray();
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Dispatches on the message's content type. XML goes to parseXmlPage, PNG, GIF and JPG go to
     * ImageViewer, and multipart/mixed is split and recursed on one part. Anything else, including
     * a null type, becomes a TextScreen. IOExceptions from decoding or loading reach the caller.
     */
    public static final BaseScreen createPage(MobileAdminMidlet display, Url referer, Url target, LengthPrefixedMessage page, boolean useCache, boolean saveUrl, boolean skip) throws IOException {
        // Any page being built ends a pending load, so the splash no longer offers cancel.
        if (cancelCommandAdded) {
            splash.removeCommand(cancelCommand);
            cancelCommandAdded = false;
        }
        String contentType = page.getText();
        if (contentType != null && contentType.startsWith("text/xml")) {
            return parseXmlPage(display, referer, target, page.getPayload(), useCache, saveUrl, skip);
        }
        // && binds tighter than ||, so the null check guards only the PNG test. The other equals
        // calls return false for null, so a null type still falls through to the text screen.
        if (contentType != null && "image/png".equals(contentType) || "image/gif".equals(contentType) || "image/jpg".equals(contentType)) {
            ImageViewer imageViewer = new ImageViewer(display, referer, target);
            imageViewer.loadImage(new ByteArrayInputStream(page.getPayload()));
            return imageViewer;
        }
        // The boundary is assumed quoted. For `multipart/mixed; boundary="xyz"`, +10 skips
        // `boundary="` and -1 drops the closing quote, giving xyz.
        if (contentType != null && contentType.startsWith("multipart/mixed")) {
            // parts carrying a "url:" header are only cached; the last other part is shown, or the
            // first part when all carry one. Bytes map one to one to chars, so binary parts keep
            // their bytes.
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 10, contentType.length() - 1);
            String data = new String(page.getPayload(), "ISO-8859-1");
            LengthPrefixedMessage first = null;
            // Each pass cuts data just after the next boundary. The loop ends when no boundary is
            // left or the closing delimiter is met.
            while (data.indexOf(boundary) != -1) {
                data = data.substring(data.indexOf(boundary) + boundary.length());
                // "--" right after the boundary is the closing delimiter
                if (data.startsWith("--")) {
                    break;
                }
                String part = null;
                part = data.indexOf(boundary) != -1 ? data.substring(0, data.indexOf(boundary)) : data;
                // the line break and dashes before the next boundary belong to the delimiter
                if (part.endsWith("\r\n--")) {
                    part = part.substring(0, part.length() - 4);
                }
                // +2 keeps the CRLF ending the last header line, so the line-end searches below
                // always find one.
                String partHdr = part.substring(0, part.indexOf("\r\n\r\n") + 2);
                String partBody = part.substring(part.indexOf("\r\n\r\n") + 4);
                // Header names must be lowercase to match. +14 skips "content-type:" and one
                // space, so "content-type: text/xml\r\n" gives "text/xml".
                String partType = partHdr.substring(partHdr.indexOf("content-type:") + 14);
                partType = partType.substring(0, partType.indexOf("\r\n"));
                LengthPrefixedMessage partLPM = new LengthPrefixedMessage(partType, partBody.getBytes("ISO-8859-1"));
                if (partHdr.indexOf("url:") != -1) {
                    // +4 skips "url:". The value runs to the end of the line as written, so a
                    // space after the colon stays part of the relative URL.
                    String partTarget = partHdr.substring(partHdr.indexOf("url:") + 4);
                    partTarget = partTarget.substring(0, partTarget.indexOf("\r\n"));
                    // The part URL is resolved against the multipart response's own target.
                    Url[] partTargets = new Url[]{new Url(target, partTarget)};
                    AdminCache.store(partTargets, partLPM.toBytes());
                    if (first == null) {
                        first = partLPM;
                    }
                    continue;
                }
                // Shown parts are cached under the response's own target only when useCache is
                // set. requestPage and loadCached always pass true, and ConsoleScreen passes
                // false.
                if (useCache) {
                    AdminCache.store(new Url[]{target}, partLPM.toBytes());
                }
                first = partLPM;
            }
            // Each later shown part overwrites the earlier, so the last part without "url:" is
            // both cached under target and rendered.
            return createPage(display, referer, target, first, useCache, saveUrl, skip);
        }
        // Any other content type is shown as body text.
        TextScreen textScreen = new TextScreen(display, referer, target, useCache);
        textScreen.loadBody(new ByteArrayInputStream(page.getPayload()));
        return textScreen;
    }

    /**
     * A null message makes the splash show the localized sending text.
     */
    public static final void post(MobileAdminMidlet display, Url referer, Url target, String postData) {
        post(display, referer, target, postData, null);
    }

    /**
     * Shows the splash for a POST and runs it on a new thread. Unlike navigate it removes the
     * cancel command and always restarts the animation.
     */
    public static final void post(MobileAdminMidlet display, Url referer, Url target, String postData, String message) {
        if (splash == null) {
            splash = new SplashCanvas(display);
        }
        if (cancelCommandAdded) {
            splash.removeCommand(cancelCommand);
            cancelCommandAdded = false;
        }
        if (message != null) {
            splash.setText(message);
        } else {
            splash.setText(LocalizedMessages.getMessage(LocalizedMessages.SENDING));
        }
        if (!splash.isShown()) {
            Display.getDisplay(display).setCurrent(splash);
        }
        splash.startAnimation();
        // Unlike navigate, this does not replace the splash's command listener, which stays as the
        // last load set it.
        HttpPostTask httpPostTask = new HttpPostTask(display, referer, target, postData);
        new Thread(httpPostTask).start();
    }

    /**
     * The first recognised element decides the page type, and that page reads the rest of the
     * input from the parser. If the end is reached with no match, an invalid-response alert is
     * shown and null returned.
     */
    private static BaseScreen parseXmlPage(MobileAdminMidlet display, Url referer, Url target, byte[] bytes, boolean useCache, boolean saveUrl, boolean skip) {
        // A new parser is made for each page. The page picked below reads the rest of the document
        // from this same parser in its load method.
        XmlParser parser = new SimpleXmlParser();
        parser.setInput(new Utf8Reader(bytes));
        int eventType = parser.getEventType();
        // The loop stops at event 1. Only event 2 is examined, and every other event, including 0,
        // just advances the parser.
        while (eventType != 1) {
            switch (eventType) {
                case 0: {
                    break;
                }
                case 2: {
                    if ("list".equals(parser.getName())) {
                        ListPage listPage = new ListPage(display, referer, target, useCache, saveUrl);
                        // "list" and "iconlist" build the same ListPage type; only the element
                        // name differs.
                        listPage.load(parser, skip);
                        return listPage;
                    }
                    if ("iconlist".equals(parser.getName())) {
                        ListPage iconPage = new ListPage(display, referer, target, useCache, saveUrl);
                        iconPage.load(parser, skip);
                        return iconPage;
                    }
                    if ("form".equals(parser.getName())) {
                        FormScreen formScreen = new FormScreen(display, referer, target, useCache);
                        formScreen.buildForm(parser, saveUrl);
                        return formScreen;
                    }
                    if ("text".equals(parser.getName())) {
                        TextScreen textScreen = new TextScreen(display, referer, target, useCache);
                        textScreen.load(parser);
                        return textScreen;
                    }
                    if ("table".equals(parser.getName())) {
                        TableScreen tableScreen = new TableScreen(display, referer, target, useCache);
                        tableScreen.load(parser);
                        return tableScreen;
                    }
                    if ("popup".equals(parser.getName())) {
                        AlertPage page = new AlertPage(display, referer, target, useCache);
                        page.load(parser);
                        return page;
                    }
                    if ("console".equals(parser.getName())) {
                        ConsoleScreen page = new ConsoleScreen(display, referer, target, useCache);
                        page.load(parser);
                        return page;
                    }
                    // An element with an unrecognised name leaves the switch and parsing moves on,
                    // so the first known element found later, even a nested one, decides the page.
                    if (!"wait".equals(parser.getName())) break;
                    WaitScreen waitScreen = new WaitScreen(display, referer, target, useCache);
                    waitScreen.load(parser);
                    return waitScreen;
                }
            }
            eventType = parser.next();
        }
        Alert errorAlert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.ERROR_TITLE), LocalizedMessages.getMessage(LocalizedMessages.INVALID_RESPONSE), null, AlertType.ERROR);
        errorAlert.setTimeout(-2);
        Display.getDisplay(display).setCurrent(errorAlert, new AlertCanvas(display, referer, errorAlert));
        return null;
    }

    /**
     * These package-level accessors give other classes in this package access to the private
     * splash state and the request, validation and error helpers.
     */
    static final Command getCancelCommand() {
        return cancelCommand;
    }

    static final SplashCanvas getSplash() {
        return splash;
    }

    /**
     * useCache is passed on as requestPage's saveUrl.
     */
    static final BaseScreen fetchPage(MobileAdminMidlet display, Url referer, Url target, boolean useCache, boolean skip) {
        return requestPage(display, referer, target, useCache, skip);
    }

    static final boolean checkResponse(HttpConnection httpCon, String body, MobileAdminMidlet display, Url target, Url referer) throws IOException {
        return validateResponse(httpCon, body, display, target, referer);
    }

    static final void handleException(Exception e, MobileAdminMidlet display, byte[] body, Url target, Url referer) {
        reportException(e, display, body, target, referer);
    }
}
