package beldetia.struc;

/**
 * A point in 3D.
 */
public class DPoint3 {

    public double x;
    public double y;
    public double z;

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the direction from this point to (px, py) in the XY plane.
     */
    public double angle2D(double px, double py) {
        return Math.atan2(py - y, px - x);
    }
}
