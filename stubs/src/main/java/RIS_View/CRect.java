// Stand-in for the map viewer host's rectangle type (package RIS_View): a world box Pt1 (min) to Pt2 (max).
package RIS_View;

public class CRect
{
	public double Pt1X = 0.0;
	public double Pt1Y = 0.0;
	public double Pt2X = 0.0;
	public double Pt2Y = 0.0;

	public CRect()
	{
	}

	public CRect(double X1, double Y1, double X2, double Y2)
	{
		Pt1X = X1; Pt1Y = Y1; Pt2X = X2; Pt2Y = Y2;
	}

	/** True when both boxes share at least one point, edges included. */
	public boolean Intersects(CRect Other)
	{
		return (Other != null) && (Pt1X <= Other.Pt2X) && (Pt2X >= Other.Pt1X) &&
			(Pt1Y <= Other.Pt2Y) && (Pt2Y >= Other.Pt1Y);
	}

	/** The box of the coordinate lists, or null for empty lists. */
	public static CRect Of(double[] PosX, double[] PosY)
	{
		if ((PosX == null) || (PosX.length == 0)) return null;
		CRect Box = new CRect(PosX[0], PosY[0], PosX[0], PosY[0]);
		for (int idx = 1; idx < PosX.length; idx++)
		{
			Box.Pt1X = Math.min(Box.Pt1X, PosX[idx]); Box.Pt2X = Math.max(Box.Pt2X, PosX[idx]);
			Box.Pt1Y = Math.min(Box.Pt1Y, PosY[idx]); Box.Pt2Y = Math.max(Box.Pt2Y, PosY[idx]);
		}
		return Box;
	}

	public String toString()
	{
		return Pt1X + "," + Pt1Y + "," + Pt2X + "," + Pt2Y;
	}
}
