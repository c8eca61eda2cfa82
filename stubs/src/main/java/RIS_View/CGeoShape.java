// Stand-in for the map viewer host's geometry container (package RIS_View): polygons, lines and points of one object.
package RIS_View;

import java.util.Vector;

public class CGeoShape
{
	public int EPSG_CRS = 0;
	public Vector Shapes = new Vector();
	public Vector Lines = new Vector();
	public Vector Points = new Vector();
	public CRect BBox = null;

	public CGeoShape(int EPSG)
	{
		EPSG_CRS = EPSG;
	}

	public void Add(CPolygon Polygon)
	{
		Shapes.add(Polygon);
		Extend(Polygon.BBox);
	}

	public void Add(CLine Line)
	{
		Lines.add(Line);
		Extend(Line.BBox);
	}

	public void Add(CPoint Point)
	{
		Points.add(Point);
		Extend(new CRect(Point.PosX, Point.PosY, Point.PosX, Point.PosY));
	}

	private void Extend(CRect Box)
	{
		if (Box == null) return;
		if (BBox == null) BBox = new CRect(Box.Pt1X, Box.Pt1Y, Box.Pt2X, Box.Pt2Y);
		else
		{
			BBox.Pt1X = Math.min(BBox.Pt1X, Box.Pt1X); BBox.Pt1Y = Math.min(BBox.Pt1Y, Box.Pt1Y);
			BBox.Pt2X = Math.max(BBox.Pt2X, Box.Pt2X); BBox.Pt2Y = Math.max(BBox.Pt2Y, Box.Pt2Y);
		}
	}
}
