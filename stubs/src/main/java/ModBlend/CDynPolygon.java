// Stand-in for the geometry library's editable polygon (package ModBlend): rings in coordinate lists, boxes per ring.
package ModBlend;

import RIS_View.CPolygon;
import RIS_View.CRect;

import java.util.ArrayList;

public class CDynPolygon
{
	public ArrayList<Double> ExternX = null;
	public ArrayList<Double> ExternY = null;
	/** One list per inner ring, or null without holes. */
	public ArrayList<ArrayList<Double>> InternX = null;
	public ArrayList<ArrayList<Double>> InternY = null;
	public CRect BBox = null;
	/** One box per inner ring. */
	public ArrayList<CRect> IBBoxes = null;
	public double Buffer = 0.0;

	public CDynPolygon(CPolygon Polygon)
	{
		ExternX = ToList(Polygon.ExternX);
		ExternY = ToList(Polygon.ExternY);
		if ((Polygon.InternX != null) && (Polygon.InternY != null) && (Polygon.InternX.length > 0))
		{
			InternX = new ArrayList<ArrayList<Double>>();
			InternY = new ArrayList<ArrayList<Double>>();
			for (int ring = 0; ring < Polygon.InternX.length; ring++)
			{
				InternX.add(ToList(Polygon.InternX[ring]));
				InternY.add(ToList(Polygon.InternY[ring]));
			}
		}
		Buffer = Polygon.Buffer;
		UpdateBoxes();
	}

	public CPolygon GetPolygon()
	{
		double[][] InX = null, InY = null;
		if (InternX != null)
		{
			InX = new double[InternX.size()][];
			InY = new double[InternY.size()][];
			for (int ring = 0; ring < InX.length; ring++)
			{
				InX[ring] = ToArray(InternX.get(ring));
				InY[ring] = ToArray(InternY.get(ring));
			}
		}
		CPolygon Polygon = new CPolygon(ToArray(ExternX), ToArray(ExternY), InX, InY);
		Polygon.Buffer = Buffer;
		return Polygon;
	}

	/** The first vertex strictly inside Search, outer ring before the holes, or null. */
	public CPointRef FindControlPoint(CRect Search)
	{
		int idx = FindInside(ExternX, ExternY, Search);
		if (idx >= 0) return new CPointRef(this, ExternX, ExternY, idx, 0.0, true);
		if (InternX != null)
			for (int ring = 0; ring < InternX.size(); ring++)
			{
				if ((idx = FindInside(InternX.get(ring), InternY.get(ring), Search)) >= 0)
					return new CPointRef(this, InternX.get(ring), InternY.get(ring), idx, 0.0, true);
			}
		return null;
	}

	public void Move(double dX, double dY)
	{
		Shift(ExternX, ExternY, dX, dY);
		if (InternX != null)
			for (int ring = 0; ring < InternX.size(); ring++) Shift(InternX.get(ring), InternY.get(ring), dX, dY);
		UpdateBoxes();
	}

	/** Recomputes BBox and IBBoxes after vertices moved. */
	public void UpdateBoxes()
	{
		BBox = BoxOf(ExternX, ExternY);
		IBBoxes = new ArrayList<CRect>();
		if (InternX != null)
			for (int ring = 0; ring < InternX.size(); ring++) IBBoxes.add(BoxOf(InternX.get(ring), InternY.get(ring)));
	}

	static ArrayList<Double> ToList(double[] Values)
	{
		ArrayList<Double> List = new ArrayList<Double>(Values.length);
		for (double Value : Values) List.add(Value);
		return List;
	}

	static double[] ToArray(ArrayList<Double> List)
	{
		double[] Values = new double[List.size()];
		for (int idx = 0; idx < Values.length; idx++) Values[idx] = List.get(idx);
		return Values;
	}

	static CRect BoxOf(ArrayList<Double> PosX, ArrayList<Double> PosY)
	{
		return CRect.Of(ToArray(PosX), ToArray(PosY));
	}

	static int FindInside(ArrayList<Double> PosX, ArrayList<Double> PosY, CRect Search)
	{
		for (int idx = 0; idx < PosX.size(); idx++)
		{
			double X = PosX.get(idx), Y = PosY.get(idx);
			if ((Search.Pt1X < X) && (Search.Pt2X > X) && (Search.Pt1Y < Y) && (Search.Pt2Y > Y)) return idx;
		}
		return -1;
	}

	static void Shift(ArrayList<Double> PosX, ArrayList<Double> PosY, double dX, double dY)
	{
		for (int idx = 0; idx < PosX.size(); idx++)
		{
			PosX.set(idx, PosX.get(idx) + dX);
			PosY.set(idx, PosY.get(idx) + dY);
		}
	}
}
