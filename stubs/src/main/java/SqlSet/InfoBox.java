// Stand-in for the host's SQL result header (package SqlSet): Info[0] holds the column names.
package SqlSet;

public class InfoBox
{
	public Object[][] Info = null;
}
