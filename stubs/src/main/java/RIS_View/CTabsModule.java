// Stand-in for another module of the host (package RIS_View): a small tabs module that adds one tab
// to the attribute dialog, showing the current values of the property table it is given.
package RIS_View;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class CTabsModule extends JPanel implements IExternModule, ITabsMod
{
	private final JTextArea Text = new JTextArea();
	private Hashtable Properties = new Hashtable();

	public CTabsModule()
	{
		super(new BorderLayout());
		Text.setEditable(false);
		add(new JScrollPane(Text), BorderLayout.CENTER);
		// the table's fields change as the user types, so the text is written anew whenever the tab is shown
		addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				ShowProperties();
			}
		});
	}

	public String getModuleID() { return "Tabs"; }
	public JMenu getMenu() { return null; }
	public void onInitialUpdate() { }

	public ITabsMod GetDelegate() { return this; }

	public void AppendTabs(JTabbedPane Tabs, boolean Editable)
	{
		Tabs.addTab("Zusatz", this);
	}

	public void SetPropertyTypes(Hashtable Types) { }

	/** Keeps the table (values are the attribute dialog's CField objects) and shows it. */
	public void SetProperties(Hashtable Properties)
	{
		this.Properties = Properties;
		ShowProperties();
	}

	/** Shows "name = value" per property. */
	private void ShowProperties()
	{
		StringBuilder Lines = new StringBuilder();
		for (Object Name : new TreeMap(Properties).keySet())
		{
			Object Value = ((WelvaTo.IDigiExtend.CField)Properties.get(Name)).Value;
			Lines.append(Name).append(" = ").append(Value != null ? Value : "").append('\n');
		}
		Text.setText(Lines.toString());
	}

	public boolean CheckInput() { return true; }
}
