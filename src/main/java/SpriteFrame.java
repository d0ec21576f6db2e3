/**
 * Holds a rectangle's position and size with the pixel, alpha and palette byte arrays given to the
 * constructor; the path, origin, clip and path-position fields keep their defaults until other
 * code sets them.
 */
public class SpriteFrame
{

    public int x, y, width, height;
    public byte pixels[];
    public byte alpha[];
    public byte palette[];

    public byte path[];
    public int originX, clipLeft;
    public int clipBottom, clipTop;
    public boolean followsPath;
    public int clipRight;
    public int pathPos;

    public SpriteFrame(int x, int y, int width, int height, byte pixels[], byte alpha[], byte palette[])
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.alpha = alpha;
        this.palette = palette;
    }
}
