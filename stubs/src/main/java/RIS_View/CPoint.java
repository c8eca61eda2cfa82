// Stand-in for the map viewer host's point type (package RIS_View).
package RIS_View;

public class CPoint
{
	public double PosX = 0.0;
	public double PosY = 0.0;
	public double Buffer = 0.0;

	public CPoint(double X, double Y)
	{
		PosX = X; PosY = Y;
	}
}
