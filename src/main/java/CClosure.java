/**
 * Doubly linked node holding a color array, chained through next and previous.
 */
public final class CClosure {

    public int[] colors;
    public CClosure next;
    public CClosure previous;

    public CClosure(LevelCanvas canvas, int[] colors) {
        // Keeps the caller's array itself, so changes to it show here.
        this.colors = colors;
    }

}
