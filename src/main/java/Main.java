/**
 * Starts the chat server on the port given as the sole argument, and uses port 7777 when there is
 * no argument, more than one, or one that is not an integer.
 */
public class Main{
    public static void main(String [] args){
        if (args.length == 1){
            try{
                int port = Integer.parseInt(args[0]);
                System.out.println("Running server on port " + port);
                new Serveur().run(port);
            } catch (NumberFormatException e){
                System.out.println("Bad argument; running server on port 7777");
                new Serveur().run(7777);
            }

        } else {
            System.out.println("Running server on port 7777");
            new Serveur().run(7777);
        }
    }
}
