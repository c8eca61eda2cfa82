package WelvaTo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

//---------------------------------------------------------------------------
/** class for WelvaTo Hint Dialog
 *
 */
public class CDlgHint extends JDialog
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
	private CPanelSimple Simple = null;

	/** Propertylist of Hints */
	private Properties HintProps = null;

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
	/** init the Dialog
	 *
	 * @param PanelSimple CPanelSimple instance
	 * @param welvaTo CWelvaTo instance
	 * @param Title title of Dialog
	 */
	public CDlgHint(CPanelSimple PanelSimple, CWelvaTo welvaTo, String Title)
	{
		super(welvaTo.GetMod().getToplevelFrame(), Title, false);
		try
		{
			Simple = PanelSimple;
			// Set before the extender, which sets the same mode. Because dispose is overridden
			// below, the X button only hides the dialog.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			DlgExt = new CDialogExtender(welvaTo, this, "res_hint.png");

			// Hints are loaded before the widgets are built. On failure the list stays empty and
			// every hint shows as blank text.
			LoadHints(welvaTo);

			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------
	/** init the Dialog
	 *
	 * @throws Exception never know
	 */
	void jbInit() throws Exception
	{
		// Initial size only; CenterParent packs the dialog to the scroll pane's preferred 400 x
		// 160.
		setSize(new Dimension(420, 180));
		setMinimumSize(new Dimension(120, 80));

		txtHint = new JTextArea();
		txtHint.setWrapStyleWord(true);
		txtHint.setLineWrap(true);
		txtHint.setEditable(false);
		txtHint.setBackground(Color.white);

		scrlHint = new JScrollPane(txtHint);
		scrlHint.setPreferredSize(new Dimension(400, 160));

		MainPanel = new JPanel();
		MainPanel.setLayout(new BorderLayout());

		getContentPane().add(MainPanel);

		MainPanel.add(scrlHint, BorderLayout.CENTER);

		// center on Window and set size
		DlgExt.CenterParent();

		// bind Escape-Key to close the Dialog
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher()
		{
			// The dispatcher sees key events of the whole application, not only those of this
			// dialog.
			@Override
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				return OnKeyEvent(e);
			}
		});
	}

	//===========================================
	// public methods
	//===========================================
	//-----------------------------------------------------------------------
	/** load Properties for Hint Dialog
	 *
	 * @param welvaTo CWelvaTo instance
	 */
	protected void LoadHints(CWelvaTo welvaTo)
	{
		try
		{
			HintProps = new Properties();
			// The file name is appended to the code base text as is, so that text must end with a
			// separator.
			URL Resource = new URL(welvaTo.GetMod().getCodeBase() + "digi_hints.properties");
			URLConnection Connection = Resource.openConnection();
			// Don't use caches for URL connections
			Connection.setUseCaches(false);
			try (InputStream PropStream = Connection.getInputStream())
			{
				HintProps.load(PropStream);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------
	/** get Hint from List and show it in Dialog
	 *
	 * @param HintKey Key of Hint in Propertylist
	 */
	public void ShowHint(String HintKey)
	{
		String Hint = HintProps.getProperty(HintKey);
		// An unknown key shows empty text instead of failing.
		if (Hint == null)
			Hint = "";

		txtHint.setText(Hint);
		// jump to top
		txtHint.setSelectionStart(0);
		// Collapsing the selection at 0 moves the caret there, which scrolls the area back to the
		// first line.
		txtHint.setSelectionEnd(0);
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
	//-----------------------------------------------------------------------
	/** Key event handler, return TRUE to prevent other consumers
	 *
	 * @param e KeyEvent instance
	 * @return true to prevent other consumers
	 */
	boolean OnKeyEvent(KeyEvent e)
	{
		Component Focused;

		// getFocusOwner is non-null only while focus is inside this dialog, so Escape elsewhere is
		// ignored. The event is never consumed, so normal listeners still get it.
		if ((Focused = getFocusOwner()) != null)
		{
			if (e.getID() == KeyEvent.KEY_PRESSED)
			{
				switch(e.getKeyCode())
				{
					case KeyEvent.VK_ESCAPE: // ESCAPE
					{
						Close(false);
						break;
					}
				}
			}
		}

		// all others
		return (false);
	}

	//-----------------------------------------------------------------------
	/** close the Dialog by Cancel Button
	 *
	 * @param e ActionEvent
	 */
	void OnCancel(ActionEvent e)
	{
		Close(false);
	}

	//-----------------------------------------------------------------------
	/** close the Dialog with OK and Cancel Button
	 *
	 * @param ok true if OK was pressed
	 */
	private void Close(boolean ok)
	{
		// Cancel leaves CloseStatus at its previous value.
		if (ok)
			DlgExt.CloseStatus = 1;

		// Calls the override below, which only hides the dialog and releases the hint button, so
		// ShowHint can use it again.
		dispose();
	}

	//-----------------------------------------------------------------------
	/** close the Dialog with Close Button (X)
	 *
	 */
	@Override
	public void dispose()
	{
		// hide Dialog
		this.setVisible(false);
		// release Hint Button
		if (Simple != null)
			Simple.hintButton.setSelected(false);
	}

	// GUI Support
	protected JPanel MainPanel = null;

	private JTextArea txtHint = null;
	private JScrollPane scrlHint = null;
}
