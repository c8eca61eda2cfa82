// Stand-in for the geometry library's path part (package ModBlend): the vertices of one sub-path and their box.
package ModBlend;

import RIS_View.CRect;

public class CPartEntry
{
	public double[] PtsX = null;
	public double[] PtsY = null;
	public CRect Box = null;

	public CPartEntry(double[] PtsX, double[] PtsY)
	{
		this.PtsX = PtsX; this.PtsY = PtsY;
		Box = CRect.Of(PtsX, PtsY);
	}
}
