/**
 * The notice shown as the first row of the title menu; null when there is none.
 */
public final class Notice {

    private final String message;

    public Notice(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
