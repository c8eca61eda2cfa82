/*
 * Drives the full host through the fixture inherited from CHostCase and checks the attribute side
 * of editing. It covers the property table a chosen layer fills, the checks CheckProperties runs
 * before saving, the generated time and user values, and the extra tabs. It also checks the
 * settings stored at exit and read at the next start, and how cancel and undo leave the edit
 * state. Each test first picks the area layer "Nutzungsflächen", because the row indexes and tab
 * titles it asserts belong to that layer.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.util.Date;

import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Edit layer choice, attribute dialog, settings at exit, cancel. */
class CAttributeTest extends CHostCase
{

	/**
	 * Reads column 0 of the property table, where each attribute's label sits; String.valueOf
	 * turns an empty cell into the text "null" rather than throwing.
	 */
	String RowName(int Row)
	{
		return String.valueOf(Fixture.Tools.PropsPanel.PropsTable.getValueAt(Row, 0));
	}

	@Test
	void ChoosingTheAreaLayerFillsTheAttributeTable() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		CPropsPanel Props = Fixture.Tools.PropsPanel;
		assertEquals(7, Props.PropsTable.getRowCount());
		assertEquals("OBJECTID", RowName(0));
		// The trailing star marks NAME, the field that CheckProperties later reports as mandatory
		// ("Pflichtfeld NAME").
		assertEquals("NAME *", RowName(1));
		assertEquals("NUTZUNG", RowName(2));
		assertEquals(IDigiExtend.GeometryTypes.MultiSurface, Fixture.Tools.Edit.State().FieldTypes.GeometryType);
		assertEquals("http://localhost/kataster", Fixture.Tools.GetDigiServiceInfo().ProjectUrl);
		// another layer brings its own fields
		Fixture.ChooseLayer("Leitungen");
		// Switching layers rebuilds the table, so NAME is now at row 0 and only three rows remain.
		assertEquals("NAME *", RowName(0));
		assertEquals(3, Props.PropsTable.getRowCount());
	}

	@Test
	void CheckPropertiesRefusesEmptyMandatoryAndBadNumbersAndTakesCodes() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		CPropsPanel Props = Fixture.Tools.PropsPanel;
		// A one-element array holds the result because a lambda cannot assign a local variable of
		// the test.
		boolean[] Result = new boolean[1];
		Fixture.Edt(() -> Result[0] = Props.CheckProperties());
		assertFalse(Result[0]);
		assertTrue(CHostFixture.LastMessage().contains("Pflichtfeld NAME"));
		// A failed check leaves the properties button selected, so the property view stays in
		// front.
		assertTrue(Fixture.Tools.MetaCtrls.propsButton.isSelected());

		Fixture.Edt(() ->
		{
			Props.SetPropsData(new Object[][] {{"NAME", "Acker am Bach"}, {"NUTZUNG", "3"}}, false, null);
			// FLAECHE is numeric, and a value with two commas must be refused by name and value in
			// the message.
			Props.SetSingleProp("FLAECHE", "1,2,3");
			Result[0] = Props.CheckProperties();
		});
		assertFalse(Result[0]);
		assertTrue(CHostFixture.LastMessage().contains("'1,2,3' im Feld FLAECHE"));

		Fixture.Edt(() ->
		{
			// A single comma counts as a decimal separator, so "2,5" passes.
			Props.SetSingleProp("FLAECHE", "2,5");
			Result[0] = Props.CheckProperties();
		});
		assertTrue(Result[0]);
		// Row 2 is NUTZUNG; a successful check replaces the typed code "3" with a code entry that
		// displays as "Acker", both in the data and in the table.
		Object Code = Props.GetPropsData()[2][1];
		assertTrue(Code instanceof IDigiExtend.CCodeEntry);
		assertEquals("Acker", Code.toString());
		assertEquals("Acker", String.valueOf(Props.PropsTable.getValueAt(2, 1)));
	}

	@Test
	void AutoValuesFillTimeAndUser() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		CPropsPanel Props = Fixture.Tools.PropsPanel;
		Fixture.Edt(() -> Props.GenerateAutoValues());
		Object[][] Data = Props.GetPropsData();
		// Rows 4 and 5 are filled with a Date and the user name, while NAME at row 1 stays null,
		// so only automatic fields are touched.
		assertTrue(Data[4][1] instanceof Date);
		assertEquals("mustermann", Data[5][1]);
		assertNull(Data[1][1]);
	}

	@Test
	void TabsShowSqlRowsTypeInfoAndTheTabsModule() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		JTabbedPane Tabs = Fixture.Tools.PropsPanel.TabbedPane;
		assertEquals(4, Tabs.getTabCount());
		assertEquals("Eigentümer", Tabs.getTitleAt(1));
		assertEquals("Zusatz", Tabs.getTitleAt(3));
		Fixture.Edt(() -> Fixture.Tools.PropsPanel.SetPropsData(new Object[][] {{"NAME", "Stadtwald"}}, false, null));
		// The text in the "Zusatz" tab is built from the current property values, so it reflects
		// the NAME just set.
		assertTrue(((javax.swing.text.JTextComponent)CHostFixture.Find((java.awt.Container)Tabs.getComponentAt(3),
			javax.swing.JTextArea.class)).getText().contains("name = Stadtwald"));

		Fixture.Edt(() -> Tabs.setSelectedIndex(1));
		// Selecting a tab starts its table load, which WaitTable polls for.
		JTable Owners = WaitTable((java.awt.Container)Tabs.getComponentAt(1));
		assertEquals(2, Owners.getRowCount());
		assertEquals("Stadt Musterstadt", Owners.getValueAt(0, 0));

		Fixture.Edt(() -> Tabs.setSelectedIndex(2));
		JTable Overview = WaitTable((java.awt.Container)Tabs.getComponentAt(2));
		assertEquals(2, Overview.getRowCount());
		assertEquals("Bezeichnung *", Overview.getValueAt(0, 0).toString());
		assertEquals("Stadtwald", Overview.getValueAt(0, 1));
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, for a table with at least one row; on
	 * timeout it returns null, so the caller's next call fails.
	 */
	JTable WaitTable(java.awt.Container Tab) throws Exception
	{
		for (int idx = 0; idx < 100; idx++)
		{
			Fixture.Flush();
			JTable Table = CHostFixture.Find(Tab, JTable.class);
			if (Table != null && Table.getRowCount() > 0) return Table;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void SettingsWrittenAtExitComeBackAtTheNextStart() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		Fixture.Edt(() ->
		{
			Fixture.Tools.SetUpdateOption();
			// Clicks the fourth item of the first menu, then places the tools dialog so its
			// position can be compared after restart.
			Fixture.Host.getJMenuBar().getMenu(0).getItem(3).doClick();
			Fixture.WelvaTo.ToolsDlg.setLocation(300, 200);
			Fixture.Tools.MetaCtrls.propsButton.doClick();
			Fixture.Tools.PropsDlg.setLocation(500, 250);
		});
		assertTrue(Fixture.Tools.PropsDlg.isVisible());
		// FireExit writes the settings; Stop and a fresh Start then reload them into a new host.
		Fixture.Edt(() -> Fixture.Host.FireExit());
		Fixture.Stop();

		// Reassigns the inherited field so the following asserts and the later cleanup use the
		// restarted host.
		Fixture = CHostFixture.Start();
		Fixture.Flush();
		assertEquals("Nutzungsflächen", Fixture.Tools.GetEditLayers().getSelectedItem().toString());
		assertEquals("flaeche", Fixture.Tools.Edit.State().ActiveLayer.Name);
		assertTrue(Fixture.Tools.IsUpdateOption());
		assertTrue(Fixture.Tools.MetaCtrls.GetActivePanel() instanceof CPanelSimple);
		assertEquals(new Point(300, 200), Fixture.WelvaTo.ToolsDlg.getLocation());
		assertEquals(new Point(500, 250), Fixture.Tools.PropsDlg.getLocation());
		assertTrue(Fixture.Tools.PropsDlg.isVisible());
	}

	@Test
	void CancelLeavesAnEmptyShapeWithoutUndo() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
		Fixture.Digitize(350010, 5600010, 350090, 5600010, 350090, 5600090);
		assertFalse(Fixture.Tools.Edit.State().EditShape.IsEmpty());
		Fixture.Edt(() -> Fixture.Tools.PropsPanel.SetPropsData(new Object[][] {{"NAME", "X"}}, false, null));
		// Cancel must empty the shape, leave nothing to undo, clear NAME and keep the active
		// layer.
		Fixture.Press(Fixture.Tools.MetaCtrls.cancelButton);
		CEditState State = Fixture.Tools.Edit.State();
		assertTrue(State.EditShape.IsEmpty());
		assertFalse(Fixture.Tools.Edit.Undoable());
		assertNull(Fixture.Tools.PropsPanel.GetPropsData()[1][1]);
		assertEquals("flaeche", State.ActiveLayer.Name);
		// undo and redo walk the states
		Fixture.Click(350010, 5600010, 1);
		Fixture.Click(350090, 5600010, 1);
		// With two clicked vertices, the first undo still leaves a path and the second empties it;
		// redo restores one step.
		Fixture.Press(Fixture.Tools.MetaCtrls.undoButton);
		assertFalse(Fixture.Tools.Edit.State().EditShape.DigiPath.isEmpty());
		Fixture.Press(Fixture.Tools.MetaCtrls.undoButton);
		assertTrue(Fixture.Tools.Edit.State().EditShape.DigiPath.isEmpty());
		Fixture.Press(Fixture.Tools.MetaCtrls.redoButton);
		assertFalse(Fixture.Tools.Edit.State().EditShape.DigiPath.isEmpty());
	}
}
