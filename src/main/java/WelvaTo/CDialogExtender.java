package WelvaTo;

import RIS_View.CUIScaler;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

//---------------------------------------------------------------------------
/** external Dialog Extensions
 *
 */
public class CDialogExtender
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
	private JDialog Dialog = null;

	//===========================================
	// public members
	//===========================================
	/** CWelvaTo instance */
	public CWelvaTo WelvaTo = null;

	/** CUIScaler instance */
	protected CUIScaler UIScaler = null;

	/** CloseStatus 0=Esc 1=OK */
	public int CloseStatus = 0;

	//===========================================
	// protected constants
	//===========================================

	//===========================================
	// constructor / destuctor
	//===========================================
	//-----------------------------------------------------------------------
	/** init the class
	 *
	 * @param welvaTo CWelvaTo instance
	 * @param Dialog JDialog instance to extend
	 * @param Icon filename of Icon
	 */
	public CDialogExtender(CWelvaTo welvaTo, JDialog Dialog, String Icon)
	{
		// welvaTo must not be null, since the scaler is fetched through it at once. A null Dialog
		// is allowed; then only the references are stored.
		WelvaTo = welvaTo;
		UIScaler = welvaTo.GetMod().getUIScaler();
		this.Dialog = Dialog;
		if (Dialog != null)
		{
			// The icon name is resolved relative to this class's package. A null or empty name
			// keeps the owner's default icon.
			if (Icon != null && Icon.length() > 0)
				Dialog.setIconImage(UIScaler.GetScaledIcon(new ImageIcon(getClass().getResource(Icon))).getImage());

			// Dialogs that must resize set it back in their own init, which runs after this
			// constructor.
			Dialog.setResizable(false);
			// bind Close Button (X) to Cancel
			Dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Closing by the X button always reports Cancel (0). Subclasses may change the close
			// operation afterwards, but this listener still runs.
			Dialog.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					CloseStatus = 0;
				}
			});
		}
	}

	//-----------------------------------------------------------------------
	/** return scaled Font
	 *
	 * @param OrgFont Font to scale
	 * @return scaled Font
	 */
	protected Font ScaleFont(Font OrgFont)
	{
		return UIScaler.ScaleFont(OrgFont);
	}

	//-----------------------------------------------------------------------
	/** put the Dialog in the centre of its Parent
	 *
	 */
	protected void CenterParent()
	{
		// Packing first gives the dialog its final size, so centring uses the real dimensions.
		// Failures are only printed.
		try
		{
			DoPack();
			Dialog.setLocationRelativeTo(WelvaTo.GetMod().getToplevelFrame());
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------
	/** pack the Dialog to its size
	 *
	 */
	protected void DoPack()
	{
		try
		{
			// Content is scaled before pack so the packed size fits the scaled fonts. The content
			// pane must be a JComponent.
			UIScaler.ScaleContent((JComponent)Dialog.getContentPane(), null);
			Dialog.pack();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------
	/** check JTextfield and correct digits only
	 *
	 * @param Field JTextfield to check
	 * @param Goodies additional allowed signs, each allowed once
	 */
	protected void CheckDigitField(JTextField Field, String Goodies)
	{
		// Digits are kept. Each sign in Goodies is kept once; a repeat counts as an error and is
		// dropped. Example with Goodies ".": "1.2.3" becomes "1.23" and beeps. Neither Goodies nor
		// the field text may be null.
		String Good = ""; // output string
		String Text = Field.getText();
		boolean isOK = true;

		int len = Text.length();
		for (int idx = 0; idx < len; idx++)
		{
			char chr = Text.charAt(idx);
			int cix;
			if ((cix = Goodies.indexOf(chr)) < 0)
			{
				if (!Character.isDigit(chr))
					isOK = false;
				else
					Good += chr;
			}
			else
			{
				Good += chr;
				String Temp = Goodies.substring(0, cix);
				if (Goodies.length() > cix)
					Temp += Goodies.substring(cix+1);

				Goodies = Temp;
			}
		}

		// Valid text is left untouched, so caret and selection survive.
		if (!isOK)
		{
			// The caret steps back one for the removed sign and is clamped into the new text. For
			// example, "12a" with the caret at 3 gives "12" with the caret at 2.
			int CPos = Field.getCaretPosition();

			Field.setText(Good);
			// keep the caret inside the corrected text
			Field.setCaretPosition(Math.max(0, Math.min(CPos - 1, Good.length())));

			// notice error
			Toolkit.getDefaultToolkit().beep();
		}
	}

	//===========================================
	// public methods
	//===========================================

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
