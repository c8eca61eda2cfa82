// Stand-in for the geometry library's editable line (package ModBlend): coordinates in lists, with its box.
package ModBlend;

import RIS_View.CLine;
import RIS_View.CRect;

import java.util.ArrayList;

public class CDynLine
{
	public ArrayList<Double> PosX = null;
	public ArrayList<Double> PosY = null;
	public CRect BBox = null;
	public double Buffer = 0.0;

	public CDynLine(CLine Line)
	{
		PosX = CDynPolygon.ToList(Line.PosX);
		PosY = CDynPolygon.ToList(Line.PosY);
		Buffer = Line.Buffer;
		UpdateBoxes();
	}

	public CLine GetLine()
	{
		CLine Line = new CLine(CDynPolygon.ToArray(PosX), CDynPolygon.ToArray(PosY), null);
		Line.Buffer = Buffer;
		return Line;
	}

	/** The first vertex strictly inside Search, or null. */
	public CPointRef FindControlPoint(CRect Search)
	{
		int idx = CDynPolygon.FindInside(PosX, PosY, Search);
		return (idx < 0) ? null : new CPointRef(this, PosX, PosY, idx, 0.0, false);
	}

	public void Move(double dX, double dY)
	{
		CDynPolygon.Shift(PosX, PosY, dX, dY);
		UpdateBoxes();
	}

	public void UpdateBoxes()
	{
		BBox = CDynPolygon.BoxOf(PosX, PosY);
	}
}
