// Stand-in for the map viewer host's line type (package RIS_View).
package RIS_View;

public class CLine
{
	public double[] PosX = null;
	public double[] PosY = null;
	public CRect BBox = null;
	public double Buffer = 0.0;

	/** A null box is computed from the coordinates. */
	public CLine(double[] PosX, double[] PosY, CRect BBox)
	{
		this.PosX = PosX; this.PosY = PosY;
		this.BBox = (BBox != null) ? BBox : CRect.Of(PosX, PosY);
	}
}
