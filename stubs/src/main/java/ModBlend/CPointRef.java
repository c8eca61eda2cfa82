// Stand-in for the geometry library's vertex reference (package ModBlend): the part, its coordinate lists and the vertex index.
package ModBlend;

import java.util.ArrayList;

public class CPointRef
{
	public Object Element = null;
	public ArrayList XPoints = null;
	public ArrayList YPoints = null;
	public int PointIdx = -1;
	/** Squared distance to the search centre. */
	public double Distance = 0.0;
	/** True when the lists are a closed ring, whose first and last vertex move together. */
	public boolean ClosedRing = false;

	public CPointRef(Object Element, ArrayList XPoints, ArrayList YPoints, int PointIdx, double Distance, boolean ClosedRing)
	{
		this.Element = Element; this.XPoints = XPoints; this.YPoints = YPoints;
		this.PointIdx = PointIdx; this.Distance = Distance; this.ClosedRing = ClosedRing;
	}

	/** Moves the vertex (both ends of a closed ring) to X,Y. */
	public void MoveTo(double X, double Y)
	{
		int Last = XPoints.size() - 1;
		XPoints.set(PointIdx, X); YPoints.set(PointIdx, Y);
		if (ClosedRing && (PointIdx == 0 || PointIdx == Last))
		{
			int Other = (PointIdx == 0) ? Last : 0;
			XPoints.set(Other, X); YPoints.set(Other, Y);
		}
	}
}
