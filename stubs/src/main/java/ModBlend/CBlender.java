// Stand-in for the geometry library's main class (package ModBlend): areas, lengths, buffers and
// polygon <-> java.awt.geom.Area conversions, computed for real with java.awt.geom.
package ModBlend;

import RIS_View.CGeoShape;
import RIS_View.CLayerInfo;
import RIS_View.CLine;
import RIS_View.CPoint;
import RIS_View.CPolygon;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Vector;

public class CBlender
{
	public int EPSG_CRS = 0;

	public CBlender(int EPSG)
	{
		EPSG_CRS = EPSG;
	}

	public String GetMapName(CLayerInfo Layer)
	{
		return Layer.MapService + ":" + Layer.Name;
	}

	/** Area of the outer ring less the areas of its holes. */
	public double GetArea(CPolygon Polygon)
	{
		double Area = Math.abs(RingArea(Polygon.ExternX, Polygon.ExternY));
		if ((Polygon.InternX != null) && (Polygon.InternY != null))
			for (int ring = 0; ring < Polygon.InternX.length; ring++)
				Area -= Math.abs(RingArea(Polygon.InternX[ring], Polygon.InternY[ring]));
		return Area;
	}

	public double GetLength(double[] PosX, double[] PosY)
	{
		double Length = 0.0;
		for (int idx = 1; idx < PosX.length; idx++)
			Length += Math.hypot(PosX[idx] - PosX[idx-1], PosY[idx] - PosY[idx-1]);
		return Length;
	}

	/** Union of the polygons (CPolygon or CDynPolygon), holes cut out. */
	public Area ShapesToArea(Vector Shapes)
	{
		Area Result = new Area();
		for (Object Shape : Shapes)
			Result.add(new Area(PolygonPath(ToPolygon(Shape))));
		return Result;
	}

	public Vector AreaToShapes(Area ShapeArea)
	{
		return AreaToShapes(ShapeArea, 0.01);
	}

	/** The polygons of the area; each hole goes to the smallest outer ring that holds it. Rings are closed. */
	public Vector AreaToShapes(Area ShapeArea, double Flatness)
	{
		ArrayList<double[][]> Rings = new ArrayList<double[][]>();
		for (CPartEntry Part : Parts(ShapeArea.getPathIterator(null, Flatness), 4))
		{
			if (Math.abs(RingArea(Part.PtsX, Part.PtsY)) > 1e-9) Rings.add(new double[][] {Part.PtsX, Part.PtsY});
		}
		int Count = Rings.size();
		Path2D.Double[] Paths = new Path2D.Double[Count];
		double[] Sizes = new double[Count];
		for (int idx = 0; idx < Count; idx++)
		{
			Paths[idx] = RingPath(Rings.get(idx)[0], Rings.get(idx)[1], null);
			Sizes[idx] = Math.abs(RingArea(Rings.get(idx)[0], Rings.get(idx)[1]));
		}
		// the smallest larger ring around each ring; an even nesting depth marks an outer ring
		int[] Parent = new int[Count];
		int[] Depth = new int[Count];
		for (int idx = 0; idx < Count; idx++)
		{
			Parent[idx] = -1;
			double[] Probe = InnerPoint(Rings.get(idx)[0], Rings.get(idx)[1]);
			for (int other = 0; other < Count; other++)
			{
				if ((other == idx) || (Sizes[other] <= Sizes[idx]) || !Paths[other].contains(Probe[0], Probe[1])) continue;
				Depth[idx]++;
				if ((Parent[idx] < 0) || (Sizes[other] < Sizes[Parent[idx]])) Parent[idx] = other;
			}
		}
		Vector Result = new Vector();
		for (int idx = 0; idx < Count; idx++)
		{
			if ((Depth[idx] % 2) != 0) continue;
			ArrayList<double[][]> Holes = new ArrayList<double[][]>();
			for (int hole = 0; hole < Count; hole++)
				if (((Depth[hole] % 2) != 0) && (Parent[hole] == idx)) Holes.add(Rings.get(hole));
			double[][] InX = null, InY = null;
			if (Holes.size() > 0)
			{
				InX = new double[Holes.size()][];
				InY = new double[Holes.size()][];
				for (int hole = 0; hole < InX.length; hole++)
				{
					InX[hole] = Holes.get(hole)[0];
					InY[hole] = Holes.get(hole)[1];
				}
			}
			Result.add(new CPolygon(Rings.get(idx)[0], Rings.get(idx)[1], InX, InY));
		}
		return Result;
	}

	/**
	 * Union of the polygons (grown or shrunk by their buffer), the lines stroked with round caps
	 * and joins at twice their buffer and the points as circles of their buffer; Base is added when given.
	 */
	public Area MakeGeoBuffer(Vector Shapes, Vector Lines, Vector Points, Area Base)
	{
		Area Result = (Base != null) ? new Area(Base) : new Area();
		for (Object Shape : Shapes)
		{
			CPolygon Polygon = ToPolygon(Shape);
			Area PolyArea = new Area(PolygonPath(Polygon));
			if (Polygon.Buffer != 0.0)
			{
				Area Rim = new Area(Stroke(Math.abs(Polygon.Buffer)).createStrokedShape(PolygonPath(Polygon)));
				if (Polygon.Buffer > 0.0) PolyArea.add(Rim); else PolyArea.subtract(Rim);
			}
			Result.add(PolyArea);
		}
		for (Object Item : Lines)
		{
			CLine Line = (Item instanceof CDynLine) ? ((CDynLine)Item).GetLine() : (CLine)Item;
			if (Line.Buffer <= 0.0) continue;
			Path2D.Double Path = new Path2D.Double();
			Path.moveTo(Line.PosX[0], Line.PosY[0]);
			for (int idx = 1; idx < Line.PosX.length; idx++) Path.lineTo(Line.PosX[idx], Line.PosY[idx]);
			Result.add(new Area(Stroke(Line.Buffer).createStrokedShape(Path)));
		}
		for (Object Item : Points)
		{
			CPoint Point = (CPoint)Item;
			if (Point.Buffer <= 0.0) continue;
			Result.add(new Area(new Ellipse2D.Double(Point.PosX - Point.Buffer, Point.PosY - Point.Buffer,
				2 * Point.Buffer, 2 * Point.Buffer)));
		}
		return Result;
	}

	public CGeoShape FlattenArea(Area ShapeArea, double Flatness)
	{
		CGeoShape GeoShape = new CGeoShape(EPSG_CRS);
		for (Object Polygon : AreaToShapes(ShapeArea, Flatness)) GeoShape.Add((CPolygon)Polygon);
		return GeoShape;
	}

	/** One entry per sub-path (a closed sub-path repeats its first vertex); parts with fewer than MinPoints vertices are left out. */
	public Vector GetPartList(PathIterator Iter, int MinPoints)
	{
		return new Vector(Parts(Iter, MinPoints));
	}

	private ArrayList<CPartEntry> Parts(PathIterator Iter, int MinPoints)
	{
		ArrayList<CPartEntry> Parts = new ArrayList<CPartEntry>();
		ArrayList<double[]> Points = new ArrayList<double[]>();
		double[] Coords = new double[6];
		for (; !Iter.isDone(); Iter.next())
		{
			int Segment = Iter.currentSegment(Coords);
			if (Segment == PathIterator.SEG_MOVETO) EndPart(Parts, Points, MinPoints);
			if (Segment == PathIterator.SEG_CLOSE)
			{
				if (Points.size() > 0)
				{
					double[] First = Points.get(0), Last = Points.get(Points.size() - 1);
					if ((First[0] != Last[0]) || (First[1] != Last[1])) Points.add(First);
				}
				EndPart(Parts, Points, MinPoints);
				continue;
			}
			// curves count by their end point
			int End = (Segment == PathIterator.SEG_QUADTO) ? 2 : (Segment == PathIterator.SEG_CUBICTO) ? 4 : 0;
			// Area may give a ring's top or bottom vertex twice, each computed from its own edge, nanometres apart
			if ((Points.size() > 0) && (Point2D.distance(Points.get(Points.size() - 1)[0], Points.get(Points.size() - 1)[1], Coords[End], Coords[End+1]) < 1e-6)) continue;
			Points.add(new double[] {Coords[End], Coords[End+1]});
		}
		EndPart(Parts, Points, MinPoints);
		return Parts;
	}

	private void EndPart(ArrayList<CPartEntry> Parts, ArrayList<double[]> Points, int MinPoints)
	{
		if ((Points.size() > 0) && (Points.size() >= MinPoints))
		{
			double[] PtsX = new double[Points.size()], PtsY = new double[Points.size()];
			for (int idx = 0; idx < PtsX.length; idx++)
			{
				PtsX[idx] = Points.get(idx)[0];
				PtsY[idx] = Points.get(idx)[1];
			}
			Parts.add(new CPartEntry(PtsX, PtsY));
		}
		Points.clear();
	}

	private static CPolygon ToPolygon(Object Shape)
	{
		return (Shape instanceof CDynPolygon) ? ((CDynPolygon)Shape).GetPolygon() : (CPolygon)Shape;
	}

	private static BasicStroke Stroke(double Buffer)
	{
		return new BasicStroke((float)(2 * Buffer), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	private static Shape PolygonPath(CPolygon Polygon)
	{
		Path2D.Double Path = RingPath(Polygon.ExternX, Polygon.ExternY, null);
		Path.setWindingRule(Path2D.WIND_EVEN_ODD);
		if ((Polygon.InternX != null) && (Polygon.InternY != null))
			for (int ring = 0; ring < Polygon.InternX.length; ring++)
				RingPath(Polygon.InternX[ring], Polygon.InternY[ring], Path);
		return Path;
	}

	private static Path2D.Double RingPath(double[] PosX, double[] PosY, Path2D.Double Path)
	{
		if (Path == null) Path = new Path2D.Double();
		Path.moveTo(PosX[0], PosY[0]);
		for (int idx = 1; idx < PosX.length; idx++) Path.lineTo(PosX[idx], PosY[idx]);
		Path.closePath();
		return Path;
	}

	/** Signed shoelace area; the ring may be closed or open. */
	private static double RingArea(double[] PosX, double[] PosY)
	{
		double Sum = 0.0;
		for (int idx = 0, len = PosX.length; idx < len; idx++)
		{
			int next = (idx + 1) % len;
			Sum += PosX[idx] * PosY[next] - PosX[next] * PosY[idx];
		}
		return Sum / 2.0;
	}

	/** A point just inside the ring, beside the middle of its longest edge. */
	private static double[] InnerPoint(double[] PosX, double[] PosY)
	{
		int Best = 0;
		double BestLen = -1.0;
		for (int idx = 0; idx + 1 < PosX.length; idx++)
		{
			double Len = Math.hypot(PosX[idx+1] - PosX[idx], PosY[idx+1] - PosY[idx]);
			if (Len > BestLen) { BestLen = Len; Best = idx; }
		}
		double MidX = (PosX[Best] + PosX[Best+1]) / 2.0, MidY = (PosY[Best] + PosY[Best+1]) / 2.0;
		double Sign = Math.signum(RingArea(PosX, PosY));
		// the left normal points inside a counter-clockwise ring
		double NormX = -(PosY[Best+1] - PosY[Best]) / BestLen * Sign, NormY = (PosX[Best+1] - PosX[Best]) / BestLen * Sign;
		double Step = Math.max(BestLen * 1e-6, 1e-9);
		return new double[] {MidX + NormX * Step, MidY + NormY * Step};
	}
}
