/*
 * Runs in one of two roles, chosen by the constructor. Built with an app, it is a window's main
 * loader: run fetches a document through open, which follows redirects and carries cookies, parses
 * it with HtmlPageParser into a new ImageCache, puts that page into the window, and then follows
 * any meta refresh. Built with a page only, run goes to work, which downloads the stylesheets and
 * images queued by addItem until drain is called and the queue is empty. The main loader takes the
 * parser's styleLoader as imageLoader, drains it whatever the outcome and waits for it in
 * images(). finishLoad clears the shared loading flag on both loaders and closes the open
 * connection, which ends their loops.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

// Loads a page over HTTP into a window (the main loader), or the images and stylesheets of a page
// (the loader HtmlPageParser starts).
final class PageLoadTask extends Thread {
    /**
     * One cookie store for every loader: open sends its cookies and records the answer's cookies
     * on each redirect hop.
     */
    static CookieManager cookies = new CookieManager();
    /**
     * run starts a statistics LoaderThread only while this is 0 and sets it to 1 when it does.
     * Only resetSending sets it back.
     */
    private static byte sending;
    /**
     * Set through setLastRecordTime. run starts statistics only when more than 600000 ms (ten
     * minutes) have passed since then and some bytes have been counted.
     */
    private static long lastRecordTime;

    String encoding;
    String url;
    PageLoadTask imageLoader;
    HtmlPageParser callback;
    ImageCache loadingPage;
    Sprite2 view;
    /**
     * Incremented by each POST in open; the wait for the request body stops early once another
     * request increments it again.
     */
    short requestSeq;
    DataOutputStream requestBody;
    HttpConnection connection;
    /**
     * -1 while the StreamCloser started for a POST has not reported. open waits at most 600 × 50
     * ms = 30 s for it to change.
     */
    byte bodyStatus;

    private AppController app;
    private NavigationController nav;
    private byte[] body;
    private String type;
    private ImageCache replaces;
    /**
     * The address as first asked for. url follows every redirect, but a preloaded page is stored
     * under this name.
     */
    private String requested;
    private ImageCache page;
    private CountingInputStream input;
    /**
     * length is the Content-Length, 0 or less when unknown. ticks counts isLoading calls, and
     * fetched counts the images the worker has finished.
     */
    private int length, ticks, fetched;
    private Vector queue = new Vector();
    /**
     * Read and written from several threads. timer is true only while refresh() waits out a meta
     * refresh delay.
     */
    private volatile boolean loading = true, drained, timer;
    boolean preload;

    PageLoadTask(ImageCache page, LayoutRenderer renderer) {
        this.page = page;
    }

    PageLoadTask(AppController app, NavigationController nav, String url, byte[] body, String type, ImageCache replaces) {
        this.app = app;
        this.nav = nav;
        this.url = this.requested = url;
        this.body = body;
        this.type = type;
        this.replaces = replaces;
    }

    final boolean isLoading() {
        // the parser asks before every token: show the progress now and then
        if (this.input != null && ++this.ticks % 64 == 0) {
            // With a known length the progress is length minus the bytes still unread. Otherwise
            // the total is guessed as twice the bytes read, so 3000 bytes read shows as 3000 of
            // 6000.
            int done = this.length > 0 ? this.length - this.input.remaining : this.input.count;
            this.progress(done, this.length > 0 ? this.length : done * 2);
        }
        return this.loading;
    }

    final boolean isCancelled() {
        return !this.loading;
    }

    final boolean hasTimer() {
        return this.timer;
    }

    final void addItem(String item) {
        synchronized (this.queue) {
            this.queue.addElement(item);
            this.queue.notify();
        }
    }

    // no more items will come; the worker ends once the queue is empty
    private void drain() {
        synchronized (this.queue) {
            this.drained = true;
            this.queue.notify();
        }
    }

    final void finishLoad() {
        // loading is cleared first so every polling loop stops. Closing the connection can end a
        // blocked read, and the notify wakes the worker, which waits again unless items are queued
        // or the queue is drained.
        this.loading = false;
        if (this.imageLoader != null) {
            this.imageLoader.finishLoad();
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e) {
        }
        synchronized (this.queue) {
            this.queue.notify();
        }
    }

    // the first tag of an accepted document: the page being built becomes the window's current page
    final void refreshPage() {
        if (this.preload) {
            return;
        }
        // If the page being replaced is still in the window's list, the new page takes its slot
        // and the old one is reset; otherwise the new page is inserted.
        int index = this.replaces == null ? -1 : this.nav.indexOf(this.replaces);
        if (index != -1) {
            this.nav.setItemAt(index, this.loadingPage);
            this.replaces.reset(false);
        } else {
            this.nav.insertItem(this.loadingPage, true);
        }
        this.nav.refreshCommands();
        this.nav.onIdle();
    }

    private void progress(int done, int total) {
        // Only the window's current pending task draws progress, so an older load cannot overwrite
        // the title. The total is at least 1 and done never exceeds it.
        if (this.nav != null && this.nav.pendingTask == this) {
            this.nav.setTitleProgress(null, Math.min(done, total), Math.max(total, 1));
            this.nav.repaintTitle();
        }
    }

    public final void run() {
        // The page-only constructor leaves app null, which selects the worker role.
        if (this.app == null) {
            this.work();
            return;
        }
        String failure = null;
        try {
            String target = this.url;
            // Each fetch returns the address of a meta refresh, or null. The chain goes on until
            // there is none or the load is cancelled.
            while (target != null && this.loading) {
                target = this.fetch(target);
            }
        } catch (Throwable e) {
            // Any Throwable is reported with the current url, which by then is the last address
            // reached through redirects.
            failure = WebClient.messageTexts[2] + this.url;
        }
        // A cancelled load ends without a message.
        this.end(this.loading ? failure : null);
        this.loading = false;
        if (sending == 0 && AppController.totalBytesRead > 0 && System.currentTimeMillis() - lastRecordTime > 600000L) {
            sending = 1;
            new LoaderThread().start();
        }
        this.app.refreshScreen();
    }

    // a message for the user and the end of the window's load, unless the window has moved on to another load
    private void end(String message) {
        if (!this.preload && this.nav.pendingTask == this) {
            if (message != null) {
                this.app.showText(message);
            }
            this.nav.setState(0);
        }
    }

    // one document; returns the address a meta refresh leads to
    private String fetch(String address) throws Exception {
        // A second attempt happens only after the parser throws UnsupportedEncodingException.
        // encoding is then null, and the attempt == 0 check keeps the header charset from being
        // taken again.
        for (int attempt = 0; attempt < 2; ++attempt) {
            HttpConnection conn = this.open(address, this.body, this.type);
            try {
                int code = conn.getResponseCode();
                if (code >= 400) {
                    this.end(WebClient.messageTexts[1] + code);
                    return null;
                }
                // The header is lowercased, so "text/html; charset=UTF-8" gives the encoding
                // "utf-8", the trimmed text after the 8 characters of "charset=".
                String contentType = conn.getType() == null ? "" : conn.getType().toLowerCase();
                int charsetAt = contentType.indexOf("charset=");
                if (attempt == 0) {
                    this.encoding = charsetAt == -1 ? null : contentType.substring(charsetAt + 8).trim();
                }
                this.length = (int) conn.getLength();
                this.input = this.length > 0 ? new CountingInputStream(conn.openInputStream(), this.length) : new CountingInputStream(conn.openInputStream());
                // A non-empty type naming neither html nor xml is read whole and handed to
                // download. An empty type is parsed as a page.
                if (contentType.length() > 0 && contentType.indexOf("html") == -1 && contentType.indexOf("xml") == -1) {
                    byte[] data = read(this.input);
                    if (!this.preload && this.nav.pendingTask == this) {
                        this.app.download(this.nav, this.url, data);
                    }
                    this.end(null);
                    return null;
                }
                ImageCache page = new ImageCache();
                page.pendingFlag = 1;
                // the address outlives a reset of the page, which is then loaded again
                page.descriptor = new Descriptor();
                page.setName(this.url);
                this.loadingPage = page;
                LayoutRenderer renderer = LayoutRenderer.create(page, true);
                HtmlPageParser parser = new HtmlPageParser(this.app, this, page, this.nav, renderer);
                parser.baseUrl = this.url;
                parser.formData = new FormDataWriter();
                // Form data and the charset are stored in the page's resources so that later form
                // handling can find them.
                page.resources.put("ucf", parser.formData);
                if (this.encoding != null) {
                    page.resources.put("charset", this.encoding);
                }
                int result;
                try {
                    result = parser.parse(this.input);
                } catch (UnsupportedEncodingException e) {
                    parser.dispose();
                    this.encoding = null;
                    continue;
                }
                // styleLoader and the parser results are taken before dispose.
                this.imageLoader = parser.styleLoader;
                Vector refresh = parser.refreshUrls;
                int next = parser.nextLinkElement;
                parser.dispose();
                this.input.close();
                if (this.length > 0) {
                    AppController.totalBytesRead += this.length;
                }
                // maxSize holds the Content-Length, or minus the bytes counted when the length was
                // not sent.
                page.maxSize = this.length > 0 ? this.length : -this.input.count;
                if (result == -1) {
                    this.end(WebClient.messageTexts[0]);
                    return null;
                }
                this.images();
                // A replacing page keeps the old page's jumpTarget.
                if (this.replaces != null) {
                    page.jumpTarget = this.replaces.jumpTarget;
                    this.nav.flushScroll(page);
                }
                // A preloaded page is only stored under the requested address: it is not shown and
                // its meta refresh is not followed.
                if (this.preload) {
                    this.nav.putNamedItem(page, this.requested);
                    return null;
                }
                this.nav.onIdle();
                // The next-page link is read only when the parser found one and preloadMode is not
                // 0. Its address, link[0], is preloaded when UrlUtil supports it.
                Object[] link = next < 0 || BrowserConfig.preloadMode == 0 ? null : NavigationController.readFields(page, next);
                if (link != null && link[0] != null && UrlUtil.isSupported((String) link[0])) {
                    this.app.preload(this.nav, (String) link[0]);
                }
                return this.refresh(refresh);
            } finally {
                // no more images come for this page, however the fetch ended
                if (this.imageLoader != null) {
                    this.imageLoader.drain();
                }
                if (this.input != null) {
                    this.input.close();
                }
                this.input = null;
                conn.close();
            }
        }
        // Reached only when both attempts failed on the encoding.
        this.end(WebClient.messageTexts[2] + this.url);
        return null;
    }

    // waits for the page's images, then lays the page out with their sizes
    private void images() throws InterruptedException {
        PageLoadTask loader = this.imageLoader;
        if (loader == null) {
            return;
        }
        // Waits every 200 ms until the worker thread ends. The progress total is fetched + queued
        // + 1, so it never shows complete while the worker is still busy.
        loader.drain();
        while (loader.isAlive()) {
            this.progress(loader.fetched, loader.fetched + loader.queue.size() + 1);
            Thread.sleep(200L);
        }
        LayoutRenderer.refresh(this.loadingPage);
    }

    // <meta http-equiv="refresh">: "refresh|<delay>;<url>"; waits the delay, then gives the url
    private String refresh(Vector refresh) throws InterruptedException {
        if (refresh == null || refresh.isEmpty()) {
            return null;
        }
        String content = (String) refresh.elementAt(0);
        // For "refresh|5;page2.html" the content becomes "5;page2.html". The target is
        // "page2.html" resolved against url, and the wait is 5 × 1000 ms.
        content = content.substring(content.indexOf('|') + 1);
        int semicolon = content.indexOf(';');
        String target = UrlUtil.resolveUrl(this.url, content.substring(semicolon + 1));
        this.timer = true;
        this.nav.repaintTitle();
        // The wait runs in 50 ms steps, so finishLoad can cut it short.
        for (long end = System.currentTimeMillis() + 1000L * StringUtil.parseInt(content.substring(0, semicolon)); this.loading
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50L);
        }
        this.timer = false;
        // The refresh target is fetched as a plain GET and is inserted as a new page instead of
        // replacing one.
        this.body = null;
        this.replaces = null;
        return target;
    }

    // opens a request, following redirects; cookies go out and come back on every hop
    private HttpConnection open(String address, byte[] data, String contentType) throws Exception {
        // Each 3xx answer with a Location header leads to one more hop. At hop 5 the answer is
        // returned as it is, so at most 5 redirects are followed.
        for (int hop = 0;; ++hop) {
            HttpConnection conn = (HttpConnection) Connector.open(address);
            this.connection = conn;
            // url follows each hop, so later relative addresses resolve against the final address.
            this.url = address;
            String host = host(address);
            String path = path(address);
            String location;
            try {
                conn.setRequestMethod(data == null ? HttpConnection.GET : HttpConnection.POST);
                conn.setRequestProperty("User-Agent", "WebClient/1.0 Profile/MIDP-2.0 Configuration/CLDC-1.1");
                conn.setRequestProperty("Accept", "application/vnd.wap.xhtml+xml, application/xhtml+xml, text/html, */*");
                cookies.sendCookies(host, path, conn);
                if (data != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                    // The body is written, then a StreamCloser is started and the loop below polls
                    // bodyStatus until it changes, the request sequence moves on, the load is
                    // cancelled, or 30 s pass.
                    this.requestBody = conn.openDataOutputStream();
                    this.requestBody.write(data);
                    short seq = ++this.requestSeq;
                    this.bodyStatus = -1;
                    new StreamCloser(this).start();
                    for (int i = 0; i < 600 && this.bodyStatus == -1 && seq == this.requestSeq && this.loading; ++i) {
                        Thread.sleep(50L);
                    }
                }
                int code = conn.getResponseCode();
                cookies.receiveCookies(host, path, conn);
                location = conn.getHeaderField("Location");
                // The connection goes back open for the caller to close. Error codes such as 404
                // are returned too, and fetch checks them.
                if (code < 300 || code >= 400 || location == null || hop == 5) {
                    return conn;
                }
            } catch (Exception e) {
                // Closed before rethrowing, because the caller never receives this connection.
                conn.close();
                throw e;
            }
            conn.close();
            // A redirect target is fetched with GET: the POST data is dropped after the first hop.
            address = UrlUtil.resolveUrl(address, location);
            data = null;
        }
    }

    private static String host(String address) {
        int start = address.indexOf("://") + 3;
        int end = address.indexOf('/', start);
        return end == -1 ? address.substring(start) : address.substring(start, end);
    }

    private static String path(String address) {
        int start = address.indexOf('/', address.indexOf("://") + 3);
        if (start == -1) {
            return "/";
        }
        int end = address.indexOf('?', start);
        return end == -1 ? address.substring(start) : address.substring(start, end);
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Dispatcher.pipe(in, out);
        return out.toByteArray();
    }

    // a GET whose whole answer is returned, or null on failure
    private byte[] get(String address) {
        HttpConnection conn = null;
        try {
            conn = this.open(address, null, null);
            // Any answer other than 200 gives null, as do all exceptions.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            return read(new CountingInputStream(conn.openInputStream()));
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // the page's second loader: stylesheets for the waiting parser, and images
    private void work() {
        while (true) {
            String item;
            synchronized (this.queue) {
                // The wait is repeated, because a notify from addItem, drain or finishLoad only
                // means the queue should be checked again.
                while (this.queue.isEmpty() && !this.drained) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // An empty queue after the wait means drain was called, and the worker ends.
                if (this.queue.isEmpty()) {
                    return;
                }
                item = (String) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            if (item.startsWith("ext:css:")) {
                // When the load is cancelled the sheet is not fetched, but the parser is still
                // notified so that it stops waiting for it.
                byte[] css = this.loading ? this.get(item.substring(8)) : null;
                HtmlPageParser parser = this.callback;
                if (parser != null) {
                    if (css != null) {
                        parser.parseStyle(StringUtil.decode(css));
                    }
                    synchronized (parser) {
                        parser.notify();
                    }
                }
            } else if (this.loading) {
                // Images queued after cancellation are taken off the queue and dropped.
                this.image(item, this.get(item));
            }
        }
    }

    private void image(String address, byte[] data) {
        ImageCache p = this.page;
        Image image = null;
        try {
            image = data == null ? null : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
        // Counted whether or not the image decoded, so progress moves past failures.
        ++this.fetched;
        if (image == null || p.extraVector == null) {
            return;
        }
        // Every slot asking for the same address gets the image; indexArray maps the address's
        // position to the slot.
        for (int key = 0; key < p.extraVector.size(); ++key) {
            if (address.equals(p.extraVector.elementAt(key))) {
                int slot = p.indexArray[key];
                p.imageData.setElementAt(data, slot);
                p.images.setElementAt(image, slot);
            }
        }
        AppController.setImage(address, image);
    }

    // usage statistics: the traffic counter goes to the statistics address
    static boolean sendStats() {
        // A throwaway loader whose loading flag is still true, so open can run its POST wait.
        PageLoadTask task = new PageLoadTask(null, null);
        HttpConnection conn = null;
        try {
            // The body is "bytes=" followed by the byte counter, sent as a form POST.
            conn = task.open(BrowserConfig.settings[1], StringUtil.toBytes("bytes=" + AppController.totalBytesRead), "application/x-www-form-urlencoded");
            return conn.getResponseCode() == HttpConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    static void clearStatsNow() {
        AppController.totalBytesRead = 0;
    }

    static void setLastRecordTime(long time) {
        lastRecordTime = time;
    }

    static void resetSending(byte value) {
        sending = value;
    }
}
