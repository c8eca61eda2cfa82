// Stand-in for the map viewer host's text out-parameter (package RIS_View).
package RIS_View;

public class CStringBox
{
	public String Text = null;
}
