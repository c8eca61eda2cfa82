// Stand-in for the map viewer host's plug-in module interface (package RIS_View).
package RIS_View;

import javax.swing.JMenu;

public interface IExternModule
{
	public String getModuleID();
	public JMenu getMenu();
	public void onInitialUpdate();
}
