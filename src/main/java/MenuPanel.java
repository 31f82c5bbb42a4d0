/**
 * A menu panel loaded from a resource. It slides in from one side when opened; nothing draws it
 * yet, so it only keeps its open state and side.
 */
public final class MenuPanel {
    public final DataReader data;
    public int side;

    public MenuPanel(DataReader data) {
        this.data = data;
    }

    /**
     * Stores the side it slides in from; close() sets it back to 0.
     */
    public void slide(int direction) {
        side = direction;
    }

    public void close() {
        side = 0;
    }
}
