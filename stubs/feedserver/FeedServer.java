// Stand-in for the app's feed web API (which can't be had here): serves the /api/v2/*.json lists
// and single archives that JsonQuery reads, the article pages the archives' url fields name
// (/pages/{id}.html) and the update JSON AppUpdater reads (/update.json), all from feed-data.json.
// Every answer is computed from that data: paging (PAGE_SIZE rows a page, page from 1), search s
// (case-insensitive substring of the name), sort col1 = name / col2 = date with order a|d (the
// rankings keep their ranking order), rows flagged r18 left out unless r18=1, lookups by id.
// An unknown id answers 404, an unknown path 500. Requests served are logged for tests.
package feedserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedServer {

    public static final int PAGE_SIZE = 20;
    public static final Path DEFAULT_DATA = Paths.get("stubs/feedserver/feed-data.json");

    private static final Pattern BY_ID = Pattern.compile("/api/v2/(archives|authors|sites|category|tags)/(\\d+)\\.json");
    private static final Pattern PAGE = Pattern.compile("/pages/(\\d+)\\.html");

    // Shape of feed-data.json.
    static final class Data {
        List<Site> sites;
        List<Author> authors;
        List<Tag> tags;
        List<Category> categories;
        List<Archive> archives;
        List<Integer> ranking;
        List<Integer> ranking_anka;
        Update update;
    }

    static final class Update {
        String latestVersion;
        int latestVersionCode;
        String url;
        List<String> releaseNotes;
    }

    static final class Site {
        int id;
        String name;
        String desc;
    }

    static final class Author {
        int id;
        String name;
        String trip;
    }

    static final class Tag {
        int id;
        String name;
    }

    static final class Category {
        int id;
        String name;
        int site;
        int author;
        List<Integer> tags;
        String desc;
        boolean r18;
    }

    static final class Archive {
        int id;
        String name;
        String date;
        int category;
        String url;
        String selector;
        List<String> text;
        int lines;
        boolean r18;
    }

    // One list row: the JSON written plus what filtering and sorting read.
    private static final class Row {
        final Map<String, Object> json;
        final String name;
        final String date;
        final boolean r18;

        Row(Map<String, Object> json, String name, String date, boolean r18) {
            this.json = json;
            this.name = name;
            this.date = date;
            this.r18 = r18;
        }
    }

    // An answer that is not 200.
    private static final class Status extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private final Data data;
    private final Map<Integer, Site> sites = new HashMap<>();
    private final Map<Integer, Author> authors = new HashMap<>();
    private final Map<Integer, Tag> tags = new HashMap<>();
    private final Map<Integer, Category> categories = new HashMap<>();
    private final Map<Integer, Archive> archives = new HashMap<>();
    private final Gson gson = new Gson();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    private FeedServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        for (Site s : data.sites) sites.put(s.id, s);
        for (Author a : data.authors) authors.put(a.id, a);
        for (Tag t : data.tags) tags.put(t.id, t);
        for (Category c : data.categories) categories.put(c.id, c);
        for (Archive a : data.archives) archives.put(a.id, a);
    }

    /** Starts on 127.0.0.1:port (0 = any free port), serving DEFAULT_DATA. */
    public static FeedServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static FeedServer start(int port, Path dataFile) throws IOException {
        FeedServer feed = new FeedServer(dataFile);
        feed.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        feed.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FeedServer");
            t.setDaemon(true);
            return t;
        });
        feed.server.setExecutor(feed.executor);
        feed.server.createContext("/", feed::handle);
        feed.server.start();
        return feed;
    }

    /** Like "http://127.0.0.1:8080/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Paths with query ("/api/v2/c_top.json?page=1&...") of every request served, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Number of requests served whose path starts with pathPrefix. */
    public int requestCount(String pathPrefix) {
        int n = 0;
        for (String r : requests()) {
            if (r.startsWith(pathPrefix)) n++;
        }
        return n;
    }

    public void clearRequests() {
        requests.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        FeedServer feed = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(feed.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(rawQuery == null ? path : path + "?" + rawQuery);
        int code = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            Map<String, String> q = parseQuery(rawQuery);
            Matcher page = PAGE.matcher(path);
            if (page.matches()) {
                body = articlePage(Integer.parseInt(page.group(1)));
                type = "text/html; charset=utf-8";
            } else if (path.equals("/update.json")) {
                Map<String, Object> update = new LinkedHashMap<>();
                update.put("latestVersion", data.update.latestVersion);
                update.put("latestVersionCode", data.update.latestVersionCode);
                update.put("url", absolute(data.update.url));
                update.put("releaseNotes", data.update.releaseNotes);
                body = gson.toJson(update);
            } else {
                body = gson.toJson(api(path, q));
            }
        } catch (Status s) {
            code = s.code;
            body = "{\"error\":" + s.code + "}";
        } catch (RuntimeException e) {
            code = 500;
            body = "{\"error\":500}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> api(String path, Map<String, String> q) throws Status {
        boolean r18 = "1".equals(q.get("r18"));
        switch (path) {
            case "/api/v2/c_top.json":
                return list(stem(0, "トップ", "c_top"), "archives", archiveRows(null), q, r18, true);
            case "/api/v2/archives.json":
                return list(stem(0, "記事一覧", "archives"), "archives", archiveRows(null), q, r18, true);
            case "/api/v2/authors.json": {
                List<Row> rows = new ArrayList<>();
                for (Author a : data.authors) rows.add(new Row(authorJson(a, "author"), a.name, latest(a.id, 0, 0), false));
                return list(stem(0, "作者一覧", "authors"), "authors", rows, q, r18, true);
            }
            case "/api/v2/sites.json": {
                List<Row> rows = new ArrayList<>();
                for (Site s : data.sites) rows.add(new Row(siteJson(s, "site"), s.name, latest(0, s.id, 0), false));
                return list(stem(0, "サイト一覧", "sites"), "sites", rows, q, r18, true);
            }
            case "/api/v2/category.json":
                return list(stem(0, "作品一覧", "categories"), "categories", categoryRows(data.categories), q, r18, true);
            case "/api/v2/rtags.json": {
                List<Row> rows = new ArrayList<>();
                for (Tag t : data.tags) {
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("id", t.id);
                    json.put("name", t.name);
                    json.put("type", "tag");
                    rows.add(new Row(json, t.name, "", false));
                }
                return list(stem(0, "タグ一覧", "tags"), "tags", rows, q, r18, true);
            }
            case "/api/v2/ranking.json":
                return list(stem(0, "ランキング", "ranking"), "categories", categoryRows(ranked(data.ranking)), q, r18, false);
            case "/api/v2/ranking_anka.json":
                return list(stem(0, "安価ランキング", "ranking_anka"), "categories", categoryRows(ranked(data.ranking_anka)), q, r18, false);
            default:
                break;
        }
        Matcher m = BY_ID.matcher(path);
        if (!m.matches()) throw new Status(500);
        int id = Integer.parseInt(m.group(2));
        switch (m.group(1)) {
            case "archives": {
                Archive a = archives.get(id);
                if (a == null) throw new Status(404);
                Map<String, Object> base = archiveJson(a, "archive");
                base.remove("selector");
                base.remove("url");
                Map<String, Object> ret = new LinkedHashMap<>();
                ret.put("base", base);
                ret.put("archive", archiveJson(a, "archive"));
                return ret;
            }
            case "authors": {
                Author a = authors.get(id);
                if (a == null) throw new Status(404);
                Map<String, Object> base = authorJson(a, "author_archive");
                List<Row> rows = new ArrayList<>();
                for (Row r : archiveRows(null)) {
                    if (Integer.valueOf(id).equals(r.json.get("author_id"))) rows.add(r);
                }
                return list(base, "archives", rows, q, r18, true);
            }
            case "sites": {
                Site s = sites.get(id);
                if (s == null) throw new Status(404);
                List<Category> list = new ArrayList<>();
                for (Category c : data.categories) if (c.site == id) list.add(c);
                return list(siteJson(s, "site_category"), "categories", categoryRows(list), q, r18, true);
            }
            case "category": {
                Category c = categories.get(id);
                if (c == null) throw new Status(404);
                Map<String, Object> base = categoryJson(c, "category_archive");
                base.remove("desc");
                return list(base, "archives", archiveRows(c.id), q, r18, true);
            }
            default: {
                Tag t = tags.get(id);
                if (t == null) throw new Status(404);
                List<Category> list = new ArrayList<>();
                for (Category c : data.categories) if (c.tags != null && c.tags.contains(id)) list.add(c);
                return list(stem(t.id, t.name, "tag_category"), "categories", categoryRows(list), q, r18, true);
            }
        }
    }

    // Filters (r18, s), sorts (sort, order) and pages (page) the rows into {"base":..., key:[...]}.
    private Map<String, Object> list(Map<String, Object> base, String key, List<Row> rows, Map<String, String> q, boolean r18, boolean sortable) {
        String s = q.getOrDefault("s", "").toLowerCase(Locale.ROOT);
        List<Row> kept = new ArrayList<>();
        for (Row r : rows) {
            if (r.r18 && !r18) continue;
            if (!s.isEmpty() && !r.name.toLowerCase(Locale.ROOT).contains(s)) continue;
            kept.add(r);
        }
        if (sortable) {
            Comparator<Row> cmp = "col1".equals(q.get("sort"))
                    ? Comparator.comparing((Row r) -> r.name)
                    : Comparator.comparing((Row r) -> r.date);
            if ("a".equals(q.get("order"))) kept.sort(cmp);
            else kept.sort(cmp.reversed());
        }
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            // no usable page: the first
        }
        int pages = Math.max(1, (kept.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(kept.size(), page * PAGE_SIZE); i++) out.add(kept.get(i).json);
        base.put("page", page);
        base.put("pages", pages);
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("base", base);
        ret.put(key, out);
        return ret;
    }

    private static Map<String, Object> stem(int id, String name, String type) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("name", name);
        json.put("type", type);
        return json;
    }

    // Archives of one category (or all for null), in data order.
    private List<Row> archiveRows(Integer category) {
        List<Row> rows = new ArrayList<>();
        for (Archive a : data.archives) {
            if (category != null && a.category != category) continue;
            rows.add(new Row(archiveJson(a, "archive"), a.name, a.date, a.r18 || categories.get(a.category).r18));
        }
        return rows;
    }

    private List<Row> categoryRows(List<Category> list) {
        List<Row> rows = new ArrayList<>();
        for (Category c : list) rows.add(new Row(categoryJson(c, "category"), c.name, latest(0, 0, c.id), c.r18));
        return rows;
    }

    private List<Category> ranked(List<Integer> ids) {
        List<Category> list = new ArrayList<>();
        for (int id : ids) list.add(categories.get(id));
        return list;
    }

    // Newest archive date of an author, site or category (whichever id is not 0); "" if none.
    private String latest(int author, int site, int category) {
        String date = "";
        for (Archive a : data.archives) {
            Category c = categories.get(a.category);
            if (author != 0 && c.author != author || site != 0 && c.site != site || category != 0 && c.id != category) continue;
            if (a.date.compareTo(date) > 0) date = a.date;
        }
        return date;
    }

    private Map<String, Object> archiveJson(Archive a, String type) {
        Category c = categories.get(a.category);
        Site s = sites.get(c.site);
        Author au = authors.get(c.author);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", a.id);
        json.put("name", a.name);
        json.put("date", a.date);
        json.put("type", type);
        json.put("site_id", s.id);
        json.put("site_name", s.name);
        json.put("category_id", c.id);
        json.put("category_name", c.name);
        json.put("author_id", au.id);
        json.put("author_trip", au.trip);
        json.put("selector", a.selector);
        json.put("url", absolute(a.url));
        return json;
    }

    private Map<String, Object> categoryJson(Category c, String type) {
        Site s = sites.get(c.site);
        Author au = authors.get(c.author);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", c.id);
        json.put("name", c.name);
        String date = latest(0, 0, c.id);
        if (!date.isEmpty()) json.put("date", date);
        json.put("type", type);
        json.put("site_id", s.id);
        json.put("site_name", s.name);
        json.put("category_id", c.id);
        json.put("category_name", c.name);
        json.put("author_id", au.id);
        json.put("author_trip", au.trip);
        if (c.desc != null) json.put("desc", c.desc);
        return json;
    }

    private Map<String, Object> siteJson(Site s, String type) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", s.id);
        json.put("name", s.name);
        String date = latest(0, s.id, 0);
        if (!date.isEmpty()) json.put("date", date);
        json.put("type", type);
        json.put("site_id", s.id);
        json.put("site_name", s.name);
        if (s.desc != null && type.equals("site")) json.put("desc", s.desc);
        return json;
    }

    private Map<String, Object> authorJson(Author a, String type) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", a.id);
        json.put("name", a.name);
        String date = latest(a.id, 0, 0);
        if (!date.isEmpty()) json.put("date", date);
        json.put("type", type);
        json.put("author_id", a.id);
        json.put("author_trip", a.trip);
        return json;
    }

    // <div class="entry-body"> holding the text lines joined by <br> (plus a script the parser strips).
    private String articlePage(int id) throws Status {
        Archive a = archives.get(id);
        if (a == null) throw new Status(404);
        List<String> lines = a.text != null ? a.text : new ArrayList<>();
        if (a.lines > 0) {
            String[] aa = {"　　　 ／￣￣＼", "　　 ／　　 _ノ　 ＼", "　　|　　（ ●）（●）", "　　|　　　　（__人__）", "　　 |　　　　 ｀ ⌒´ﾉ", "やる夫「長い話だお」"};
            lines = new ArrayList<>();
            for (int i = 1; i <= a.lines; i++) lines.add(aa[(i - 1) % aa.length] + "　" + i + "行目");
        }
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(a.name)).append("</title></head><body><div class=\"entry-body\">");
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append("<br>");
            sb.append(escape(lines.get(i)));
        }
        sb.append("<script>document.title = 'x';</script></div></body></html>");
        return sb.toString();
    }

    private String absolute(String url) {
        return url != null && url.startsWith("/") ? baseUrl() + url.substring(1) : url;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
