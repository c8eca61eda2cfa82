// Stand-in for the geometry library's digitizing path (package ModBlend): a java.awt.Shape that knows its origin.
package ModBlend;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class PolyPath implements Shape, Cloneable
{
	private Path2D.Double Path = new Path2D.Double();
	private Point2D Origin = null;

	public void moveTo(double X, double Y)
	{
		Path.moveTo(X, Y);
		if (Origin == null) Origin = new Point2D.Double(X, Y);
	}

	public void lineTo(double X, double Y)
	{
		Path.lineTo(X, Y);
	}

	public void closePath()
	{
		Path.closePath();
	}

	public void reset()
	{
		Path.reset();
		Origin = null;
	}

	/** The first point of the path, or null while it is empty. */
	public Point2D getOrigin()
	{
		return (Origin == null) ? null : (Point2D)Origin.clone();
	}

	public Point2D getCurrentPoint()
	{
		return Path.getCurrentPoint();
	}

	public boolean isEmpty()
	{
		return Origin == null;
	}

	public Object clone()
	{
		PolyPath Copy = new PolyPath();
		Copy.Path = (Path2D.Double)Path.clone();
		Copy.Origin = getOrigin();
		return Copy;
	}

	public Rectangle getBounds() { return Path.getBounds(); }
	public Rectangle2D getBounds2D() { return Path.getBounds2D(); }
	public boolean contains(double x, double y) { return Path.contains(x, y); }
	public boolean contains(Point2D p) { return Path.contains(p); }
	public boolean intersects(double x, double y, double w, double h) { return Path.intersects(x, y, w, h); }
	public boolean intersects(Rectangle2D r) { return Path.intersects(r); }
	public boolean contains(double x, double y, double w, double h) { return Path.contains(x, y, w, h); }
	public boolean contains(Rectangle2D r) { return Path.contains(r); }
	public PathIterator getPathIterator(AffineTransform at) { return Path.getPathIterator(at); }
	public PathIterator getPathIterator(AffineTransform at, double flatness) { return Path.getPathIterator(at, flatness); }
}
