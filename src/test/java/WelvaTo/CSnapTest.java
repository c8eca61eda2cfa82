/*
 * Checks snapping while digitizing, through the Fixture inherited from CHostCase. SnapOn ticks the
 * snap option, waits for the snap features, and answers the snap layer dialog from a second thread
 * when layer names are given. ClickOnLine clicks at map coordinates and reads back the point that
 * the click added to the digitizing path, which each test compares with the clicked position or
 * the snap position.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import RIS_View.CRect;

import java.awt.Window;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Snapping to the vertices and edges of chosen snap layers. */
class CSnapTest extends CHostCase
{

	/**
	 * A 200 by 200 box whose middle, 350100/5600100, is the vertex the tests expect a click beside
	 * it to snap to.
	 */
	CRect StartExtent()
	{
		return new CRect(350000, 5600000, 350200, 5600200);
	}

	/** Ticks the snap option; without snap layers the layer dialog comes up and gets Layers checked. */
	void SnapOn(String... Layers) throws Exception
	{
		// The helper thread starts before the press, so it is already polling when the dialog
		// opens; it gives up after 100 rounds of 50 ms.
		if (Layers.length > 0) new Thread(() -> AnswerSnapDialog(Layers)).start();
		Fixture.Press(Fixture.Tools.MetaCtrls.SnapOption);
		// Waits at most 100 × 50 ms = 5 s until SnapReader is null again and Sector is set; the
		// assert below then needs at least one loaded snap feature.
		for (int idx = 0; idx < 100 && (Fixture.Tools.SnapState.SnapReader != null || Fixture.Tools.SnapState.Sector == null); idx++)
			Thread.sleep(50);
		assertTrue(Fixture.Tools.SnapState.Features.size() > 0);
	}

	static void AnswerSnapDialog(String[] Layers)
	{
		try
		{
			for (int Round = 0; Round < 100; Round++)
			{
				Thread.sleep(50);
				for (Window Win : Window.getWindows())
				{
					// Only a showing JDialog titled Snap-Themen counts; every other window is
					// skipped.
					if (!(Win instanceof JDialog) || !Win.isShowing() || !"Snap-Themen".equals(((JDialog)Win).getTitle())) continue;
					// An unknown layer name makes FindBox return null, so the lambda throws;
					// invokeAndWait rethrows that wrapped, and the catch below only prints it, so
					// the failure surfaces in the assert of SnapOn.
					SwingUtilities.invokeAndWait(() ->
					{
						for (String Layer : Layers) FindBox((JDialog)Win, Layer).setSelected(true);
						FindButton((JDialog)Win, "OK").doClick();
					});
					return;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static JCheckBox FindBox(JDialog Dlg, String Text)
	{
		// Expects child 0 of the content pane to be a scroll pane whose view panel holds only
		// check boxes; any other component there fails the cast.
		for (java.awt.Component Item : ((javax.swing.JPanel)((javax.swing.JScrollPane)Dlg.getContentPane().getComponent(0)).getViewport().getView()).getComponents())
			if (((JCheckBox)Item).getText().equals(Text)) return (JCheckBox)Item;
		return null;
	}

	static JButton FindButton(JDialog Dlg, String Text)
	{
		for (java.awt.Component Item : ((javax.swing.JPanel)Dlg.getContentPane().getComponent(1)).getComponents())
			if (((JButton)Item).getText().equals(Text)) return (JButton)Item;
		return null;
	}

	Point2D ClickOnLine(double X, double Y) throws Exception
	{
		Fixture.Click(X, Y, 1);
		// The current point of the digitizing path is the vertex the click just added, after any
		// snapping.
		return Fixture.Tools.Edit.State().EditShape.DigiPath.getCurrentPoint();
	}

	@Test
	void AClickBesideASnapVertexLandsOnIt() throws Exception
	{
		Fixture.ChooseLayer("Leitungen");
		SnapOn("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
		// The click is 0.8 to the right of and 0.7 below the vertex 350100/5600100, and it must
		// land on that vertex exactly.
		Point2D Pos = ClickOnLine(350100.8, 5600099.3);
		assertEquals(350100.0, Pos.getX(), 1e-9);
		assertEquals(5600100.0, Pos.getY(), 1e-9);
		// beside an edge without the edge option it stays where it was clicked
		Pos = ClickOnLine(350100.8, 5600130.0);
		assertEquals(350100.8, Pos.getX(), 0.5);
		assertNotEquals(350100.0, Pos.getX());
	}

	@Test
	void WithTheEdgeOptionAClickLandsOnTheEdge() throws Exception
	{
		Fixture.ChooseLayer("Leitungen");
		SnapOn("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.EdgeOption);
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
		// This is the same click that stays put in the test above; with the edge option, X moves
		// onto the edge at 350100, while Y may shift along the edge by less than 0.5.
		Point2D Pos = ClickOnLine(350100.8, 5600130.0);
		assertEquals(350100.0, Pos.getX(), 1e-9);
		assertEquals(5600130.0, Pos.getY(), 0.5);
	}

	@Test
	void WithSnappingOffAClickStaysWhereItIs() throws Exception
	{
		Fixture.ChooseLayer("Leitungen");
		SnapOn("Nutzungsflächen");
		// A second press of the option turns snapping off and empties the snap features.
		Fixture.Press(Fixture.Tools.MetaCtrls.SnapOption);
		assertTrue(Fixture.Tools.SnapState.Features.isEmpty());
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
		Point2D Pos = ClickOnLine(350100.8, 5600099.3);
		assertNotEquals(350100.0, Pos.getX());
	}

	@Test
	void SnapLayersAndSnappingComeBackAtTheNextStart() throws Exception
	{
		Fixture.ChooseLayer("Leitungen");
		SnapOn("Nutzungsflächen", "Schächte");
		// The exit runs on the event thread before the fixture stops, and the fresh fixture must
		// then read the snap state back.
		Fixture.Edt(() -> Fixture.Host.FireExit());
		Fixture.Stop();
		Fixture = CHostFixture.Start();
		assertTrue(Fixture.Tools.IsSnapActive());
		assertEquals(2, Fixture.Tools.SnapState.SnapSelLayers.size());
		// Snap layers are keyed by a service and a layer name joined by a colon, not by the titles
		// ticked in the dialog.
		assertTrue(Fixture.Tools.SnapState.SnapSelLayers.containsKey("Kataster:flaeche"));
		assertTrue(Fixture.Tools.SnapState.SnapSelLayers.containsKey("Netz:schacht"));
	}
}
