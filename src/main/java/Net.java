import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Net {

    // One reader a socket: a fresh one would drop the lines that the one before read ahead.
    private static Map<Socket, BufferedReader> readers = new ConcurrentHashMap<>();

    public static ServerSocket createServer(int port){
        try{
            return new ServerSocket(port);
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public static Socket acceptConnection(ServerSocket server){
        try{
            return server.accept();
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public static PrintWriter connectionOut(Socket socket){
        try{
            return new PrintWriter(socket.getOutputStream(), true);
        } catch (IOException e){
            // a socket closed meanwhile takes no more lines, as a PrintWriter drops a failed write
            return new PrintWriter(OutputStream.nullOutputStream());
        }
    }

    public static BufferedReader connectionIn(Socket socket){
        // Readers of closed sockets are dropped here, so the map holds no closed socket once
        // another connection asks for its reader.
        readers.keySet().removeIf(Socket::isClosed);
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, so two
        // threads asking for one socket share a reader.
        return readers.computeIfAbsent(socket, s -> {
            try{
                return new BufferedReader(new InputStreamReader(s.getInputStream()));
            } catch (IOException e){
                throw new UncheckedIOException(e);
            }
        });
    }
}
