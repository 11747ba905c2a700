/*
 * A stand-in for the app's picture server, which cannot be had. It answers the app's form POSTs
 * to /api/... with JSON and serves the picture and avatar files from a data folder:
 *
 *   <dataDir>/pictures/<show_date>_<show_time>.<ext>   the pictures; id = base name
 *   <dataDir>/comments.txt                             optional; one comment a line, tab-separated:
 *                                                      picture file name, user name, create time, text
 *   <dataDir>/avatars/<userId>_<avatar_name>           avatars uploaded at registration
 *
 * Users (ids from 1) and likes live in memory only. Binds 127.0.0.1.
 * Run: java PictureServer.java <port> <dataDir>   (port 0 = any free)
 */
package pictureserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Handles every request through handle. A POST under /api/ has its form body decoded by readForm
 * and is answered by answer while holding this object's lock, so the in-memory user and like lists
 * are changed by one request at a time; the reply map is then written out as JSON by toJson. A
 * path that answer does not know gives null and falls through to the file routes. Names under
 * /pics/ are served from the pictures folder with a leading thumb_ removed, so a thumbnail request
 * gets the full picture, and names under /avatars/ from the avatars folder; anything else gets
 * 404. The picture folder and comments file are read from disk again on each call, so files added
 * while the server runs are seen at once. A user's id is its list position plus one, which
 * findUser(int) relies on.
 */
public class PictureServer {

    record Picture(String id, String filename, String showDate, String showTime) {}
    record User(int id, String username, String email, String password, String avatar) {}
    record Like(int id, int userId, String picId) {}

    private final HttpServer server;
    private final File picturesDir;
    private final File avatarsDir;
    private final File commentsFile;
    private final List<User> users = new ArrayList<>();
    private final List<Like> likes = new ArrayList<>();
    private int nextLikeId = 1;

    private PictureServer(int port, File dataDir) throws IOException {
        picturesDir = new File(dataDir, "pictures");
        avatarsDir = new File(dataDir, "avatars");
        commentsFile = new File(dataDir, "comments.txt");
        avatarsDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static PictureServer start(int port, File dataDir) throws IOException {
        PictureServer pictureServer = new PictureServer(port, dataDir);
        pictureServer.server.start();
        return pictureServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PictureServer pictureServer = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Picture server: http://127.0.0.1:" + pictureServer.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> reply = null;
        if (path.startsWith("/api/")) {
            Map<String, String> form = readForm(exchange);
            synchronized (this) {
                reply = answer(path, form);
            }
        }
        if (reply != null) {
            send(exchange, 200, "application/json; charset=utf-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/pics/")) {
            sendFile(exchange, picturesDir, path.substring("/pics/".length()).replaceFirst("^thumb_", ""));
        } else if (path.startsWith("/avatars/")) {
            sendFile(exchange, avatarsDir, path.substring("/avatars/".length()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // The reply to an API request, or null for an unknown path.
    private Map<String, Object> answer(String path, Map<String, String> form) throws IOException {
        int userId = parseId(form.get("user_id"));
        String picId = form.get("pic_id");
        switch (path) {
            case "/api/blessing_picture":
                for (Picture p : pictures()) {
                    if (p.showDate().equals(form.get("show_date")) && p.showTime().equals(form.get("show_time"))) {
                        return reply(1, "pic", pictureJson(p));
                    }
                }
                return reply(0);
            case "/api/comments_for_pic": {
                Picture picture = findPicture(picId);
                return picture == null ? reply(0) : reply(1, "comments", commentsJson(picture));
            }
            case "/api/get_like":
                return findLike(userId, picId) != null ? reply(1) : reply(0);
            case "/api/add_like":
                if (findUser(userId) == null || findPicture(picId) == null || findLike(userId, picId) != null) {
                    return reply(0);
                }
                likes.add(new Like(nextLikeId++, userId, picId));
                return reply(1);
            case "/api/remove_like":
                return likes.remove(findLike(userId, picId)) ? reply(1) : reply(0);
            case "/api/liked_pics": {
                List<Picture> liked = new ArrayList<>(pictures());
                liked.removeIf(p -> likeCount(p) == 0);
                liked.sort(Comparator.comparingInt(p -> -likeCount(p)));
                return picsReply(liked);
            }
            case "/api/liked_by_user_pics": {
                List<Picture> liked = new ArrayList<>(pictures());
                liked.removeIf(p -> findLike(userId, p.id()) == null);
                return picsReply(liked);
            }
            case "/api/archive_pics":
                return picsReply(pictures());
            case "/api/register_user":
                return register(form);
            case "/api/login_user": {
                User user = findUser(form.get("username"));
                if (user == null || !user.password().equals(form.get("password"))) {
                    return reply(0, "message", "Wrong username or password");
                }
                return reply(1, "user", userJson(user));
            }
            case "/api/get_avatar": {
                User user = findUser(userId);
                return user == null || user.avatar().isEmpty() ? reply(0) : reply(1, "avatar", user.avatar());
            }
            default:
                return null;
        }
    }

    private Map<String, Object> register(Map<String, String> form) throws IOException {
        String username = form.get("username");
        String password = form.get("password");
        if (isBlank(username) || isBlank(password)) {
            return reply(0, "message", "Username and password must not be empty");
        }
        if (findUser(username) != null) {
            return reply(0, "message", "The username " + username + " is already taken");
        }
        int id = users.size() + 1;
        String avatar = "";
        if (!isBlank(form.get("avatar"))) {
            String name = form.get("avatar_name");
            avatar = id + "_" + (isBlank(name) ? "avatar" : name);
            // A '+' sent unencoded (curl -d) arrives as a space.
            byte[] bytes = Base64.getMimeDecoder().decode(form.get("avatar").replace(' ', '+'));
            Files.write(new File(avatarsDir, avatar).toPath(), bytes);
        }
        String email = form.get("email");
        User user = new User(id, username, email == null ? "" : email, password, avatar);
        users.add(user);
        return reply(1, "user", userJson(user));
    }

    // All pictures, sorted by show date, then id.
    private List<Picture> pictures() {
        List<Picture> list = new ArrayList<>();
        File[] files = picturesDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String id = dot < 0 ? name : name.substring(0, dot);
            int underscore = id.indexOf('_');
            if (file.isFile() && underscore > 0) {
                list.add(new Picture(id, name, id.substring(0, underscore), id.substring(underscore + 1)));
            }
        }
        list.sort(Comparator.comparing(Picture::showDate).thenComparing(Picture::id));
        return list;
    }

    private Picture findPicture(String id) {
        return pictures().stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    private User findUser(int id) {
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    private User findUser(String username) {
        return users.stream().filter(u -> u.username().equals(username)).findFirst().orElse(null);
    }

    private Like findLike(int userId, String picId) {
        return likes.stream().filter(l -> l.userId() == userId && l.picId().equals(picId)).findFirst().orElse(null);
    }

    private int likeCount(Picture p) {
        return (int) likes.stream().filter(l -> l.picId().equals(p.id())).count();
    }

    private List<Map<String, Object>> likesJson(Picture p) {
        return likes.stream().filter(l -> l.picId().equals(p.id())).map(l -> map("id", String.valueOf(l.id()))).toList();
    }

    private Map<String, Object> picsReply(List<Picture> pictures) throws IOException {
        List<Object> pics = new ArrayList<>();
        for (Picture p : pictures) {
            pics.add(pictureJson(p));
        }
        return reply(1, "pics", pics);
    }

    private Map<String, Object> pictureJson(Picture p) throws IOException {
        return map("id", p.id(), "filename", p.filename(), "show_date", p.showDate(), "show_time", p.showTime(),
                "comments", commentsJson(p), "likes", likesJson(p));
    }

    private List<Object> commentsJson(Picture picture) throws IOException {
        List<Object> list = new ArrayList<>();
        if (!commentsFile.isFile()) {
            return list;
        }
        for (String line : Files.readAllLines(commentsFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", 4);
            if (f.length == 4 && f[0].equals(picture.filename())) {
                User author = findUser(f[1]);
                Map<String, Object> user = map("username", f[1], "avatar", author == null ? "" : author.avatar());
                list.add(map("content", f[3], "create_time", f[2], "status", "1", "user", user));
            }
        }
        return list;
    }

    private static Map<String, Object> userJson(User user) {
        return map("id", user.id(), "username", user.username(), "email", user.email());
    }

    // {"result": result, more...}
    private static Map<String, Object> reply(int result, Object... more) {
        Map<String, Object> reply = map("result", result);
        reply.putAll(map(more));
        return reply;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String toJson(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(PictureServer::toJson).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void sendFile(HttpExchange exchange, File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
