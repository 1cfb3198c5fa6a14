/*
 * Stand-in for the app's own server (the one api.ApiClient reaches at its base URL), which is not
 * available here. A small working replacement on the JDK's HTTP server, listening on 127.0.0.1:
 * accounts, tokens, device tokens and tasks are kept in memory, and it answers the form POSTs that
 * ApiClient and TodoSyncManager send (api/user/reg/, login/, logout/, newdevice/, api/todo/sync/).
 * new TodoServer().start(port) returns the port (0 picks a free one); the app is pointed at it with
 * the system property garrebex.api.url=http://127.0.0.1:PORT/
 */
package server;

import com.garrebex.todo.TaskState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoServer {

    static class User {
        int id;
        String name, password, email;
        final Set<String> tokens = new HashSet<>();
        final Set<String> devices = new HashSet<>();
    }

    static class Task {
        int sid, color, state, alarm, pid, priority;
        String summary = "", creator, owner = "";
        // Server seconds and sending token of the creation, the assignment, the last change and the
        // last reorder (-1: never reordered): a sync gets what others did since its lastSyncTime.
        int created, assigned, changed, ordered = -1;
        String createdBy, assignedBy, changedBy, orderedBy;
        boolean deleted;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private HttpServer http;

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {"user/reg", "user/login", "user/logout", "user/newdevice", "todo/sync"}) {
            http.createContext("/api/" + path + "/", this::handle);
        }
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new TodoServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JSONObject reply;
        try {
            reply = answer(exchange.getHttpContext().getPath(), form);
        } catch (JSONException e) {
            reply = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        String userName = form.getOrDefault("userName", "");
        if (path.equals("/api/user/reg/")) {
            if (userName.isEmpty()) return error("User name is required");
            if (users.containsKey(userName)) return error("User name " + userName + " is taken");
            User user = new User();
            user.id = users.size() + 1;
            user.name = userName;
            user.password = form.getOrDefault("password", "");
            user.email = form.getOrDefault("email", "");
            users.put(userName, user);
            return signIn(user);
        }
        if (path.equals("/api/user/login/")) {
            User user = users.get(userName);
            if (user == null || !user.password.equals(form.getOrDefault("password", ""))) {
                return error("Wrong user name or password");
            }
            return signIn(user);
        }
        User user = users.get(form.getOrDefault("un", ""));
        String token = form.getOrDefault("ut", "");
        if (user == null || !user.tokens.contains(token)) return error("Wrong user name or token");
        String deviceToken = form.getOrDefault("deviceToken", "");
        if (path.equals("/api/user/newdevice/")) {
            user.devices.add(deviceToken);
        } else if (path.equals("/api/user/logout/")) {
            user.devices.remove(deviceToken);
        } else {
            return sync(user, token, new JSONObject(form.getOrDefault("jsonData", "{}")));
        }
        return new JSONObject();
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("error", message));
    }

    private JSONObject signIn(User user) throws JSONException {
        String token = UUID.randomUUID().toString();
        user.tokens.add(token);
        return new JSONObject().put("userId", user.id).put("token", token);
    }

    private JSONObject sync(User user, String token, JSONObject data) throws JSONException {
        int now = (int) (System.currentTimeMillis() / 1000);
        JSONArray added = data.optJSONArray("added");
        JSONArray updated = data.optJSONArray("updated");
        JSONArray reordered = data.optJSONArray("reorderred");
        JSONArray idsForNew = new JSONArray();
        JSONArray results = new JSONArray();

        // New tasks get their sids first, so that a parent sent as -(local id) resolves to its sid.
        Map<Integer, Integer> sidByLocalId = new HashMap<>();
        Map<Task, JSONObject> changes = new LinkedHashMap<>();
        for (int i = 0; added != null && i < added.length(); i++) {
            JSONObject record = added.getJSONObject(i);
            Task task = new Task();
            task.sid = tasks.size() + 1;
            task.creator = user.name;
            task.created = now;
            task.createdBy = token;
            tasks.put(task.sid, task);
            sidByLocalId.put(record.getInt("id"), task.sid);
            idsForNew.put(new JSONObject().put("id", record.getInt("id")).put("sid", task.sid));
            changes.put(task, record);
        }
        for (int i = 0; updated != null && i < updated.length(); i++) {
            JSONObject record = updated.getJSONObject(i);
            Task task = tasks.get(record.getInt("sid"));
            if (task != null && !task.deleted && visible(task, user)) changes.put(task, record);
        }
        for (Map.Entry<Task, JSONObject> change : changes.entrySet()) {
            Task task = change.getKey();
            JSONObject record = change.getValue();
            int pid = record.optInt("pid");
            task.pid = pid < 0 ? sidByLocalId.getOrDefault(-pid, 0) : pid;
            task.color = record.optInt("color");
            task.alarm = record.optInt("alarm");
            task.state = record.optInt("state");
            task.priority = record.optInt("priority", task.priority);
            task.summary = record.optString("summary", task.summary);
            task.changed = now;
            task.changedBy = token;
            task.deleted = task.state == TaskState.DELETED;
            if (!task.deleted && task.summary.startsWith("@")) {
                String[] split = task.summary.substring(1).split(" ", 2);
                String result = split[0].equals(user.name) ? "assign_to_self"
                        : users.containsKey(split[0]) ? "assign_success" : "assign_failed";
                if (!result.equals("assign_failed")) task.summary = split.length == 2 ? split[1] : "";
                if (result.equals("assign_success") && !split[0].equals(task.owner)) {
                    task.owner = split[0];
                    task.assigned = now;
                    task.assignedBy = token;
                }
                results.put(new JSONObject().put("result", result).put("sid", task.sid));
            }
        }
        for (int i = 0; reordered != null && i < reordered.length(); i++) {
            JSONObject order = reordered.getJSONObject(i);
            Task task = tasks.get(order.getInt("sid"));
            if (task != null && !task.deleted && visible(task, user)) {
                // The client keeps one ranking of its user's tasks and moves a task within it: the
                // tasks between the old and the new place move by one (0 is unranked).
                int from = task.priority, to = order.getInt("priority");
                for (Task other : tasks.values()) {
                    if (other == task || other.deleted || !visible(other, user)) continue;
                    if (from > 0 && other.priority > from) other.priority--;
                    if (to > 0 && other.priority >= to) other.priority++;
                }
                task.priority = to;
                task.ordered = now;
                task.orderedBy = token;
            }
        }

        // What others did to this user's tasks since lastSyncTime. ">=" also takes changes made
        // later in the second of that timestamp; the client skips the "added" tasks it holds already,
        // so their changes and order go in "updated" and "reorderred" too.
        int since = data.optInt("lastSyncTime");
        JSONArray newTasks = new JSONArray();
        JSONArray changedTasks = new JSONArray();
        JSONArray newOrder = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Task task : tasks.values()) {
            if (!visible(task, user)) continue;
            boolean creator = user.name.equals(task.creator);
            boolean changed = task.changed >= since && !token.equals(task.changedBy);
            if (task.deleted) {
                if (changed) deleted.put(task.sid);
                continue;
            }
            if ((creator ? task.created : task.assigned) >= since
                    && !token.equals(creator ? task.createdBy : task.assignedBy)) {
                newTasks.put(record(task, user));
            }
            if (changed) changedTasks.put(record(task, user));
            if (task.ordered >= since && !token.equals(task.orderedBy)) {
                newOrder.put(new JSONObject().put("sid", task.sid).put("priority", task.priority));
            }
        }
        return new JSONObject().put("idsForNew", idsForNew).put("added", newTasks).put("updated", changedTasks)
                .put("reorderred", newOrder).put("deleted", deleted).put("results", results).put("timestamp", now);
    }

    private static boolean visible(Task task, User user) {
        return user.name.equals(task.creator) || user.name.equals(task.owner);
    }

    // The parent's sid when this user sees the parent, else 0: the task shows at the user's root.
    private JSONObject record(Task task, User user) throws JSONException {
        Task parent = tasks.get(task.pid);
        int pid = parent != null && !parent.deleted && visible(parent, user) ? task.pid : 0;
        return new JSONObject().put("sid", task.sid).put("summary", task.summary).put("color", task.color)
                .put("alarm", task.alarm).put("state", task.state).put("pid", pid).put("priority", task.priority)
                .put("creator", task.creator).put("owner", task.owner);
    }
}
