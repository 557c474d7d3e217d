// Stand-in for Tencent's cloud, client side: the one connection that the IM and TRTC stand-ins share with the
// cloud stand-in (CloudServer) as the logged-in user. What the cloud sends arrives on the main thread.
package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class CloudLink {
    public static final List<Consumer<String[]>> LISTENERS = new CopyOnWriteArrayList<>();
    private static Socket sSocket;
    private static PrintWriter sOut;

    // Returns null when the cloud lets the user in, else {"login", code, message}.
    public static String[] login(String userId, String userSig) {
        close();
        String[] address = System.getProperty("trtc.cloud", "localhost:7300").split(":");
        BufferedReader in;
        try {
            sSocket = new Socket(address[0], Integer.parseInt(address[1]));
            in = new BufferedReader(new InputStreamReader(sSocket.getInputStream(), StandardCharsets.UTF_8));
            sOut = new PrintWriter(new OutputStreamWriter(sSocket.getOutputStream(), StandardCharsets.UTF_8), true);
            sOut.println("login\t" + userId + "\t" + userSig);
            String[] result = in.readLine().split("\t");
            if (!result[1].equals("0")) {
                close();
                return result;
            }
        } catch (Exception e) {
            close();
            return new String[]{"login", "6012", "cloud unreachable: " + e};
        }
        new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] message = line.split("\t", -1);
                    post(() -> {
                        for (Consumer<String[]> listener : LISTENERS) {
                            listener.accept(message);
                        }
                    });
                }
            } catch (IOException ignored) {
            }
        }).start();
        return null;
    }

    public static boolean send(String... parts) {
        if (sOut != null) {
            sOut.println(Arrays.stream(parts).map(part -> part == null ? "" : part).collect(Collectors.joining("\t")));
        }
        return sOut != null;
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void close() {
        try {
            sSocket.close();
        } catch (Exception ignored) {
        }
        sSocket = null;
        sOut = null;
    }
}
