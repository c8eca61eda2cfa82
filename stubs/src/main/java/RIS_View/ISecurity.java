// Stand-in for the map viewer host's user rights and user settings interface (package RIS_View).
package RIS_View;

public interface ISecurity
{
	public String getUsername();
	public boolean IsConfiguredRight(String Right);
	public boolean CheckUserRight(String Right);
	/** Values of the keys in the user's section, null where missing; an error goes to Error.Text. */
	public String[] ReadUserProperties(String Section, String[] Keys, CStringBox Error);
	public void WriteUserProperties(String Section, String[] Keys, String[] Values, CStringBox Error);
}
