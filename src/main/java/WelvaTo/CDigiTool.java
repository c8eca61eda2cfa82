package WelvaTo;

import RIS_View.IExternTool;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

/**
 * Tool handle given to the host through IExternTool. It keeps the ID and cursor and passes
 * deselect and key events on to CWelvaTo.
 */
public class CDigiTool implements IExternTool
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
	/** CWelvaTo instance */
	private CWelvaTo WelvaTo = null;

	/** ToolID */
	private String GUID = null;

	/** Tool Cursor Icon */
	private java.awt.Cursor ToolCursor = null;

	//===========================================
	// public members
	//===========================================

	//===========================================
	// protected constants
	//===========================================

	//===========================================
	// constructor / destuctor
	//===========================================
	//-----------------------------------------------------------------------
	/** init the Instance
	 *
	 * @param welvaTo CWelvaTo instance
	 * @param GUID ID of the Tool
	 * @param MouseCursor Cursor for the Tool
	 */
	public CDigiTool(CWelvaTo welvaTo, String GUID, java.awt.Cursor MouseCursor)
	{
		// init members
		this.ToolCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		this.WelvaTo = welvaTo;
		this.GUID = GUID;
		// instanceof is false for null, so a missing cursor leaves the default arrow cursor.
		if (MouseCursor instanceof java.awt.Cursor)
			this.ToolCursor = MouseCursor;
	}

	//===========================================
	// public methods
	//===========================================
	//---------------------------------------------------------------------------------------
	/** check the ID of the Instance
	 *
	 * @param ID ID to check with
	 * @return instance has this ID
	 */
	public boolean hasID(String ID)
	{
		// Case-insensitive match. Neither this ID nor the argument may be null, since
		// compareToIgnoreCase throws on null.
		return (ID.compareToIgnoreCase(this.GUID) == 0);
	}

	//---------------------------------------------------------------------------------------
	/** get the ID of the Tool
	 *
	 * @return Tool ID
	 */
	public String getToolID()
	{
		return this.GUID;
	}

	//---------------------------------------------------------------------------------------
	/** get Cursor for the Tool
	 *
	 * @return Cursor for the Tool
	 */
	public java.awt.Cursor getToolCursor()
	{
		return this.ToolCursor;
	}

	//---------------------------------------------------------------------------------------
	/** set new Cursor for this Tool
	 *
	 * @param ToolCursor java.awt.Cursor
	 */
	public void setToolCursor(java.awt.Cursor ToolCursor)
	{
		// Compared by reference: only a different Cursor object is stored and reported to the
		// host. Unlike the constructor, this accepts null.
		if (this.ToolCursor != ToolCursor)
		{
			this.ToolCursor = ToolCursor;
			// tell the Mod
			this.WelvaTo.GetMod().updateCursor(this);
		}
	}

	//---------------------------------------------------------------------------------------
	/** tell the Tool they are Deselected
	 *
	 * @param NewActiveToolID ID of the new active Tool
	 */
	public void setDeselected(String NewActiveToolID)
	{
		// Deselection is reported to CWelvaTo together with the ID of the tool taking over.
		this.WelvaTo.SetToolDeselected(NewActiveToolID);
	}

	//---------------------------------------------------------------------------------------
	/** Key has been Typed while this Tool active
	 *
	 * @param e KeyEvent
	 */
	public void onKeyTyped(KeyEvent e)
	{
		// Passes itself along so CWelvaTo knows which tool was active when the key came.
		this.WelvaTo.OnToolKeyTyped(this, e);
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
