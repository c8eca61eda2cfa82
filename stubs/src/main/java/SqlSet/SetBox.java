// Stand-in for the host's SQL result rows (package SqlSet).
package SqlSet;

public class SetBox
{
	public Object[][] Set = null;
}
