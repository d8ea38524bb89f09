/*
 * Starts Main in a daemon thread on a port found by briefly binding port 0, then drives it over
 * TCP and checks each reply line in order, plus what Main prints to standard output. Every test
 * shares that one server, so clients from earlier tests may still be connected. Each Client sends
 * a line and waits for the LOGIN prompt before the test goes on, so both clients of a broadcast
 * test are registered before any LOGIN is sent.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServeurTest {

    static ByteArrayOutputStream console = new ByteArrayOutputStream();
    static int port;

    /** Runs Main on a free port, as a user would, and waits until it listens. */
    @BeforeAll
    static void start() throws Exception {
        // Output is redirected before Main starts so its startup line lands in console; autoflush
        // is on so println output shows up without waiting.
        System.setOut(new PrintStream(console, true));
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> Main.main(new String[] {String.valueOf(port)}));
        // A daemon thread lets the JVM exit after the tests even though Main keeps listening.
        server.setDaemon(true);
        server.start();
        // Up to 51 connection attempts, 100 ms apart, so about five seconds pass before the last
        // failure is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** A connected client that the server has answered once, so it is on the broadcast list. */
    static class Client implements AutoCloseable {
        final Socket socket = new Socket("127.0.0.1", port);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        Client() throws IOException {
            // With a 5000 ms timeout, a missing reply fails the test with a SocketTimeoutException
            // instead of hanging it.
            socket.setSoTimeout(5000);
            write("hello");
            assertEquals("Expecting LOGIN command", read());
        }

        void write(String lines) throws IOException {
            // Only one newline is appended, so text with embedded newlines sends several commands
            // in a single write.
            socket.getOutputStream().write((lines + "\n").getBytes());
        }

        String read() throws IOException {
            return in.readLine();
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    @Test
    void startsOnTheGivenPort() {
        assertTrue(console.toString().contains("Running server on port " + port + "\n"));
    }

    @Test
    void loginIsBroadcastToClientsNotLoggedIn() throws Exception {
        try (Client ann = new Client(); Client other = new Client()) {
            ann.write("LOGIN ann");
            assertEquals("Welcome ann", ann.read());
            assertEquals("Welcome ann", other.read());
        }
    }

    @Test
    void sendIsBroadcastAndPrintedEvenForLinesWrittenTogether() throws Exception {
        try (Client ann = new Client(); Client other = new Client()) {
            ann.write("LOGIN ann\nSEND hello there\nSEND");
            for (Client client : new Client[] {ann, other}) {
                assertEquals("Welcome ann", client.read());
                assertEquals("ann: hello there", client.read());
                // A bare SEND with no text is broadcast as an empty message after the name.
                assertEquals("ann: ", client.read());
            }
            assertTrue(console.toString().contains("ann: hello there\n"));
        }
    }

    @Test
    void logoutSaysByeAndClosesTheConnection() throws Exception {
        try (Client ann = new Client(); Client other = new Client()) {
            ann.write("LOGIN ann\nLOGOUT");
            assertEquals("Welcome ann", other.read());
            assertEquals("Bye Bye ann", other.read());
            assertEquals("Welcome ann", ann.read());
            assertEquals("Bye Bye ann", ann.read());
            // A null line means the server closed the connection after saying goodbye.
            assertNull(ann.read());
        }
        // a client that ends its stream without LOGOUT gets its connection closed too
        try (Client bob = new Client()) {
            bob.write("LOGIN bob");
            assertEquals("Welcome bob", bob.read());
            bob.socket.shutdownOutput();
            assertNull(bob.read());
        }
    }

    @Test
    void unknownCommandsAreNamedBackToTheSender() throws Exception {
        try (Client ann = new Client()) {
            // The trailing newline adds an empty line after FOO bar, which the server reports as
            // an unknown command with an empty name.
            ann.write("LOGIN ann\nFOO bar\n");
            assertEquals("Welcome ann", ann.read());
            assertEquals("Unknown Command: FOO", ann.read());
            assertEquals("Unknown Command: ", ann.read());
        }
    }
}
