/**
 * An object on a map cell. offsetX and offsetY move it by pixels until GameData.placeItem turns
 * whole cells of them into a new cell.
 */
public class MapItem {
    public int id;
    public int x;
    public int y;
    public boolean blocking;
    public int offsetX;
    public int offsetY;

    public MapItem(int id, int x, int y, boolean blocking) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.blocking = blocking;
    }
}
