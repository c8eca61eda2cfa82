// Stand-in for the map viewer host's polygon type (package RIS_View): one outer ring and its holes, rings closed.
package RIS_View;

public class CPolygon
{
	public double[] ExternX = null;
	public double[] ExternY = null;
	public double[][] InternX = null;
	public double[][] InternY = null;
	public CRect BBox = null;
	public double Buffer = 0.0;

	public CPolygon(double[] ExternX, double[] ExternY, double[][] InternX, double[][] InternY)
	{
		this.ExternX = ExternX; this.ExternY = ExternY;
		this.InternX = InternX; this.InternY = InternY;
		BBox = CRect.Of(ExternX, ExternY);
	}
}
