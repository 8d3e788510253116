package beldetia.struc;

/**
 * An affine transformation in 3D: a rotation followed by a translation.
 */
public class CTransform3D {

    /** Rotation matrix, row by row. */
    private final double[] m = new double[9];
    /** Translation. */
    private final double[] t = new double[3];

    public CTransform3D() {
        setIdentity();
    }

    public void setIdentity() {
        setRotation(0.0d, 0.0d, 1.0d, 0.0d);
    }

    /**
     * Makes this a pure translation.
     */
    public void setTranslation(double dx, double dy, double dz) {
        setIdentity();
        t[0] = dx;
        t[1] = dy;
        t[2] = dz;
    }

    /**
     * Makes this a pure rotation by angle (radians, right-handed) about the
     * axis (ax, ay, az) through the origin.
     */
    public void setRotation(double ax, double ay, double az, double angle) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= len;
        ay /= len;
        az /= len;
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double k = 1.0d - c;
        m[0] = c + ax * ax * k;
        m[1] = ax * ay * k - az * s;
        m[2] = ax * az * k + ay * s;
        m[3] = ay * ax * k + az * s;
        m[4] = c + ay * ay * k;
        m[5] = ay * az * k - ax * s;
        m[6] = az * ax * k - ay * s;
        m[7] = az * ay * k + ax * s;
        m[8] = c + az * az * k;
        t[0] = 0.0d;
        t[1] = 0.0d;
        t[2] = 0.0d;
    }

    /**
     * Keeps the rotation and moves its centre to c.
     */
    public void setRotationCenter(DPoint3 c) {
        double[] p = {c.x, c.y, c.z};
        for (int i = 0; i < 3; i++) {
            t[i] = p[i] - (m[3 * i] * p[0] + m[3 * i + 1] * p[1] + m[3 * i + 2] * p[2]);
        }
    }

    /**
     * Moves the point in place.
     */
    public void transform(DPoint3 p) {
        double x = m[0] * p.x + m[1] * p.y + m[2] * p.z + t[0];
        double y = m[3] * p.x + m[4] * p.y + m[5] * p.z + t[1];
        double z = m[6] * p.x + m[7] * p.y + m[8] * p.z + t[2];
        p.x = x;
        p.y = y;
        p.z = z;
    }
}
