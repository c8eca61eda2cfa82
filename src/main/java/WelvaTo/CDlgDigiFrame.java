package WelvaTo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

//---------------------------------------------------------------------------
/** class for WelvaTo Toolbox Window
 *
 */
public class CDlgDigiFrame extends JDialog
{
	//===========================================
	// private constants
	//===========================================

	//===========================================
	// private structures
	//===========================================

	//===========================================
	// private members
	//===========================================

	//===========================================
	// public members
	//===========================================
	/** Dialog Extensions */
	protected CDialogExtender DlgExt = null;

	//===========================================
	// protected constants
	//===========================================

	//===========================================
	// constructor / destuctor
	//===========================================
	//-----------------------------------------------------------------------
	/** init the Frame
	 *
	 * @param welvaTo CWelvaTo instance
	 * @param Title title of Dialog
	 */
	public CDlgDigiFrame(CWelvaTo welvaTo, String Title)
	{
		// Non-modal and owned by the top-level frame, so it stays usable beside the main window.
		super(welvaTo.GetMod().getToplevelFrame(), Title, false);
		try
		{
			DlgExt = new CDialogExtender(welvaTo, this, "res_mod.gif");

			jbInit();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------
	/** init the Frame
	 *
	 * @throws Exception never know
	 */
	void jbInit() throws Exception
	{
		// Initial size only; AddToolsPanel packs the window to fit the panel.
		setSize(new Dimension(240, 300));
		// Replaces the extender's DISPOSE_ON_CLOSE, so the X button only hides the toolbox and it
		// can be shown again.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// add action listener for Window closing
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Runs on the X button, so CWelvaTo is told before the window is hidden.
				DlgExt.WelvaTo.OnToolBoxClosing();
			}
		});
	}



	//===========================================
	// public methods
	//===========================================
	//---------------------------------------------------------------------------------------
	/** put Toolspanel into Window
	 *
	 * @param ToolsPanel instance of CToolsPanel
	 */
	public void AddToolsPanel(CToolsPanel ToolsPanel)
	{
		Container Content = this.getContentPane();
		// Only one tools panel is held; a new one replaces the old. This uses a plain pack,
		// without CUIScaler content scaling.
		Content.removeAll();
		Content.add(ToolsPanel);
		pack();
	}

	//===========================================
	// protected methods
	//===========================================

	//===========================================
	// private methods
	//===========================================

	//===========================================
	// event handling
	//===========================================

}
