// Stand-in for Tencent's cloud, client side: the one connection that the IM and TRTC stand-ins share with the
// cloud stand-in (CloudServer) as the logged-in user. What the cloud sends arrives on the main thread.
package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class CloudLink {
    public static final List<Consumer<String[]>> LISTENERS = new CopyOnWriteArrayList<>();
    private static Socket sSocket;
    private static PrintWriter sOut;

    // Returns null when the cloud lets the user in, else its {"login", code, message}.
    public static String[] login(String userId, String userSig) throws IOException {
        close();
        String[] address = System.getProperty("trtc.cloud", "localhost:7300").split(":");
        Socket socket = new Socket(address[0], Integer.parseInt(address[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        out.println("login\t" + userId + "\t" + userSig);
        String reply = in.readLine();
        String[] result = reply == null ? new String[]{"login", "6012", "cloud closed the connection"} : reply.split("\t");
        if (!"0".equals(result[1])) {
            socket.close();
            return result;
        }
        sSocket = socket;
        sOut = out;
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
            sOut.println(String.join("\t", parts));
        }
        return sOut != null;
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void close() throws IOException {
        if (sSocket != null) {
            sSocket.close();
        }
        sSocket = null;
        sOut = null;
    }
}
