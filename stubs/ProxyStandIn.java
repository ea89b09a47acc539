// ProxyStandIn: a plain stand-in for the EvdeNix proxy server, which cannot be had.
// It answers the client's POST <base>browse.cgi from a folder of local pages (<site>/<host>/<path>,
// index.html for "/") and lays out a small HTML subset, one element per row. It never reaches the network.
// Start: java stubs/ProxyStandIn.java <port> stubs/site
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

public class ProxyStandIn {
    static final int TEXT = 0x000000, LINK = 0x0000CC, GREY = 0x808080;
    static File site;
    // Image ids the client holds (the history block of the request); their data is left out of the answer.
    static Set<Integer> held = new HashSet<>();
    // Per client address: page url -> what the ids of the page sent under that url mean.
    static final Map<String, Map<String, PageState>> clients = new HashMap<>();

    // type is the client's FormField type (0 text, 1 password, 2 textarea, 3 checkbox, 4 radio,
    // 5 submit, 9 select, 14 action button); -1 is a hidden input (state only, never sent).
    static class Field { int id, type, form = -1; String name, value, init; boolean autoSubmit;
        List<String> options = new ArrayList<>(), labels = new ArrayList<>(); }
    static class Form { String action, method; List<Field> fields = new ArrayList<>(); }
    static class PageState { Map<Integer, String> links = new HashMap<>(); Map<Integer, Field> fields = new HashMap<>();
        List<Form> forms = new ArrayList<>(); }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        site = new File(args.length > 1 ? args[1] : "stubs/site");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ProxyStandIn::handle);
        server.start();
        System.out.println("ProxyStandIn on port " + port + ", pages from " + site.getAbsolutePath());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().endsWith("browse.cgi")) { ex.sendResponseHeaders(404, -1); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            String client = ex.getRemoteAddress().getAddress().getHostAddress();
            Doc doc;
            try {
                doc = answer(client, new DataInputStream(new ByteArrayInputStream(body)));
            } catch (Exception e) {
                e.printStackTrace();
                doc = message(240, "msg://error", "", "Stand-in error", "The stand-in could not read the request: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (doc == null) { ex.sendResponseHeaders(200, -1); return; }
            byte[] document = doc.document(), images = doc.imageBlock();
            clients.computeIfAbsent(client, k -> new HashMap<>()).put(doc.url, doc.state);
            System.out.println("  -> " + doc.url + " (" + document.length + " + " + images.length + " bytes)");
            ex.getResponseHeaders().set("X-CGI-Document-length", String.valueOf(document.length));
            ex.sendResponseHeaders(200, document.length + images.length);
            ex.getResponseBody().write(document);
            ex.getResponseBody().write(images);
        } finally {
            ex.close();
        }
    }

    // Request body: u8 kind, i16 viewWidth, i16 viewHeight, then what the kind carries.
    static Doc answer(String client, DataInputStream in) throws IOException {
        int kind = in.readUnsignedByte(), w = in.readShort();
        held = new HashSet<>();
        in.readShort();
        w = w <= 0 ? 240 : Math.max(w, 100);
        switch (kind) {
        case 1:
            System.out.println("device info: " + in.readUTF() + " build " + in.readInt() + " width " + w);
            return null;
        case 2: {
            String url = in.readUTF();
            readHeld(in);
            System.out.println("url: " + url);
            return page(w, url);
        }
        case 3: {
            String url = in.readUTF();
            in.readInt();
            int id = in.readInt(), n = in.readInt();
            Map<Integer, String> sent = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) sent.put(in.readInt(), in.readUTF());
            readHeld(in);
            System.out.println("element " + id + " on " + url + ", values " + sent);
            PageState st = clients.getOrDefault(client, Map.of()).get(url);
            if (st == null) return message(w, "msg://error", "", "Unknown page", "The stand-in does not remember the page " + url + ".");
            String link = st.links.get(id);
            if (link != null && link.startsWith("click:")) link = link.substring(6);
            if (link != null) return link.startsWith("http") ? page(w, link) : message(w, "msg://error", "", "Link", "The link " + link + " has no page.");
            Field button = st.fields.get(id);
            if (id == -2) for (Integer k : sent.keySet()) if (st.fields.containsKey(k) && st.fields.get(k).autoSubmit) button = st.fields.get(k);
            if (button == null || button.form < 0 || button.type != 5 && !button.autoSubmit) return message(w, "msg://error", "", "No action", "The element " + id + " on " + url + " is neither a link nor a form button.");
            return submit(w, url, st, st.forms.get(button.form), button, sent);
        }
        case 4: {
            String url = in.readUTF(), acc = in.readUTF(), server = in.readUTF();
            in.readShort();
            String user = in.readUTF(), pass = in.readUTF();
            System.out.println("auth for " + url + ": " + user + " at " + acc + "@" + server);
            return message(w, "msg://auth", "", "Signed in", "The stand-in signed in to " + server + " (" + acc + ") as the account \"" + user
                + "\" with a password of " + pass.length() + " characters.", "It keeps no private pages, so there is nothing more to show.");
        }
        case 5:
            clients.remove(client);
            System.out.println("ping: state of " + client + " forgotten");
            return null;
        case 6: {
            String login = in.readUTF(), pass = in.readUTF();
            boolean save = in.readUnsignedByte() == 1;
            System.out.println("login: " + login);
            return message(w, "msg://login", "", "Account", "The stand-in received the account \"" + login + "\" with a password of "
                + pass.length() + " characters" + (save ? ", to be remembered." : ", not to be remembered."));
        }
        default:
            return message(w, "msg://error", "", "Unknown request", "The stand-in does not know request kind " + kind + ".");
        }
    }

    // History block: i32 pages, then per page i32 n and n image ids.
    static void readHeld(DataInputStream in) throws IOException {
        for (int p = in.readInt(); p > 0; p--) for (int n = in.readInt(); n > 0; n--) held.add(in.readInt());
    }

    // A page for a target URL: feed.cgi, a search (path /, /search or /find with q=, query= or word=),
    // /private (auth), or a file of the site folder.
    static Doc page(int w, String target) throws IOException {
        String url = target.trim();
        if (!url.contains("://")) url = "http://" + url;
        if (url.indexOf('/', url.indexOf("://") + 3) < 0 && url.indexOf('?') < 0) url += "/";
        String rest = url.substring(url.indexOf("://") + 3), query = "";
        int q = rest.indexOf('?');
        if (q >= 0) { query = rest.substring(q + 1); rest = rest.substring(0, q); }
        int h = rest.indexOf('#');
        if (h >= 0) rest = rest.substring(0, h);
        int s = rest.indexOf('/');
        String host = (s < 0 ? rest : rest.substring(0, s)).replaceFirst(":\\d*$", "").toLowerCase(), path = s < 0 ? "/" : rest.substring(s);
        if (path.equals("/pcgi-bin/feed.cgi") && query.startsWith("url=")) return feed(w, url, query.substring(4));
        String term = param(query, "q", "query", "word");
        if (term != null && path.matches("/|/search|/find")) return search(w, url, term);
        if (path.startsWith("/private")) return auth(w, url, host);
        File f = file(url);
        if (f == null || !f.isFile()) return message(w, "msg://notfound", url, "No such page",
            "The stand-in has no page for " + url + ".", "It serves only the pages in its site folder.");
        String name = f.getName().toLowerCase();
        if (name.endsWith(".html") || name.endsWith(".htm")) {
            Doc d = new Doc(w, url);
            layoutHtml(d, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            return d;
        }
        Doc d = new Doc(w, "msg://download");
        d.title = "Download";
        d.account = url;
        d.text("Download", 1, TEXT);
        d.text("Download " + f.getName() + " (" + f.length() + " bytes)?", 0, TEXT);
        d.button(d.row(24), "Download", "download:ok");
        d.button(d.row(24), "Cancel", "custom:cancel");
        return d;
    }

    // The file of the site folder for a URL, or null.
    static File file(String url) {
        String rest = url.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[?#].*$", "");
        int s = rest.indexOf('/');
        String host = (s < 0 ? rest : rest.substring(0, s)).replaceFirst(":\\d*$", "").toLowerCase(), path = s < 0 ? "/" : decode(rest.substring(s), false);
        if (host.isEmpty() || host.contains("..") || path.contains("..")) return null;
        File f = new File(new File(site, host), path);
        return path.endsWith("/") || f.isDirectory() ? new File(f, "index.html") : f;
    }

    static Doc feed(int w, String url, String feedUrl) throws IOException {
        File f = file(feedUrl);
        if (f == null || !f.isFile()) return message(w, "msg://notfound", url, "No such feed", "The stand-in has no feed file for " + feedUrl + ".");
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Doc d = new Doc(w, url);
        int first = xml.indexOf("<item");
        d.title = tagText(first < 0 ? xml : xml.substring(0, first), "title");
        d.text(d.title.isEmpty() ? feedUrl : d.title, 1, TEXT);
        Matcher m = Pattern.compile("(?is)<item\\b.*?</item>").matcher(xml);
        while (m.find()) {
            String title = tagText(m.group(), "title"), link = tagText(m.group(), "link");
            d.link(title.isEmpty() ? link : title, resolve(feedUrl, link), 0);
        }
        return d;
    }

    static String tagText(String xml, String tag) {
        Matcher m = Pattern.compile("(?is)<" + tag + "\\b[^>]*>(.*?)</" + tag + ">").matcher(xml);
        return m.find() ? entities(m.group(1).replaceAll("(?s)<!\\[CDATA\\[(.*?)]]>", "$1")).trim() : "";
    }

    // The search engine of the stand-in: shows the query and the site pages holding one of its words.
    static Doc search(int w, String url, String query) throws IOException {
        Doc d = new Doc(w, url);
        d.title = "Search: " + query;
        d.text("Search results", 1, TEXT);
        d.text("The stand-in received the query: " + query, 0, TEXT);
        String[] words = query.trim().toLowerCase().split("\\s+");
        List<File> files = new ArrayList<>();
        collect(site, files);
        for (File f : files) {
            String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), lower = clean(html.replaceAll("<[^>]*>", " ")).toLowerCase();
            boolean hit = false;
            for (String word : words) hit |= !word.isEmpty() && lower.contains(word);
            String rel = site.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/').replaceFirst("index\\.html$", "");
            if (hit) d.link(tagText(html, "title").isEmpty() ? rel : tagText(html, "title"), "http://" + rel, 0);
        }
        if (d.state.links.isEmpty()) d.text("No page of the stand-in's site holds these words.", 0, GREY);
        return d;
    }

    static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list != null) { Arrays.sort(list); for (File f : list) if (f.isDirectory()) collect(f, out); else if (f.getName().endsWith(".html")) out.add(f); }
    }

    // A login page for HTTP authentication; its login button sends the AUTH request.
    static Doc auth(int w, String url, String host) throws IOException {
        Doc d = new Doc(w, url.replaceFirst("^[a-zA-Z]+://", "auth://"));
        d.account = "members@" + host;
        d.title = "Sign in";
        d.text("Sign in", 1, TEXT);
        d.text(host + " asks for a user name and a password (realm \"members\").", 0, TEXT);
        d.text("User name:", 0, TEXT);
        d.input(0, null, "user", "");
        d.text("Password:", 0, TEXT);
        d.input(1, null, "password", "");
        d.button(d.row(24), "Sign in", "auth:login");
        d.button(d.row(24), "Cancel", "custom:cancel");
        return d;
    }

    // A server message page (msg://...) with a Cancel button.
    static Doc message(int w, String url, String account, String title, String... lines) throws IOException {
        Doc d = new Doc(w, url);
        d.title = title;
        d.account = account;
        d.text(title, 1, TEXT);
        for (String line : lines) d.text(line, 0, TEXT);
        d.button(d.row(24), "Cancel", "custom:cancel");
        return d;
    }

    // Merges the values the client changed with the form's initial values and lists every field.
    static Doc submit(int w, String pageUrl, PageState st, Form form, Field button, Map<Integer, String> sent) throws IOException {
        List<String[]> rows = new ArrayList<>();
        Map<String, String[]> radios = new HashMap<>();
        for (Field f : form.fields) {
            String v = sent.getOrDefault(f.id, f.init);
            if (f.type == 5 && f != button || f.name.isEmpty()) continue;
            if (f.type == 3) rows.add(new String[] { f.name, v.startsWith("1") ? f.value : "" });
            else if (f.type == 4) {
                String[] row = radios.get(f.name);
                if (row == null) rows.add(row = radios.computeIfAbsent(f.name, k -> new String[] { k, "" }));
                if (v.startsWith("1")) row[1] = f.value;
            } else if (f.type == 9) {
                int i = 0;
                try { i = Integer.parseInt(v.trim()); } catch (NumberFormatException e) { }
                rows.add(new String[] { f.name, i >= 0 && i < f.options.size() ? f.options.get(i) : "" });
            } else rows.add(new String[] { f.name, v });
        }
        StringBuilder query = new StringBuilder();
        for (String[] r : rows) query.append(query.length() == 0 ? "" : "&").append(encode(r[0])).append('=').append(encode(r[1]));
        String action = resolve(pageUrl, form.action), method = form.method;
        Doc d = new Doc(w, method.equals("GET") ? action.replaceFirst("\\?.*$", "") + "?" + query : action);
        d.title = "Form sent";
        d.text("Form sent", 1, TEXT);
        d.text(method + " " + action.replaceFirst("^[a-zA-Z]+://[^/]*", ""), 0, GREY);
        for (String[] r : rows) d.text(r[0] + "=" + r[1], 0, TEXT);
        return d;
    }

    // The HTML subset: title, text, headings, br/p/div/li, hr, a href, img src, link rel=alternate (rss),
    // form, input text|password|checkbox|radio|submit|hidden, select/option, textarea.
    static void layoutHtml(Doc d, String html) throws IOException {
        html = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
        Matcher m = Pattern.compile("(?s)<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|[^<]+|<").matcher(html);
        StringBuilder text = new StringBuilder();
        String href = null;
        boolean inOption = false;
        int linkId = 0, style = 0, form = -1;
        Field select = null, toggle = null, area = null;
        while (m.find()) {
            String tag = m.group(2) == null ? null : m.group(2).toLowerCase();
            boolean close = "/".equals(m.group(1));
            if (tag == null) {
                if (!m.group().startsWith("<!--")) text.append(m.group());
                continue;
            }
            Map<String, String> a = attrs(m.group(3));
            if (tag.equals("title")) {
                if (close && !(d.title = clean(text.toString())).isEmpty()) d.text(d.title, 1, TEXT);
                text.setLength(0);
                continue;
            }
            if (tag.equals("option") || tag.equals("select") && close) {
                if (select == null) continue;
                if (inOption) { select.labels.add(clean(text.toString())); inOption = false; }
                text.setLength(0);
                if (tag.equals("option") && !close) {
                    select.options.add(a.get("value"));
                    if (a.containsKey("selected")) select.init = String.valueOf(select.options.size() - 1);
                    inOption = true;
                } else if (tag.equals("select")) {
                    for (int i = 0; i < select.options.size(); i++) if (select.options.get(i) == null) select.options.set(i, select.labels.get(i));
                    if (select.options.isEmpty()) { select.options.add(""); select.labels.add(""); }
                    d.select(select);
                    select = null;
                }
                continue;
            }
            if (tag.equals("textarea") && close && area != null) {
                area.init = area.value = entities(text.toString());
                d.field(area, d.row(52), 4, Math.min(d.w - 8, 180), 48);
                text.setLength(0);
                area = null;
                continue;
            }
            if (select != null || area != null) continue;
            if (tag.equals("a") && close && href != null) {
                if (text.toString().trim().length() > 0 || linkId == 0) d.link(clean(text.toString()).isEmpty() ? href : clean(text.toString()), href, linkId);
                text.setLength(0);
                href = null;
                continue;
            }
            if (!tag.matches("a|br|p|div|h[1-6]|li|ul|ol|tr|table|hr|form|label|img|input|select|textarea|blockquote|pre|center")) continue;
            if (href == null || !tag.equals("img")) {
                String t = clean(text.toString());
                text.setLength(0);
                if (toggle != null) { d.toggle(toggle, t); toggle = null; }
                else if (!t.isEmpty()) d.text(t, style, TEXT);
                else if (tag.equals("p") && !close) d.y += 4;
            }
            if (tag.matches("h[1-6]")) style = close ? 0 : 1;
            if (close) { if (tag.equals("form")) form = -1; continue; }
            // A link with an onclick handler is run by the server: the phone sends its id ("click:").
            if (tag.equals("a") && a.containsKey("href")) { href = (a.containsKey("onclick") ? "click:" : "") + resolve(d.url, a.get("href")); linkId = 0; }
            else if (tag.equals("hr")) { d.rect(4, d.row(6) + 2, d.w - 8, 1, GREY); d.close(); }
            else if (tag.equals("img")) {
                if (href != null && linkId == 0) d.state.links.put(linkId = d.nextLink++, href);
                if (!d.image(resolve(d.url, a.getOrDefault("src", "")), a, linkId)) text.append("[" + a.getOrDefault("alt", "image") + "] ");
            } else if (tag.equals("form")) {
                Form f = new Form();
                f.action = a.getOrDefault("action", "");
                f.method = a.getOrDefault("method", "get").toUpperCase();
                d.state.forms.add(f);
                form = d.state.forms.size() - 1;
            } else if (tag.equals("input")) {
                String type = a.getOrDefault("type", "text").toLowerCase(), name = a.getOrDefault("name", ""), value = a.getOrDefault("value", "");
                if (type.equals("hidden")) d.add(-1, form, name, value, value);
                else if (type.equals("password")) d.input(1, form, name, value);
                else if (type.equals("checkbox") || type.equals("radio")) {
                    toggle = d.add(type.equals("radio") ? 4 : 3, form, name, value.isEmpty() ? "on" : value, a.containsKey("checked") ? "1" : "0");
                } else if (type.equals("submit")) d.button(d.row(24), d.add(5, form, name, value.isEmpty() ? "Submit" : value, value.isEmpty() ? "Submit" : value), null);
                else d.input(0, form, name, value);
            } else if (tag.equals("select")) {
                select = d.add(9, form, a.getOrDefault("name", ""), "", "0");
                select.autoSubmit = a.containsKey("onchange");
            } else if (tag.equals("textarea")) area = d.add(2, form, a.getOrDefault("name", ""), "", "");
        }
        if (toggle != null) d.toggle(toggle, clean(text.toString()));
        else if (!clean(text.toString()).isEmpty()) d.text(clean(text.toString()), style, TEXT);
        Matcher l = Pattern.compile("(?i)<link\\b([^>]*)>").matcher(html);
        while (l.find()) {
            Map<String, String> a = attrs(l.group(1));
            if ("alternate".equalsIgnoreCase(a.get("rel")) && a.getOrDefault("type", "").toLowerCase().contains("rss") && a.containsKey("href")) {
                String u = resolve(d.url, a.get("href"));
                d.feeds.add(new String[] { a.getOrDefault("title", u), u });
            }
        }
    }

    static Map<String, String> attrs(String s) {
        Map<String, String> a = new HashMap<>();
        Matcher m = Pattern.compile("([a-zA-Z-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?").matcher(s);
        while (m.find()) a.put(m.group(1).toLowerCase(), entities(m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : ""));
        return a;
    }

    static String clean(String s) { return entities(s.replaceAll("\\s+", " ")).trim(); }

    static String entities(String s) {
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), r;
            if (e.startsWith("#x")) r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#")) r = String.valueOf((char) Integer.parseInt(e.substring(1)));
            else r = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ").getOrDefault(e, m.group());
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        return m.appendTail(b).toString();
    }

    static String param(String query, String... names) {
        for (String p : query.split("&")) for (String name : names) if (p.startsWith(name + "=")) return decode(p.substring(name.length() + 1), true);
        return null;
    }

    // Lenient URL decoding: the client sends typed text as it is, so a stray '%' stays.
    static String decode(String s, boolean plus) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) { b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
            else if (c == '+' && plus) b.write(' ');
            else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static String encode(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // Absolute URL of a reference found on the page at base.
    static String resolve(String base, String ref) {
        ref = ref.trim();
        if (ref.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return ref;
        int root = base.indexOf('/', base.indexOf("://") + 3);
        String origin = root < 0 ? base : base.substring(0, root), path = root < 0 ? "/" : base.substring(root).replaceFirst("[?#].*$", "");
        if (ref.startsWith("//")) return base.substring(0, base.indexOf(':') + 1) + ref;
        if (ref.isEmpty()) return base;
        if (ref.startsWith("?") || ref.startsWith("#")) return origin + path + ref;
        Deque<String> parts = new ArrayDeque<>();
        String full = ref.startsWith("/") ? ref : path.substring(0, path.lastIndexOf('/') + 1) + ref;
        String[] segs = full.split("/", -1);
        for (int i = 1; i < segs.length; i++) {
            if (segs[i].equals("..")) { if (!parts.isEmpty()) parts.removeLast(); if (i == segs.length - 1) parts.add(""); }
            else if (segs[i].equals(".")) { if (i == segs.length - 1) parts.add(""); }
            else parts.add(segs[i]);
        }
        return origin + "/" + String.join("/", parts);
    }

    // Rough pixel width of a text in the client's font (plain or bold).
    static int width(String s, int style) {
        int w = 0;
        for (char c : s.toCharArray())
            w += (" .,:;'!|il".indexOf(c) >= 0 ? 3 : "Ijft()[]-\"r1".indexOf(c) >= 0 ? 4 : "mwMW@%".indexOf(c) >= 0 ? 10
                : Character.isUpperCase(c) || Character.isDigit(c) ? 8 : 7) + (style == 1 ? 1 : 0);
        return w;
    }

    static List<String> wrap(String s, int avail, int style) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : s.split(" ")) {
            while (width(word, style) > avail) {
                int n = word.length() - 1;
                while (n > 1 && width(word.substring(0, n), style) > avail) n--;
                if (!line.isEmpty()) { lines.add(line); line = ""; }
                lines.add(word.substring(0, n));
                word = word.substring(n);
            }
            String next = line.isEmpty() ? word : line + " " + word;
            if (width(next, style) > avail && !line.isEmpty()) { lines.add(line); line = word; } else line = next;
        }
        if (!line.isEmpty() || lines.isEmpty()) lines.add(line);
        return lines;
    }

    // The page stream of one page (protocol.md section 4) and its image block, built row by row.
    static class Doc {
        final int w;
        int y = 4, color = -1, nextLink = 1, nextField = 1;
        String title = "", url, account = "";
        final PageState state = new PageState();
        final List<String[]> feeds = new ArrayList<>();
        final Map<String, Integer> groups = new HashMap<>();
        final ByteArrayOutputStream recs = new ByteArrayOutputStream(), imgs = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(recs), img = new DataOutputStream(imgs);
        final Set<Integer> imageIds = new HashSet<>();
        ByteArrayOutputStream body;

        Doc(int w, String url) { this.w = w; this.url = url; }

        DataOutputStream begin() { body = new ByteArrayOutputStream(); return new DataOutputStream(body); }

        void end(int tag) throws IOException { out.writeByte(tag); out.writeInt(body.size()); body.writeTo(out); }

        void color(int rgb) throws IOException { if (rgb != color) { out.writeByte(104); out.writeInt(4); out.writeInt(color = rgb); } }

        // Opens one row: a Box (tag 33) across the page; the caller fills it, close() ends it. Returns the row top.
        int row(int h) throws IOException {
            DataOutputStream b = begin();
            b.writeShort(0); b.writeShort(y); b.writeShort(w); b.writeShort(h);
            end(33);
            int top = y;
            y += h;
            return top;
        }

        void close() throws IOException { out.writeByte(127); out.writeInt(0); }

        void textItem(int x, int baseline, int style, String s) throws IOException {
            DataOutputStream b = begin();
            b.writeShort(x); b.writeShort(baseline); b.writeShort(style); b.writeUTF(s);
            end(101);
        }

        void rect(int x, int ry, int rw, int rh, int rgb) throws IOException {
            DataOutputStream b = begin();
            b.writeShort(x); b.writeShort(ry); b.writeShort(rw); b.writeShort(rh); b.writeInt(rgb);
            end(103);
        }

        void zone(int x, int zy, int zw, int zh, int id) throws IOException {
            DataOutputStream b = begin();
            b.writeShort(x); b.writeShort(zy); b.writeShort(zw); b.writeShort(zh); b.writeInt(id);
            end(109);
        }

        void text(String s, int style, int rgb) throws IOException {
            for (String part : s.split("\r?\n")) for (String line : wrap(part, w - 12, style)) {
                int top = row(16);
                color(rgb);
                textItem(4, top + 12, style, line);
                close();
            }
        }

        // A link: per line text (101), underline (103) and zone (109) with the link id of the link table.
        void link(String s, String href, int id) throws IOException {
            if (id == 0) state.links.put(id = nextLink++, href);
            for (String line : wrap(s, w - 12, 0)) {
                int top = row(16), tw = width(line, 0);
                color(LINK);
                textItem(4, top + 12, 0, line);
                rect(4, top + 13, tw, 1, LINK);
                zone(4, top, tw, 15, id);
                close();
            }
        }

        // An image row (tag 106) with its PNG in the image block; false when the site has no such image.
        boolean image(String src, Map<String, String> a, int linkId) throws IOException {
            File f = file(src);
            BufferedImage im = f != null && f.isFile() ? ImageIO.read(f) : null;
            if (im == null) return false;
            int iw = a.containsKey("width") ? Integer.parseInt(a.get("width").replaceAll("\\D", "")) : im.getWidth();
            int ih = a.containsKey("height") ? Integer.parseInt(a.get("height").replaceAll("\\D", "")) : im.getHeight() * iw / im.getWidth();
            if (iw > w - 8) { ih = ih * (w - 8) / iw; iw = w - 8; }
            byte[] data = Files.readAllBytes(f.toPath());
            if (iw != im.getWidth() || ih != im.getHeight() || !f.getName().toLowerCase().endsWith(".png")) {
                BufferedImage scaled = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
                scaled.getGraphics().drawImage(im.getScaledInstance(iw, ih, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(scaled, "png", png);
                data = png.toByteArray();
            }
            CRC32 crc = new CRC32();
            crc.update((src + "@" + iw + "x" + ih).getBytes(StandardCharsets.UTF_8));
            int id = (int) crc.getValue(), top = row(ih + 4);
            DataOutputStream b = begin();
            b.writeInt(id); b.writeShort(4); b.writeShort(top + 2); b.writeShort(iw); b.writeShort(ih);
            b.writeShort(0); b.writeShort(0); b.writeShort(iw); b.writeShort(ih);
            end(106);
            if (linkId > 0) zone(4, top + 2, iw, ih, linkId);
            close();
            if (!held.contains(id) && imageIds.add(id)) { img.writeInt(id); img.writeInt(data.length); img.writeShort(0); img.write(data); img.writeInt(0); }
            return true;
        }

        // A form field remembered in the page state; ids: distinct upper 16 bits, radios of one name share them.
        Field add(int type, Integer form, String name, String value, String init) {
            Field f = new Field();
            f.type = type; f.form = form == null ? -1 : form; f.name = name; f.value = value; f.init = init;
            if (type == 4) {
                int group = groups.computeIfAbsent(form + "/" + name, k -> nextField++);
                int k = (int) state.fields.values().stream().filter(o -> o.type == 4 && (o.id >>> 16) == group).count();
                f.id = group << 16 | k;
            } else f.id = nextField++ << 16;
            state.fields.put(f.id, f);
            if (f.form >= 0) state.forms.get(f.form).fields.add(f);
            return f;
        }

        void field(Field f, int top, int x, int fw, int fh) throws IOException {
            DataOutputStream b = begin();
            b.writeInt(f.id);
            b.writeByte(f.type);
            b.writeShort(x); b.writeShort(top + 2); b.writeShort(fw); b.writeShort(fh);
            b.writeUTF(f.type == 3 || f.type == 4 ? f.init : f.value);
            end(112);
            close();
        }

        void input(int type, Integer form, String name, String value) throws IOException {
            field(add(type, form, name, value, value), row(24), 4, Math.min(w - 8, 150), 20);
        }

        // A checkbox or radio with its label text on the same row.
        void toggle(Field f, String label) throws IOException {
            List<String> lines = wrap(label, w - 30, 0);
            int top = row(20);
            color(TEXT);
            if (!label.isEmpty()) textItem(24, top + 14, 0, lines.get(0));
            field(f, top, 4, 14, 14);
            if (lines.size() > 1) text(label.substring(lines.get(0).length()).trim(), 0, TEXT);
        }

        // A button: a submit (type 5) of the form, or an action button (type 14) whose id maps to action.
        void button(int top, Object labelOrField, String action) throws IOException {
            Field f = labelOrField instanceof Field ? (Field) labelOrField : add(14, null, "", (String) labelOrField, (String) labelOrField);
            if (action != null) state.links.put(f.id, action);
            field(f, top, 4, Math.min(w - 8, width(f.value, 0) + 16), 20);
        }

        void select(Field f) throws IOException {
            int top = row(24), sw = 0;
            for (String l : f.labels) sw = Math.max(sw, width(l, 0));
            DataOutputStream b = begin();
            b.writeInt(f.id);
            b.writeShort(4); b.writeShort(top + 2); b.writeShort(Math.min(w - 8, sw + 24)); b.writeShort(20);
            b.writeShort(f.labels.size());
            for (String l : f.labels) b.writeUTF(l);
            b.writeShort(Integer.parseInt(f.init)); b.writeByte(f.autoSubmit ? 1 : 0);
            end(111);
            close();
        }

        // Header (tag 0x20, page size patched in) + rows + link table (37) + feed list (38).
        byte[] document() throws IOException {
            if (!state.links.isEmpty()) {
                DataOutputStream b = begin();
                b.writeShort(state.links.size());
                for (Map.Entry<Integer, String> e : new TreeMap<>(state.links).entrySet()) { b.writeInt(e.getKey()); b.writeUTF(e.getValue()); }
                end(37);
            }
            if (!feeds.isEmpty()) {
                DataOutputStream b = begin();
                b.writeShort(feeds.size());
                for (String[] f : feeds) { b.writeUTF(f[0]); b.writeUTF(f[1]); }
                end(38);
            }
            ByteArrayOutputStream doc = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(doc);
            h.writeByte(0x20); h.writeInt(0); h.writeUTF(title); h.writeShort(w); h.writeShort(y + 4);
            h.writeUTF(url); h.writeUTF(account.isEmpty() && !url.startsWith("msg://") ? title : account); h.writeByte(feeds.isEmpty() ? 0 : 1);
            recs.writeTo(doc);
            byte[] bytes = doc.toByteArray();
            int n = bytes.length;
            bytes[1] = (byte) (n >> 24); bytes[2] = (byte) (n >> 16); bytes[3] = (byte) (n >> 8); bytes[4] = (byte) n;
            return bytes;
        }

        // i32 byte budget, then per image: i32 id, i32 size, i16 flag, data, i32 maskSize (0).
        byte[] imageBlock() throws IOException {
            if (imgs.size() == 0) return new byte[0];
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeInt(imgs.size() - 4 * imageIds.size());
            imgs.writeTo(b);
            return b.toByteArray();
        }
    }
}
