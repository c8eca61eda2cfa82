/*
 * Drives the module's map tools with mouse and key events sent to the host map: digitizing areas,
 * lines and points, cutting holes, selecting and adopting a stored feature, dragging a vertex or a
 * whole part, typing a vertex's coordinates in CDlgManko, dropping an open path with Escape, and
 * zooming through part extents. Areas made by clicks are checked within a tolerance, because each
 * click lands on a pixel. Exact values are checked only where geometry comes from the store or
 * from typed coordinates. Every test starts from a fresh host with the 200 by 200 extent below.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import ModBlend.CDynPolygon;
import RIS_View.CMapView;
import RIS_View.CPoint;
import RIS_View.CRect;

import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/** Digitize, select and adopt, control points, keys and zoom, with the mouse on the host's map. */
class CMapToolTest extends CHostCase
{

	CRect StartExtent()
	{
		// A small extent gives a fine pixel grid, so snapped vertices stay close to the requested
		// world coordinates.
		return new CRect(350000, 5600000, 350200, 5600200);
	}

	/** Clicks a square; its vertices lie on the nearest pixels (0.34 m apart), so its area is off by up to 30 m². */
	void Square(double X, double Y, double Size) throws Exception
	{
		// The last corner is given twice: Digitize single-clicks every pair but the last and
		// double-clicks the last, so the first of the two clicks places the corner and the double
		// click closes the ring.
		Fixture.Digitize(X, Y, X + Size, Y, X + Size, Y + Size, X, Y + Size, X, Y + Size);
	}

	/**
	 * Chooses the layer first, because digiButton starts digitizing on whichever layer is chosen.
	 */
	void Digitize(String Layer) throws Exception
	{
		Fixture.ChooseLayer(Layer);
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
	}

	@Test
	void FourClicksAndADoubleClickMakeAnArea() throws Exception
	{
		Digitize("Nutzungsflächen");
		Square(350010, 5600010, 80);
		assertEquals(1, Shape().Shapes.size());
		// The double click turned the open path into a part and emptied DigiPath.
		assertTrue(Shape().DigiPath.isEmpty());
		// 80 × 80 = 6400.
		assertEquals(6400.0, Shape().GetShapeMetrics().Area, 30.0);
		String Shown = ((CPanelNormal)Fixture.Tools.MetaCtrls.GetActivePanel()).txtArea.getText();
		assertTrue(Shown.startsWith("6"), Shown);
	}

	@Test
	void CutModeTakesOutAHole() throws Exception
	{
		Digitize("Nutzungsflächen");
		Square(350010, 5600010, 80);
		Fixture.Press(Fixture.Tools.MetaCtrls.modeButton);
		// After the press the next square is cut out instead of added.
		assertFalse(Fixture.Tools.AddShape);
		Square(350030, 5600030, 20);
		// 6400 - 20 × 20 = 6000; the hole is kept as one interior ring of the single polygon.
		assertEquals(6000.0, Shape().GetShapeMetrics().Area, 30.0);
		assertEquals(1, ((CDynPolygon)Shape().Shapes.get(0)).InternX.size());
	}

	@Test
	void LinesAndSinglePointsOnTheirLayers() throws Exception
	{
		Digitize("Leitungen");
		Fixture.Click(350010, 5600010, 1);
		// A single click and a double click make a two-vertex line; its length is √(30² + 50²)…
		// no, √(30² + 40²) = 50.
		Fixture.Click(350040, 5600050, 2);
		assertEquals(1, Shape().Lines.size());
		assertEquals(50.0, Shape().GetShapeMetrics().Length, 0.5);
		// Drops the line, so the point layer starts with an empty shape.
		Fixture.Press(Fixture.Tools.MetaCtrls.cancelButton);
		Digitize("Schächte");
		Fixture.Click(350010, 5600010, 1);
		Fixture.Click(350050, 5600060, 1);
		// Two clicks leave one point, and the checks below match it to the second click.
		assertEquals(1, Shape().Points.size());
		// the clicked pixel's world position, in double precision
		Point2D Pixel = Fixture.ToScreen(350050, 5600060);
		Point2D World = ((CMapView)Fixture.Host.getMapComponent()).GetTransform().inverseTransform(
			new Point2D.Double(Math.round(Pixel.getX()), Math.round(Pixel.getY())), null);
		// The Y value is not representable as a float, so the 1e-6 match below shows that the
		// point keeps double precision.
		assertNotEquals((double)(float)World.getY(), World.getY());
		assertEquals(World.getX(), ((CPoint)Shape().Points.get(0)).PosX, 1e-6);
		assertEquals(World.getY(), ((CPoint)Shape().Points.get(0)).PosY, 1e-6);
		// zoom goes to the moved point
		Fixture.Edt(() -> Fixture.Tools.OnZoomEditShape(0));
		CRect Sector = Fixture.Host.getMapSector();
		assertEquals(World.getX(), (Sector.Pt1X + Sector.Pt2X) / 2, 1e-6);
		assertEquals(World.getY(), (Sector.Pt1Y + Sector.Pt2Y) / 2, 1e-6);
	}

	@Test
	void SelectAndAdaptTakesTheObjectIntoEditing() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		// The select tool becomes active, so the next click selects a stored feature.
		Fixture.Press(Fixture.Tools.MetaCtrls.UpdateOption);
		assertSame(Fixture.WelvaTo.ToolSelect, Fixture.Host.getActiveTool());
		Fixture.Click(350120, 5600120, 1);
		// Index 8 of the selected feature holds "1", the value that adaptButton takes over as
		// GeoIDValue.
		assertEquals("1", Fixture.Host.getSelectedFeature()[8]);
		Fixture.Press(Fixture.Tools.MetaCtrls.adaptButton);
		CEditState State = Fixture.Tools.Edit.State();
		assertTrue(State.SyncInfo.UpdateMode);
		assertEquals("OBJECTID", State.SyncInfo.GeoIDName);
		assertEquals("1", State.SyncInfo.GeoIDValue);
		assertTrue(State.Deleteable);
		// Nothing has been moved yet, so the geometry counts as unchanged.
		assertFalse(State.SyncInfo.GeometryChanged);
		// Exact, because this geometry comes from the store and not from clicks.
		assertEquals(37500.0, Shape().GetShapeMetrics().Area, 1e-6);
		Object[][] Data = Fixture.Tools.PropsPanel.GetPropsData();
		assertEquals("Stadtwald", Data[1][1]);
		assertEquals("Wald", Data[2][1].toString());
		// The first row holds the integer 1, not a string.
		assertEquals(1, Data[0][1]);
	}

	@Test
	void DraggingAVertexChangesTheAreaAndUndoRestoresIt() throws Exception
	{
		Digitize("Nutzungsflächen");
		Square(350010, 5600010, 80);
		double Before = Shape().GetShapeMetrics().Area;
		Fixture.Press(Fixture.Tools.MetaCtrls.contButton);
		// Moves the square's top-right corner 20 units to the right.
		Fixture.Drag(350090, 5600090, 350110, 5600090);
		// the square became a trapezoid: 80 x 80 plus a triangle of 20 x 80 / 2
		assertEquals(Before + 800.0, Shape().GetShapeMetrics().Area, 10.0);
		// The moved corner is now the largest X of the shape.
		assertEquals(350110.0, Shape().BBox.Pt2X, 0.5);
		Fixture.Press(Fixture.Tools.MetaCtrls.undoButton);
		// Undo brings back the exact area, not one within a tolerance.
		assertEquals(Before, Shape().GetShapeMetrics().Area, 1e-6);
	}

	@Test
	void ADoubleClickOnAVertexTakesTypedCoordinates() throws Exception
	{
		Digitize("Nutzungsflächen");
		Square(350010, 5600010, 80);
		Fixture.Press(Fixture.Tools.MetaCtrls.contButton);
		// counts the key dispatchers the dialog leaves behind
		KeyboardFocusManager Before = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Its toString lists the key dispatchers still registered, so "[]" means the dialog
		// removed every one it added.
		DefaultKeyboardFocusManager Probe = new DefaultKeyboardFocusManager()
		{
			public String toString() { return String.valueOf(getKeyEventDispatchers()); }
		};
		// Installed on the event thread before the dialog opens, so the dialog's dispatchers
		// register with the probe.
		Fixture.Edt(() -> KeyboardFocusManager.setCurrentKeyboardFocusManager(Probe));
		// Polls for the dialog for up to 100 × 50 ms, then fills it and clicks its button on the
		// event thread; "350120,5" with a decimal comma must become 350120.5.
		new Thread(() ->
		{
			try
			{
				for (int idx = 0; idx < 100; idx++)
				{
					Thread.sleep(50);
					for (java.awt.Window Win : java.awt.Window.getWindows())
						if (Win instanceof CDlgManko && Win.isShowing())
						{
							javax.swing.SwingUtilities.invokeAndWait(() ->
							{
								javax.swing.JPanel Panel = ((CDlgManko)Win).MainPanel;
								((javax.swing.JTextField)Panel.getComponent(0)).setText("350120,5");
								((javax.swing.JTextField)Panel.getComponent(1)).setText("5600100");
								((javax.swing.JButton)Panel.getComponent(2)).doClick();
							});
							return;
						}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}).start();
		// The double click on the corner opens the modal dialog; Click returns only after the
		// dialog has closed.
		Fixture.Click(350090, 5600090, 2);
		assertEquals(350120.5, Shape().BBox.Pt2X, 1e-9);
		assertEquals(5600100.0, Shape().BBox.Pt2Y, 1e-9);
		// The earlier manager is restored before the check, so later tests do not run on the
		// probe.
		Fixture.Edt(() -> KeyboardFocusManager.setCurrentKeyboardFocusManager(Before));
		assertEquals("[]", Probe.toString());
	}

	@Test
	void APartMovesByTheDrag() throws Exception
	{
		Digitize("Nutzungsflächen");
		Square(350010, 5600010, 40);
		Square(350100, 5600100, 40);
		double Pt1X = Shape().BBox.Pt1X;
		Fixture.Press(Fixture.Tools.MetaCtrls.contButton);
		// With MoveCtrl set, a drag moves the whole part under the mouse instead of a single
		// vertex.
		Fixture.Edt(() -> Fixture.Tools.MetaCtrls.MoveCtrl = true);
		// Starts inside the first square and drags it 30 units to the right.
		Fixture.Drag(350030, 5600030, 350060, 5600030);
		assertEquals(Pt1X + 30.0, Shape().BBox.Pt1X, 0.5);
		// Two 40 × 40 squares still give 2 × 1600 = 3200, because moving a part does not change
		// its size.
		assertEquals(3200.0, Shape().GetShapeMetrics().Area, 10.0);
	}

	@Test
	void EscapeDropsTheOpenPath() throws Exception
	{
		Digitize("Nutzungsflächen");
		Fixture.Click(350010, 5600010, 1);
		Fixture.Click(350050, 5600010, 1);
		assertFalse(Shape().DigiPath.isEmpty());
		// The Escape character is sent as a KEY_TYPED event with VK_UNDEFINED as the key code.
		Fixture.Edt(() -> Fixture.Host.getMapComponent().dispatchEvent(new KeyEvent(Fixture.Host.getMapComponent(),
			KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, (char)KeyEvent.VK_ESCAPE)));
		assertTrue(Shape().DigiPath.isEmpty());
		// No part was closed, so dropping the path leaves the shape empty.
		assertTrue(Shape().IsEmpty());
	}

	@Test
	void ZoomWalksThePartBoxes() throws Exception
	{
		Digitize("Nutzungsflächen");
		Square(350010, 5600010, 40);
		Square(350100, 5600100, 40);
		// With 1 the zoom goes to a part; each 2 steps to the next part, and with two parts the
		// second step wraps back to the first.
		Fixture.Edt(() -> Fixture.Tools.OnZoomEditShape(1));
		CRect First = Fixture.Host.getMapSector();
		Fixture.Edt(() -> Fixture.Tools.OnZoomEditShape(2));
		CRect Second = Fixture.Host.getMapSector();
		Fixture.Edt(() -> Fixture.Tools.OnZoomEditShape(2));
		CRect Third = Fixture.Host.getMapSector();
		assertNotEquals((First.Pt1X + First.Pt2X) / 2, (Second.Pt1X + Second.Pt2X) / 2, 1.0);
		assertEquals((First.Pt1X + First.Pt2X) / 2, (Third.Pt1X + Third.Pt2X) / 2, 1e-6);
		double CenterX = (Second.Pt1X + Second.Pt2X) / 2;
		// The second sector is centered on one of the two squares, at 350030 or 350120.
		assertTrue(Math.abs(CenterX - 350030) < 1 || Math.abs(CenterX - 350120) < 1, "" + CenterX);
		Fixture.Edt(() -> Fixture.Tools.OnZoomEditShape(0));
		CRect All = Fixture.Host.getMapSector();
		// With 0 the sector spans every part; the half-unit slack allows for vertices snapped to
		// pixels.
		assertTrue(All.Pt1X <= 350010.5 && All.Pt2X >= 350139.5);
	}
}
