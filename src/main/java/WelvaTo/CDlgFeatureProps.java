package WelvaTo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;

//---------------------------------------------------------------------------
/** class for Properties of Objects (Signs, Hier Items, Digi Lines, ...)
 *
 */
public class CDlgFeatureProps extends JDialog implements WindowFocusListener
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
	public CDlgFeatureProps(CWelvaTo welvaTo, String Title)
	{
		// Non-modal and owned by the top-level frame.
		super(welvaTo.GetMod().getToplevelFrame(), Title, false);
		try
		{
			DlgExt = new CDialogExtender(welvaTo, this, "res_props.gif");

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
		setSize(new Dimension(320, 160));
		// Undoes the extender's setResizable(false); this works because jbInit runs after the
		// extender constructor.
		setResizable(true);
		// The X button does nothing by itself; closing is left to OnFeatPropsClosing.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// add Window Focus listener for Window focus lost
		this.addWindowFocusListener(this);

		// add action listener for Window closing
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				DlgExt.WelvaTo.OnFeatPropsClosing();
			}
		});
	}



	//===========================================
	// public methods
	//===========================================
	//-----------------------------------------------------------------------
	/** Window focus lost
	 *
	 * @param e WindowEvent
	 */
	public void windowLostFocus(WindowEvent e)
	{
		// Fires whenever focus moves to another window, including the main frame, not only on
		// close.
		this.DlgExt.WelvaTo.OnFeatPropsLeaving();
	}

	//-----------------------------------------------------------------------
	/** Window focus gained
	 *
	 * @param e WindowEvent
	 */
	public void windowGainedFocus(WindowEvent e)
	{
	}

	//---------------------------------------------------------------------------------------
	/** put Props panel into Window
	 *
	 * @param PropsPanel instance of CPropsPanel
	 */
	public void AddPropsPanel(CPropsPanel PropsPanel)
	{
		Container Content = this.getContentPane();
		// Only one properties panel is held; a new one replaces the old.
		Content.removeAll();
		Content.add(PropsPanel);
		DlgExt.DoPack();

		// Runs after scaling and packing, so the panel is already at its packed size.
		PropsPanel.SetSingleHeaderWidth();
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
