// Stand-in for Tencent's cloud on this machine: it logs users in and routes IM signaling and TRTC room events
// between them, a tab-separated line a message. Start: java stubs/standin/CloudServer.java [port, default 7300]
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class CloudServer {
    private final Map<String, PrintWriter> users = new HashMap<>();
    private final Map<String, List<String>> invitations = new HashMap<>(); // inviter, then the invitees
    private final Map<String, Set<String>> pending = new HashMap<>();
    private final Map<String, String> roomOf = new HashMap<>();
    private final Map<String, Set<String>> media = Map.of("video", new HashSet<>(), "audio", new HashSet<>());

    public static int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        CloudServer cloud = new CloudServer();
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> cloud.serve(socket)).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("cloud stand-in on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 7300));
    }

    private void serve(Socket socket) {
        String user = null;
        PrintWriter out = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            for (String line; (line = in.readLine()) != null; ) {
                String[] m = line.split("\t", -1);
                synchronized (this) {
                    // Any non-empty userSig is accepted here; Tencent's cloud verifies the
                    // signature against the app's key.
                    if (m[0].equals("login") && m[2].isEmpty()) {
                        out.println("login\t6206\tuserSig is empty");
                    } else if (m[0].equals("login")) {
                        user = m[1];
                        users.put(user, out);
                        out.println("login\t0");
                    } else if (user != null) {
                        handle(user, m);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        synchronized (this) {
            if (user != null && users.get(user) == out) {
                handle(user, new String[]{"exit"});
                users.remove(user);
            }
        }
    }

    private void handle(String user, String[] m) {
        String id = m.length > 1 ? m[1] : "";
        Set<String> left = pending.getOrDefault(id, new HashSet<>());
        boolean inviter = user.equals(invitations.getOrDefault(id, List.of("")).get(0));
        switch (m[0]) {
            case "invite": // id groupId invitees data
                List<String> parties = new ArrayList<>(Arrays.asList(m[3].split(",")));
                pending.put(id, new LinkedHashSet<>(parties));
                parties.add(0, user);
                invitations.put(id, parties);
                for (String invitee : pending.get(id)) {
                    send(invitee, "invited", id, user, m[2], m[3], m[4]);
                }
                break;
            case "accept": // id data; to the inviter and the other invitees
            case "reject":
                if (left.remove(user)) {
                    for (String party : invitations.get(id)) {
                        if (!party.equals(user)) {
                            send(party, m[0] + "ed", id, user, m[2]);
                        }
                    }
                }
                break;
            case "cancel": // id data
                if (inviter) {
                    for (String invitee : left) {
                        send(invitee, "cancelled", id, user, m[2]);
                    }
                    left.clear();
                }
                break;
            case "timeout": // id; to the inviter and the invitees that did not answer
                if (inviter && !left.isEmpty()) {
                    send(user, "timeout", id, String.join(",", left));
                    for (String invitee : left) {
                        send(invitee, "timeout", id, invitee);
                    }
                    left.clear();
                }
                break;
            case "enter": // room
                handle(user, new String[]{"exit"});
                roomOf.put(user, id);
                for (String member : others(user)) {
                    announce(user, member);
                    announce(member, user);
                }
                break;
            case "exit":
                for (String member : others(user)) {
                    send(member, "leave", user);
                }
                roomOf.remove(user);
                break;
            case "video": // 1 or 0
            case "audio":
                if (id.equals("1")) {
                    media.get(m[0]).add(user);
                } else {
                    media.get(m[0]).remove(user);
                }
                for (String member : others(user)) {
                    send(member, m[0], user, id);
                }
                break;
        }
    }

    private List<String> others(String user) {
        List<String> members = new ArrayList<>();
        for (Map.Entry<String, String> entry : roomOf.entrySet()) {
            if (entry.getValue().equals(roomOf.get(user)) && !entry.getKey().equals(user)) {
                members.add(entry.getKey());
            }
        }
        return members;
    }

    // Tells `to` that `who` is in the room, with the media that `who` sends.
    private void announce(String who, String to) {
        send(to, "enter", who);
        for (String kind : media.keySet()) {
            if (media.get(kind).contains(who)) {
                send(to, kind, who, "1");
            }
        }
    }

    private void send(String user, String... parts) {
        PrintWriter out = users.get(user);
        if (out != null) {
            out.println(String.join("\t", parts));
        }
    }
}
