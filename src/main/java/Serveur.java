/*
 * Runs a line-based chat server that accepts sockets in an endless loop, records each one in a
 * shared queue and starts one Communicate thread per client. Each thread first waits for "LOGIN
 * name", then handles SEND, which broadcasts "name: text" to every open socket, and LOGOUT, which
 * broadcasts a goodbye and closes the socket. A broadcast walks the shared queue and drops sockets
 * it finds closed.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Serveur {

    /**
     * Shared by the accept loop and every client thread; the concurrent queue lets one thread
     * iterate while others add or remove without throwing ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<Socket> allClients = new ConcurrentLinkedQueue<>();

    class Communicate extends Thread{

        private Socket client;
        private String login = null;

        public Communicate (Socket client){
            this.client = client;
        }

        /**
         * Synchronized on the socket written to, so writes from different client threads to one
         * socket are serialized and their lines do not mix.
         */
        private void send(Socket client, String message){
            synchronized (client){
                if (!client.isClosed()){
                    Net.connectionOut(client).println(message);
                }
            }
        }

        /**
         * Gives null at end of stream, on a closed socket, or when the read throws; callers treat
         * null as the end of the session.
         */
        private synchronized String receive(Socket client){
            String message = null;
            if (!client.isClosed()){
                BufferedReader entree = Net.connectionIn(client);
                try{
                    message = entree.readLine();
                } catch (Exception e){}
            }
            return message;
        }

        /**
         * Echoes to the server console, then removes closed sockets during the same pass over the
         * queue.
         */
        private void sendToAll(String message){
            System.out.println(message);
            for (Socket client : allClients){
                if (client.isClosed()){
                    allClients.remove(client);
                } else {
                    send(client, message);
                }
            }
        }

        @Override
        public void run(){
            try{
                // A null message leaves this loop with login still null, and the next loop then
                // reads again.
                while (login == null){
                    String message = receive(this.client);
                    if (message == null) break;
                    Scanner sc = new Scanner(message);
                    sc.useDelimiter(" ");
                    // "LOGIN alice" sets login to "alice"; a bare "LOGIN" or any other first word
                    // gets the error reply.
                    if (sc.hasNext() && sc.next().equals("LOGIN") && sc.hasNext()){
                        login = sc.next();
                        sendToAll("Welcome " + login);
                    } else {
                        send(this.client, "Expecting LOGIN command");
                    }
                }
                while (true){
                    String message = receive(this.client);
                    // End of stream ends the session without a goodbye broadcast; the socket is
                    // closed and left in the list until a later broadcast finds it closed.
                    if (message == null){ client.close(); break; }
                    Scanner sc = new Scanner(message);
                    sc.useDelimiter(" ");
                    if (sc.hasNext()){
                        String command = sc.next();
                        // "SEND hi there" from alice broadcasts "alice: hi there".
                        if (command.equals("SEND")){
                            // text after "SEND "; a bare "SEND" carries no text
                            sendToAll(login + ": " + (message.length() > 5 ? message.substring(5) : ""));
                        } else if (command.equals("LOGOUT")){
                            sendToAll("Bye Bye " + login);
                            client.close();
                            break;
                        } else {
                            send(this.client, "Unknown Command: " + command);
                        }
                    }else send(this.client, "Unknown Command: " + message);
                }
            }catch (IOException e) {}


        }
    }

    public void run(int port){
        ServerSocket socketServeur = Net.createServer(port);
        while (true) {
            Socket client = Net.acceptConnection(socketServeur);
            // The socket is added before its thread starts, so a new client also receives its own
            // Welcome broadcast.
            allClients.add(client);
            (new Communicate(client)).start();
        }
    }
}
