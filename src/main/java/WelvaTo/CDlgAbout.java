/*
 * Builds a modal about dialog holding a logo, text labels and a clickable web address, laid out on
 * one GridBagLayout panel. The constructor creates a CDialogExtender before calling jbInit,
 * because jbInit scales fonts through it and finishes with CenterParent, which scales the content,
 * packs the dialog and centres it over the host frame. Clicks on the address go to
 * CWelvaTo.ShowUrl through DlgExt.WelvaTo. The OK button, and Enter or Escape typed while the
 * button or address pane has focus, all end in dispose.
 */
package WelvaTo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

//---------------------------------------------------------------------------
/** class for our About Dialog
 *
 */
public class CDlgAbout extends JDialog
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

	/**
	 * Only component put into the content pane, so the scaling that CenterParent runs on the
	 * content pane reaches every widget through this panel.
	 */
	protected JPanel MainPanel = null;

	private JButton btnOK = null;

	private JTextPane WebUrl = null;

	private JLabel GUC_Logo = null;
	private JLabel lblText1 = null;
	private JLabel lblText2 = null;
	private JLabel lblText3 = null;
	private JLabel lblText4 = null;
	private JLabel lblText5 = null;
	private JLabel lblText6 = null;
	private JLabel lblText7 = null;
	private JLabel lblText8 = null;
	private JLabel lblText9 = null;
	private JLabel lblText10 = null;
	private JLabel lblText11 = null;
	private JLabel lblText12 = null;
	private JLabel lblText13 = null;
	private JLabel lblText14 = null;

	//===========================================
	// protected constants
	//===========================================

	//===========================================
	// constructor / destuctor
	//===========================================
	//-----------------------------------------------------------------------
	/** init the Dialog
	 *
	 * @param welvaTo CWelvaTo instance
	 * @param Title title of Dialog
	 */
	public CDlgAbout(CWelvaTo welvaTo, String Title)
	{
		// The parent frame comes from the host through welvaTo, before the try, so a null welvaTo
		// throws here and is not caught; true makes the dialog modal, so showing it blocks the
		// caller until it is disposed.
		super(welvaTo.GetMod().getToplevelFrame(), Title, true);
		try
		{
			// Must come before jbInit, which calls DlgExt.ScaleFont and DlgExt.CenterParent; as
			// both share one try, a failure here skips jbInit entirely.
			DlgExt = new CDialogExtender(welvaTo, this, "res_mod.gif");
			jbInit();
		}
		catch (Exception ex)
		{
			// Any exception is only printed, leaving the dialog partly or wholly empty.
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
		// Only a starting size: CenterParent later packs, so the final size follows the
		// components' preferred sizes.
		setSize(new Dimension(550, 385));

		GUC_Logo = new JLabel(new ImageIcon(getClass().getResource("res_guc_logo.gif")));

		// Buttons
		btnOK = new JButton("OK");
		btnOK.setPreferredSize(new Dimension(90,28));

		// A text pane rather than a label, so the address can carry an underline through a styled
		// document.
		WebUrl = new JTextPane();
		// make Background transparent
		WebUrl.setOpaque(false);
		WebUrl.setEditable(false);
		WebUrl.setText("www.sample.example");
		// The base size goes through the UI scaler so the text grows with the host's scaling.
		WebUrl.setFont(DlgExt.ScaleFont(new Font("Dialog", Font.BOLD, 12)));
		WebUrl.setForeground(Color.blue);
		WebUrl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		SimpleAttributeSet SimpleSet = new SimpleAttributeSet(); // underline
		StyleConstants.setUnderline(SimpleSet, true);
		StyledDocument StyleDoc = WebUrl.getStyledDocument();
		// Clears the plain text set above so the styled insert below replaces it instead of adding
		// a second copy.
		StyleDoc.remove(0, StyleDoc.getLength());
		StyleDoc.insertString(0, "www.sample.example", SimpleSet);

		lblText1 = new JLabel("Programmentwicklung und Support:");
		lblText1.setForeground(Color.black);
		lblText2 = new JLabel("Sample Software");
		lblText2.setFont(DlgExt.ScaleFont(new Font("Serif", Font.BOLD, 28)));
		lblText2.setForeground(Color.black);
		lblText3 = new JLabel("Sample Software Company");
		lblText3.setForeground(Color.black);
		lblText4 = new JLabel("Musterstraße 1");
		lblText4.setForeground(Color.black);
		lblText5 = new JLabel("D - 12345 Musterstadt");
		lblText5.setForeground(Color.black);
		lblText6 = new JLabel("Tel:  000 / 0000000");
		lblText6.setForeground(Color.black);
		lblText7 = new JLabel("Web:");
		lblText7.setForeground(Color.black);
		lblText8 = new JLabel("e-mail:  info@sample.example");
		lblText8.setForeground(Color.black);
		lblText9 = new JLabel("SIRISWebEdit");
		lblText9.setFont(DlgExt.ScaleFont(new Font("Serif", Font.BOLD, 22)));
		lblText9.setForeground(Color.black);
		lblText10 = new JLabel("Version 4.3");
		lblText10.setForeground(Color.black);
		lblText11 = new JLabel("Fachliche Betreuung:");
		lblText11.setForeground(Color.black);
		lblText11.setHorizontalAlignment(SwingConstants.LEFT);
		lblText12 = new JLabel("Max Mustermann");
		lblText12.setForeground(Color.black);
		lblText13 = new JLabel("Entwicklung und technische Leitung:");
		lblText13.setForeground(Color.black);
		lblText14 = new JLabel("Erika Mustermann");
		lblText14.setForeground(Color.black);

//-------------------------------------------------------------------------------------
// use Layout Manager
		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());

		getContentPane().add(MainPanel);

		// Row 12 is the last row used and the button spans all three columns, so it centres under
		// the whole layout; GridBagLayout gives no height to the empty row 11.
		MainPanel.add(btnOK, new GridBagConstraints(0, 12, 3, 1 , 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(14, 0, 14, 0), 0, 0));

		// Spans rows 0 to 8 in column 0, so the text column sits beside the logo; anchored north
		// to keep it at the top of that block.
		MainPanel.add(GUC_Logo, new GridBagConstraints(0, 0, 1, 9, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			new Insets(10, 10, 0, 10), 0, 0));

		MainPanel.add(lblText1, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(16, 10, 0, 0), 0, 0));

		MainPanel.add(lblText2, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(6, 10, 0, 0), 0, 0));

		MainPanel.add(lblText3, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(0, 10, 0, 10), 0, 0));

		MainPanel.add(lblText4, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(14, 10, 0, 0), 0, 0));

		MainPanel.add(lblText5, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(2, 10, 0, 0), 0, 0));

		MainPanel.add(lblText6, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(2, 10, 0, 0), 0, 0));

		MainPanel.add(lblText7, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(2, 10, 0, 0), 0, 0));

		// Shares cell (1,6) with the "Web:" label: the left inset of 44 places it to the right of
		// that label, the top inset of -1 lifts it a pixel, and ipadx 75 widens it so the address
		// is not clipped.
		MainPanel.add(WebUrl, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(-1, 44, 0, 0), 75, 0));

		MainPanel.add(lblText8, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(-1, 10, 14, 0), 0, 0));

		// Anchored east with a right inset of 66 in column 1, while its neighbour in column 2 uses
		// a left inset of -42, pulling the two labels toward each other onto one line; rows 9 and
		// 10 repeat this pairing.
		MainPanel.add(lblText9, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 66), 0, 0));

		MainPanel.add(lblText10, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(16, -42, 9, 0), 0, 0));

		// Spans columns 0 and 1 so the right-aligned caption can reach under the logo column.
		MainPanel.add(lblText11, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(2, 0, 0, 66), 0, 0));

		MainPanel.add(lblText12, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(2, -42, 0, 0), 0, 0));

		MainPanel.add(lblText13, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(2, 0, 0, 66), 0, 0));

		MainPanel.add(lblText14, new GridBagConstraints(2, 10, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(2, -42, 0, 0), 0, 0));

		// center on Window and set size
		DlgExt.CenterParent();

		// add mouse listener for the Web link
		WebUrl.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Any click hands the address to CWelvaTo; the shown text has no scheme, the
				// opened address does.
				DlgExt.WelvaTo.ShowUrl("http://www.sample.example");
			}
		});
	  // Lets Enter or Escape close the dialog while the address pane holds focus, not only the
	  // button.
	  WebUrl.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				OnUrlKey(e);
			}
		});
		// add action listener for OK-Button
		btnOK.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				OnOK(e);
			}
		});
		// close on Escape or Enter key
		btnOK.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				OnKey(e);
			}
		});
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
	//-----------------------------------------------------------------------
	/** close the Dialog by ESC or ENTER
	 *
	 * @param e KeyEvent
	 */
	void OnUrlKey(KeyEvent e)
	{
		CheckKey(e);
	}

	//-----------------------------------------------------------------------
	/** close the Dialog by OK Button
	 *
	 * @param e ActionEvent
	 */
	void OnOK(ActionEvent e)
	{
		Close(true);
	}

	//-----------------------------------------------------------------------
	/** close the Dialog by ESC or ENTER
	 *
	 * @param e KeyEvent
	 */
	void OnKey(KeyEvent e)
	{
		CheckKey(e);
	}

	/**
	 * Reads key chars, which only key-typed events carry, so this works from the keyTyped handlers
	 * above; the two tests are independent and a char matches at most one.
	 */
	private void CheckKey(KeyEvent e)
	{
		// Escape and Enter both end in Close; the flag passed differs, but the dialog is disposed
		// either way.
		if (e.getKeyChar() == 27) // ESCAPE
			Close(false);

		if (e.getKeyChar() == 10) // ENTER
			Close(true);
	}

	/**
	 * Every closing path here reaches this method, whatever its flag.
	 */
	private void Close(boolean OK)
	{
		// Disposing ends the modal wait, so the call that showed the dialog returns.
		dispose();
	}
}
