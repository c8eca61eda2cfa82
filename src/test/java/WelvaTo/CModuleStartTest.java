/*
 * Checks the module as the host starts it: the menu shown only when Rights.Granted allows it, the
 * about dialog, the radio items that switch between CPanelNormal and CPanelSimple and hide the
 * tools dialog, the ordering, replacement and removal of edit layers, and the default hint text.
 * It does not extend CHostCase, so each test starts its own host and one test can restart with
 * overrides. Clean runs before each test, and Stop disposes whichever fixture the test left open.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import RIS_View.CLayerInfo;

import java.awt.Window;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The module as the viewer starts it: menu, rights, tools dialog, edit layer list, hints. */
class CModuleStartTest
{
	CHostFixture Fixture;

	@BeforeEach
	void Clean() throws Exception
	{
		CHostFixture.Clean();
	}

	@AfterEach
	void Stop() throws Exception
	{
		if (Fixture != null) Fixture.Stop();
	}

	JMenu Menu()
	{
		// Null when the host bar has no menu, so a test can assert that the menu is absent.
		return Fixture.Host.getJMenuBar().getMenuCount() > 0 ? Fixture.Host.getJMenuBar().getMenu(0) : null;
	}

	@Test
	void MenuNeedsTheGrantedRight() throws Exception
	{
		Fixture = CHostFixture.Start();
		assertEquals("Digitalisierung", Menu().getText());
		// Stopped here, because the fixture field is replaced by the second start and only that
		// one is stopped after the test.
		Fixture.Stop();
		// An empty right removes the module's menu from both the host bar and getMenu.
		Fixture = CHostFixture.Start("Rights.Granted=");
		assertNull(Menu());
		assertNull(Fixture.WelvaTo.getMenu());
	}

	@Test
	void AboutItemOpensTheAboutDialog() throws Exception
	{
		Fixture = CHostFixture.Start();
		// Clicked with invokeLater, so a modal dialog cannot block the test thread; the loop then
		// polls for up to 100 × 50 ms.
		SwingUtilities.invokeLater(() -> Menu().getItem(0).doClick());
		CDlgAbout About = null;
		for (int idx = 0; idx < 100 && About == null; idx++)
		{
			Thread.sleep(50);
			for (Window Win : Window.getWindows())
				if (Win instanceof CDlgAbout && Win.isShowing()) About = (CDlgAbout)Win;
		}
		assertNotNull(About);
		CDlgAbout Shown = About;
		Fixture.Edt(() -> Shown.dispose());
	}

	@Test
	void RadioItemsSwitchThePanelAndHideTheDialog() throws Exception
	{
		Fixture = CHostFixture.Start();
		JMenuItem Expert = Menu().getItem(2), Beginner = Menu().getItem(3);
		assertTrue(Fixture.WelvaTo.ToolsDlg.isVisible());
		assertTrue(Expert.isSelected());
		assertTrue(Fixture.Tools.MetaCtrls.GetActivePanel() instanceof CPanelNormal);
		// The first press switches to the simple panel and keeps the dialog visible.
		Fixture.Press(Beginner);
		assertTrue(Fixture.Tools.MetaCtrls.GetActivePanel() instanceof CPanelSimple);
		assertSame(Fixture.Tools.MetaCtrls.GetActivePanel(), Fixture.Tools.getComponent(0));
		assertFalse(Expert.isSelected());
		assertTrue(Fixture.WelvaTo.ToolsDlg.isVisible());
		// A second press on the already selected item hides the dialog.
		Fixture.Press(Beginner);
		assertFalse(Fixture.WelvaTo.ToolsDlg.isVisible());
		// Expert shows the dialog again with the normal panel.
		Fixture.Press(Expert);
		assertTrue(Fixture.WelvaTo.ToolsDlg.isVisible());
		assertTrue(Fixture.Tools.MetaCtrls.GetActivePanel() instanceof CPanelNormal);
	}

	/**
	 * Builds an edit layer whose map and query services are both "!Test", so AppendEditLayer and
	 * IsActiveLayer can find it by service and name.
	 */
	static CLayerInfo Layer(String Name, String Text)
	{
		CLayerInfo Layer = new CLayerInfo();
		Layer.Name = Name;
		Layer.MapService = "!Test";
		Layer.QueryService = "!Test";
		Layer.Text = Text;
		Layer.Type = 0x10;
		return Layer;
	}

	@Test
	void EditLayerListStaysOrderedAndReplacesEntries() throws Exception
	{
		Fixture = CHostFixture.Start();
		Fixture.Edt(() ->
		{
			CWelvaTo WelvaTo = Fixture.WelvaTo;
			// Appended out of text order, so the asserts below check the sorting.
			WelvaTo.AppendEditLayer(Layer("b", "beta"));
			WelvaTo.AppendEditLayer(Layer("a", "Alpha"));
			WelvaTo.AppendEditLayer(Layer("g", "Gamma"));
			// the same service and name replaces the entry, and keeps it selected
			Fixture.Tools.GetEditLayers().setSelectedItem(Fixture.Tools.GetEditLayers().getItemAt(indexOf("beta")));
			WelvaTo.AppendEditLayer(Layer("b", "Beta neu"));
		});
		// The entries stay ordered by text, and the replaced "Beta neu" keeps its place between
		// Alpha and Gamma.
		assertTrue(indexOf("Alpha") < indexOf("Beta neu"));
		assertTrue(indexOf("Beta neu") < indexOf("Gamma"));
		assertEquals(-1, indexOf("beta"));
		assertTrue(Fixture.WelvaTo.IsActiveLayer("!Test", "b"));
		assertFalse(Fixture.WelvaTo.IsActiveLayer("!Test", "a"));
		Fixture.Edt(() -> Fixture.WelvaTo.RemoveFromEditLayers("!Test", "a"));
		assertEquals(-1, indexOf("Alpha"));
		// the viewer appends the active local layer again: the edit goes on
		Fixture.ChooseLayer("Skizzen (lokal)");
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
		// Two single clicks and a double click close a triangle on the local layer.
		Fixture.Digitize(350100, 5600100, 350300, 5600100, 350300, 5600300);
		CLayerInfo Active = Fixture.Tools.Edit.State().ActiveLayer;
		Fixture.Edt(() -> Fixture.WelvaTo.AppendEditLayer(Fixture.Host.getLayerInfo("!Lokal", "skizze")));
		// The same layer object stays active, and the open part is kept.
		assertSame(Active, Fixture.Tools.Edit.State().ActiveLayer);
		assertEquals(1, Fixture.Tools.Edit.State().EditShape.Shapes.size());
	}

	/**
	 * Linear search over the combo texts; -1 when no entry matches.
	 */
	int indexOf(String Text)
	{
		for (int idx = 0; idx < Fixture.Tools.GetEditLayers().getItemCount(); idx++)
			if (Fixture.Tools.GetEditLayers().getItemAt(idx).toString().equals(Text)) return idx;
		return -1;
	}

	@Test
	void HintButtonShowsTheDefaultHint() throws Exception
	{
		Fixture = CHostFixture.Start();
		// Menu item 3 switches to CPanelSimple, the only panel used here that has a hintButton.
		Fixture.Press(Menu().getItem(3));
		CPanelSimple Simple = (CPanelSimple)Fixture.Tools.MetaCtrls.GetActivePanel();
		Fixture.Press(Simple.hintButton);
		assertTrue(Simple.DlgHint.isVisible());
		String Text = CHostFixture.Find(Simple.DlgHint.getContentPane(), JTextArea.class).getText();
		assertTrue(Text.startsWith("Wählen Sie zuerst das Digitalisierthema aus."), Text);
	}
}
