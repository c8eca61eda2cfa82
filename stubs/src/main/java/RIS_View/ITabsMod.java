// Stand-in for the map viewer host's interface of modules that add tabs to the attribute dialog (package RIS_View).
package RIS_View;

import java.util.Hashtable;

import javax.swing.JTabbedPane;

public interface ITabsMod
{
	public ITabsMod GetDelegate();
	public void AppendTabs(JTabbedPane Tabs, boolean Editable);
	public void SetPropertyTypes(Hashtable Types);
	public void SetProperties(Hashtable Properties);
	public boolean CheckInput();
}
