// Stand-in for the app's backend: its state, held in memory. Each table is a list of rows of a
// class that its area defines, seeded on first use from data/<table>.json (a JSON array) under
// the data directory (system property examaia.server_data, default stubs/server/data).
// Files: uploaded ones in memory, seeded ones under data/files/; both served at GET /files/<name>.
package server;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    static final File DATA = new File(System.getProperty("examaia.server_data", "stubs/server/data"));
    private static final Map<String, List<?>> tables = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static long nextId = 1000;

    /** A user; seeded ids stay below 1000. currentRole is STUDENT, TEACHER or null (not chosen yet). */
    public static class User {
        public String id;
        public String phone;
        public String password;
        public String username;
        public int sex;
        public String currentRole;
        public String image;
        public boolean hasVip;
    }

    /** The rows of a table, read from data/<name>.json the first time (empty if there is no such file). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> List<T> table(String name, Class<T> type) {
        List<?> rows = tables.get(name);
        if (rows == null) {
            File file = new File(DATA, name + ".json");
            try {
                rows = file.isFile() ? Backend.GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                        TypeToken.getParameterized(ArrayList.class, type).getType()) : new ArrayList<T>();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            tables.put(name, rows);
        }
        return (List<T>) rows;
    }

    public static synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public static List<User> users() {
        return table("users", User.class);
    }

    public static User user(String id) {
        for (User user : users()) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    public static User userByPhone(String phone) {
        for (User user : users()) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    public static synchronized String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    public static synchronized User userByToken(String token) {
        return token == null ? null : user(tokens.get(token));
    }

    /** Keeps an uploaded file; returns the name it is served under. */
    public static synchronized String saveFile(String fileName, byte[] bytes) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String name = newId() + (dot < 0 ? "" : fileName.substring(dot));
        files.put(name, bytes);
        return name;
    }

    /** An uploaded file, else a seeded one under data/files/; null if neither. */
    public static synchronized byte[] file(String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            File file = new File(DATA, "files/" + name);
            bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        return bytes;
    }
}
