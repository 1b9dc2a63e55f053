package torneza;

/**
 * Receives the command ids of buttons, text fields and soft keys.
 */
public interface CommandHandler {
    void handleCommand(int id);
}
