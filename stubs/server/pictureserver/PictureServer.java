/*
 * A stand-in for the app's picture server, which cannot be had. It answers the requests the
 * app's webhelpers send (form POSTs to "/" + Constants.API_*, JSON replies) and serves the
 * picture and avatar files, from a data folder:
 *
 *   <dataDir>/pictures/<show_date>_<show_time>.<ext>   the pictures, e.g. 2026-12-17_morning.png;
 *                                                      a picture's id is its base name
 *                                                      (2026-12-17_morning), so it is stable
 *                                                      across restarts
 *   <dataDir>/comments.txt                             optional; one comment a line, tab-separated:
 *                                                      picture file name, user name,
 *                                                      create time (yyyy-MM-dd HH:mm:ss), text
 *   <dataDir>/avatars/                                 avatars uploaded at registration
 *
 * The picture folder and the comments file are read again for every request. Users and likes
 * live in memory only (user ids from 1 up).
 *
 * JDK only, one file. Standalone:  java PictureServer.java <port> <dataDir>   (port 0 = any free)
 * In-process (tests):              PictureServer.start(0, dir) ... getPort() ... stop()
 * It binds the loopback address 127.0.0.1 only.
 */
package pictureserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PictureServer {

    // API paths, the same as the app's Constants.API_* (with the leading slash).
    static final String API_BLESSING_PICTURE = "/api/blessing_picture";
    static final String API_GET_COMMENTS_FOR_PIC = "/api/comments_for_pic";
    static final String API_GET_LIKE = "/api/get_like";
    static final String API_ADD_LIKE = "/api/add_like";
    static final String API_REMOVE_LIKE = "/api/remove_like";
    static final String API_GET_LIKED_PICS = "/api/liked_pics";
    static final String API_GET_LIKED_BY_USER_PICS = "/api/liked_by_user_pics";
    static final String API_GET_ARCHIVE_PICS = "/api/archive_pics";
    static final String API_REGISTER_USER = "/api/register_user";
    static final String API_LOGIN_USER = "/api/login_user";
    static final String API_GET_AVATAR = "/api/get_avatar";

    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;
    private static final DateTimeFormatter COMMENT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<String, String> IMAGE_TYPES = new HashMap<>();
    static {
        IMAGE_TYPES.put("png", "image/png");
        IMAGE_TYPES.put("jpg", "image/jpeg");
        IMAGE_TYPES.put("jpeg", "image/jpeg");
        IMAGE_TYPES.put("gif", "image/gif");
        IMAGE_TYPES.put("webp", "image/webp");
        IMAGE_TYPES.put("bmp", "image/bmp");
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final File picturesDir;
    private final File avatarsDir;
    private final File commentsFile;

    // In-memory state; every access holds this server's lock.
    private final List<User> users = new ArrayList<>();
    private final List<Like> likes = new ArrayList<>();
    private int nextLikeId = 1;

    private PictureServer(int port, File dataDir) throws IOException {
        picturesDir = new File(dataDir, "pictures");
        avatarsDir = new File(dataDir, "avatars");
        commentsFile = new File(dataDir, "comments.txt");
        if (!avatarsDir.isDirectory() && !avatarsDir.mkdirs()) {
            throw new IOException("Cannot create " + avatarsDir);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "picture-server-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) serving dataDir. */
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
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java PictureServer.java <port> <dataDir>");
            System.exit(2);
        }
        PictureServer pictureServer = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Picture server: http://127.0.0.1:" + pictureServer.getPort() + "/");
    }

    // ---------------------------------------------------------------- request dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                if (!isApiPath(path)) {
                    sendText(exchange, 404, "Not found");
                } else if (!method.equals("POST")) {
                    exchange.getResponseHeaders().set("Allow", "POST");
                    sendText(exchange, 405, "Use POST");
                } else {
                    Map<String, String> form = readForm(exchange);
                    if (form == null) {
                        sendText(exchange, 413, "Request too large");
                        return;
                    }
                    Map<String, Object> reply;
                    synchronized (this) {
                        reply = answer(path, form);
                    }
                    sendJson(exchange, reply);
                }
            } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/pics/")) {
                String name = path.substring("/pics/".length());
                File file = new File(picturesDir, name);
                // thumb_<name> is the picture itself; there are no separate thumbnails.
                if (!file.isFile() && name.startsWith("thumb_")) {
                    name = name.substring("thumb_".length());
                }
                sendImage(exchange, picturesDir, name);
            } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/avatars/")) {
                sendImage(exchange, avatarsDir, path.substring("/avatars/".length()));
            } else {
                sendText(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendText(exchange, 500, "Server error");
            } catch (Exception ignored) {
                // the reply was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean isApiPath(String path) {
        switch (path) {
            case API_BLESSING_PICTURE:
            case API_GET_COMMENTS_FOR_PIC:
            case API_GET_LIKE:
            case API_ADD_LIKE:
            case API_REMOVE_LIKE:
            case API_GET_LIKED_PICS:
            case API_GET_LIKED_BY_USER_PICS:
            case API_GET_ARCHIVE_PICS:
            case API_REGISTER_USER:
            case API_LOGIN_USER:
            case API_GET_AVATAR:
                return true;
            default:
                return false;
        }
    }

    // Called with this server's lock held.
    private Map<String, Object> answer(String path, Map<String, String> form) throws IOException {
        switch (path) {
            case API_BLESSING_PICTURE:
                return blessingPicture(form.get("show_date"), form.get("show_time"));
            case API_GET_COMMENTS_FOR_PIC:
                return commentsForPicture(form.get("pic_id"));
            case API_GET_LIKE:
                return getLike(form.get("user_id"), form.get("pic_id"));
            case API_ADD_LIKE:
                return addLike(form.get("user_id"), form.get("pic_id"));
            case API_REMOVE_LIKE:
                return removeLike(form.get("user_id"), form.get("pic_id"));
            case API_GET_LIKED_PICS:
                return likedPictures();
            case API_GET_LIKED_BY_USER_PICS:
                return likedByUserPictures(form.get("user_id"));
            case API_GET_ARCHIVE_PICS:
                return archivePictures();
            case API_REGISTER_USER:
                return register(form.get("username"), form.get("password"), form.get("email"),
                        form.get("avatar"), form.get("avatar_name"));
            case API_LOGIN_USER:
                return login(form.get("username"), form.get("password"));
            case API_GET_AVATAR:
                return getAvatar(form.get("user_id"));
            default:
                return refused(null);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Map<String, Object> blessingPicture(String showDate, String showTime) throws IOException {
        if (showDate == null || showTime == null) {
            return refused(null);
        }
        List<Comment> comments = readComments();
        for (Picture picture : scanPictures().values()) {
            if (picture.showDate.equals(showDate) && picture.showTime.equals(showTime)) {
                Map<String, Object> reply = ok();
                reply.put("pic", pictureJson(picture, comments));
                return reply;
            }
        }
        return refused(null);
    }

    private Map<String, Object> commentsForPicture(String picId) throws IOException {
        Picture picture = picId == null ? null : scanPictures().get(picId);
        if (picture == null) {
            return refused(null);
        }
        Map<String, Object> reply = ok();
        reply.put("comments", commentsJson(picture, readComments()));
        return reply;
    }

    private Map<String, Object> getLike(String userId, String picId) {
        return findLike(parseId(userId), picId) != null ? ok() : refused(null);
    }

    private Map<String, Object> addLike(String userIdText, String picId) throws IOException {
        int userId = parseId(userIdText);
        if (findUser(userId) == null || picId == null || !scanPictures().containsKey(picId)
                || findLike(userId, picId) != null) {
            return refused(null);
        }
        likes.add(new Like(nextLikeId++, userId, picId));
        return ok();
    }

    private Map<String, Object> removeLike(String userId, String picId) {
        Like like = findLike(parseId(userId), picId);
        if (like == null) {
            return refused(null);
        }
        likes.remove(like);
        return ok();
    }

    // Pictures with at least one like, most liked first (then newest show date, then id).
    private Map<String, Object> likedPictures() throws IOException {
        Map<String, Integer> counts = new HashMap<>();
        for (Like like : likes) {
            counts.merge(like.picId, 1, Integer::sum);
        }
        List<Picture> liked = new ArrayList<>();
        for (Picture picture : scanPictures().values()) {
            if (counts.containsKey(picture.id)) {
                liked.add(picture);
            }
        }
        liked.sort(Comparator.<Picture>comparingInt(p -> -counts.get(p.id))
                .thenComparing(p -> p.showDate, Comparator.reverseOrder())
                .thenComparing(p -> p.id));
        return picturesReply(liked);
    }

    // The user's liked pictures, most recently liked first.
    private Map<String, Object> likedByUserPictures(String userIdText) throws IOException {
        int userId = parseId(userIdText);
        if (findUser(userId) == null) {
            return refused(null);
        }
        Map<String, Picture> pictures = scanPictures();
        List<Picture> liked = new ArrayList<>();
        for (int i = likes.size() - 1; i >= 0; i--) {
            Like like = likes.get(i);
            Picture picture = pictures.get(like.picId);
            if (like.userId == userId && picture != null) {
                liked.add(picture);
            }
        }
        return picturesReply(liked);
    }

    // Every picture, by show date and then id.
    private Map<String, Object> archivePictures() throws IOException {
        return picturesReply(new ArrayList<>(scanPictures().values()));
    }

    private Map<String, Object> register(String username, String password, String email,
            String avatar, String avatarName) throws IOException {
        if (isBlank(username) || isBlank(password)) {
            return refused("Username and password must not be empty");
        }
        if (findUser(username) != null) {
            return refused("The username " + username + " is already taken");
        }
        byte[] avatarBytes = null;
        String avatarExt = null;
        if (!isBlank(avatar)) {
            try {
                avatarBytes = Base64.getMimeDecoder().decode(avatar);
            } catch (IllegalArgumentException e) {
                return refused("The avatar is not valid Base64");
            }
            avatarExt = imageExtension(avatarBytes);
            if (avatarExt == null) {
                return refused("The avatar is not a PNG, JPEG, GIF, WebP or BMP image");
            }
        }

        User user = new User(users.size() + 1, username, email == null ? "" : email, password);
        if (avatarBytes != null) {
            String fileName = user.id + "_" + safeFileName(avatarName, avatarExt);
            Files.write(new File(avatarsDir, fileName).toPath(), avatarBytes);
            user.avatar = fileName;
        }
        users.add(user);

        Map<String, Object> reply = ok();
        reply.put("user", userJson(user));
        return reply;
    }

    private Map<String, Object> login(String username, String password) {
        User user = username == null ? null : findUser(username);
        if (user == null || password == null || !user.passwordMatches(password)) {
            return refused("Wrong username or password");
        }
        Map<String, Object> reply = ok();
        reply.put("user", userJson(user));
        return reply;
    }

    private Map<String, Object> getAvatar(String userId) {
        User user = findUser(parseId(userId));
        if (user == null || user.avatar == null) {
            return refused(null);
        }
        Map<String, Object> reply = ok();
        reply.put("avatar", user.avatar);
        return reply;
    }

    // ---------------------------------------------------------------- data

    // The picture files by id (base name), ordered by show date, then id. A name that does not
    // have the <yyyy-MM-dd>_<show_time>.<image ext> form is not a picture.
    private Map<String, Picture> scanPictures() {
        List<Picture> found = new ArrayList<>();
        String[] names = picturesDir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                Picture picture = Picture.fromFileName(name);
                if (picture != null && new File(picturesDir, name).isFile()) {
                    found.add(picture);
                }
            }
        }
        found.sort(Comparator.<Picture, String>comparing(p -> p.showDate).thenComparing(p -> p.id));
        Map<String, Picture> pictures = new LinkedHashMap<>();
        for (Picture picture : found) {
            // Two files with one base name (e.g. .png and .jpg): the first, by name, wins.
            pictures.putIfAbsent(picture.id, picture);
        }
        return pictures;
    }

    // The comments file, in file order. Blank lines, lines starting with '#' and lines that do
    // not have four fields with a valid create time are skipped.
    private List<Comment> readComments() throws IOException {
        List<Comment> comments = new ArrayList<>();
        if (!commentsFile.isFile()) {
            return comments;
        }
        for (String line : Files.readAllLines(commentsFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", 4);
            if (fields.length < 4) {
                continue;
            }
            String createTime = fields[2].trim();
            try {
                LocalDateTime.parse(createTime, COMMENT_TIME);
            } catch (DateTimeParseException e) {
                continue;
            }
            comments.add(new Comment(fields[0].trim(), fields[1].trim(), createTime, fields[3]));
        }
        return comments;
    }

    private User findUser(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private User findUser(String username) {
        for (User user : users) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    private Like findLike(int userId, String picId) {
        for (Like like : likes) {
            if (like.userId == userId && like.picId.equals(picId)) {
                return like;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- JSON shapes

    private Map<String, Object> picturesReply(Collection<Picture> pictures) throws IOException {
        List<Comment> comments = readComments();
        List<Object> pics = new ArrayList<>();
        for (Picture picture : pictures) {
            pics.add(pictureJson(picture, comments));
        }
        Map<String, Object> reply = ok();
        reply.put("pics", pics);
        return reply;
    }

    private Map<String, Object> pictureJson(Picture picture, List<Comment> allComments) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", picture.id);
        json.put("filename", picture.fileName);
        json.put("show_date", picture.showDate);
        json.put("show_time", picture.showTime);
        json.put("comments", commentsJson(picture, allComments));
        List<Object> likesJson = new ArrayList<>();
        for (Like like : likes) {
            if (like.picId.equals(picture.id)) {
                Map<String, Object> likeJson = new LinkedHashMap<>();
                likeJson.put("id", String.valueOf(like.id));
                likesJson.add(likeJson);
            }
        }
        json.put("likes", likesJson);
        return json;
    }

    private List<Object> commentsJson(Picture picture, List<Comment> allComments) {
        List<Object> list = new ArrayList<>();
        for (Comment comment : allComments) {
            // The comments file names the picture by file name (its id is accepted too).
            if (!comment.pictureFile.equals(picture.fileName) && !comment.pictureFile.equals(picture.id)) {
                continue;
            }
            User author = findUser(comment.username);
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("username", comment.username);
            user.put("avatar", author != null && author.avatar != null ? author.avatar : "");
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("content", comment.text);
            json.put("create_time", comment.createTime);
            json.put("status", "1");
            json.put("user", user);
            list.add(json);
        }
        return list;
    }

    private static Map<String, Object> userJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.username);
        json.put("email", user.email);
        return json;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", 1);
        return reply;
    }

    private static Map<String, Object> refused(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", 0);
        if (message != null) {
            reply.put("message", message);
        }
        return reply;
    }

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                writeJson(sb, entry.getValue());
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, item);
            }
            sb.append(']');
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    // The form fields of an application/x-www-form-urlencoded body (the first value of a repeated
    // name wins), decoded with the charset the Content-Type names, else UTF-8. Null when the body
    // is too large.
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (out.size() > MAX_BODY_BYTES) {
                    return null;
                }
            }
            body = out.toByteArray();
        }
        Charset charset = StandardCharsets.UTF_8;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        charset = Charset.forName(part.substring("charset=".length()).replace("\"", "").trim());
                    } catch (Exception e) {
                        charset = StandardCharsets.UTF_8;
                    }
                }
            }
        }
        // The body is URL-encoded ASCII; the charset applies to the decoded bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
                form.putIfAbsent(name, value);
            } catch (IllegalArgumentException e) {
                // a malformed %-escape: the field is ignored
            }
        }
        return form;
    }

    private static void sendJson(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // Serves dir/name when name is a plain image file name (no path) of a file in dir.
    private static void sendImage(HttpExchange exchange, File dir, String name) throws IOException {
        String type = IMAGE_TYPES.get(extension(name));
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || type == null || !file.isFile()) {
            sendText(exchange, 404, "Not found");
            return;
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int parseId(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // The image format from its first bytes, as a file extension; null when not an image.
    private static String imageExtension(byte[] b) {
        if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "png";
        }
        if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
            return "jpg";
        }
        if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return "gif";
        }
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "webp";
        }
        if (b.length >= 2 && b[0] == 'B' && b[1] == 'M') {
            return "bmp";
        }
        return null;
    }

    // A URL- and file-system-safe version of the uploaded name (last path segment, characters
    // other than letters, digits, '.', '_' and '-' replaced by '_'), ending in the image's real
    // extension.
    private static String safeFileName(String uploadedName, String ext) {
        String name = uploadedName == null ? "" : uploadedName;
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^[.]+", "");
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        if (base.isEmpty()) {
            base = "avatar";
        }
        if (base.length() > 100) {
            base = base.substring(0, 100);
        }
        return base + "." + ext;
    }

    // ---------------------------------------------------------------- records

    private static final class Picture {
        final String id;
        final String fileName;
        final String showDate;
        final String showTime;

        private Picture(String id, String fileName, String showDate, String showTime) {
            this.id = id;
            this.fileName = fileName;
            this.showDate = showDate;
            this.showTime = showTime;
        }

        // "2026-12-17_morning.png" -> id "2026-12-17_morning", date "2026-12-17", time "morning".
        static Picture fromFileName(String name) {
            int dot = name.lastIndexOf('.');
            if (dot < 0 || !IMAGE_TYPES.containsKey(extension(name))) {
                return null;
            }
            String id = name.substring(0, dot);
            int underscore = id.indexOf('_');
            if (underscore < 0 || underscore == id.length() - 1) {
                return null;
            }
            String showDate = id.substring(0, underscore);
            try {
                LocalDate.parse(showDate, DateTimeFormatter.ISO_LOCAL_DATE);
            } catch (DateTimeParseException e) {
                return null;
            }
            return new Picture(id, name, showDate, id.substring(underscore + 1));
        }
    }

    private static final class Comment {
        final String pictureFile;
        final String username;
        final String createTime;
        final String text;

        Comment(String pictureFile, String username, String createTime, String text) {
            this.pictureFile = pictureFile;
            this.username = username;
            this.createTime = createTime;
            this.text = text;
        }
    }

    private static final class Like {
        final int id;
        final int userId;
        final String picId;

        Like(int id, int userId, String picId) {
            this.id = id;
            this.userId = userId;
            this.picId = picId;
        }
    }

    private static final class User {
        private static final SecureRandom RANDOM = new SecureRandom();

        final int id;
        final String username;
        final String email;
        final byte[] salt = new byte[16];
        final byte[] passwordHash;
        String avatar;

        User(int id, String username, String email, String password) {
            this.id = id;
            this.username = username;
            this.email = email;
            RANDOM.nextBytes(salt);
            passwordHash = hash(password);
        }

        boolean passwordMatches(String password) {
            return MessageDigest.isEqual(passwordHash, hash(password));
        }

        private byte[] hash(String password) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(salt);
                return digest.digest(password.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
