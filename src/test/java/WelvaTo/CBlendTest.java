/*
 * Digitizes a rectangle on the area layer, presses the blend button and reads the message that
 * lists the rectangle's overlaps with features of other layers. Two cases are checked: a rectangle
 * cutting a protected area gets one line with the overlap size in m², and one away from all
 * features gets a "no objects" message.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import RIS_View.CRect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Overlaps of the area with the features of the visible area layers. */
class CBlendTest extends CHostCase
{
	CRect StartExtent()
	{
		// Both test rectangles lie inside this box.
		return new CRect(350400, 5600280, 350800, 5600480);
	}

	@BeforeEach
	void Digitize() throws Exception
	{
		Fixture.ChooseLayer("Nutzungsflächen");
		Fixture.Press(Fixture.Tools.MetaCtrls.digiButton);
	}

	String Blend(double X1, double Y1, double X2, double Y2) throws Exception
	{
		// Passes four corners in order; the fixture closes the ring.
		Fixture.Digitize(X1, Y1, X2, Y1, X2, Y2, X1, Y2);
		// Counts the messages before pressing so WaitMessage returns only the one the blend
		// produces.
		int Shown = CHostFixture.MessageCount();
		Fixture.Press(Fixture.Tools.MetaCtrls.blendButton);
		return CHostFixture.WaitMessage(Shown);
	}

	@Test
	void AnAreaOverAFeatureListsTheOverlap() throws Exception
	{
		String Text = Blend(350420, 5600300, 350480, 5600380);
		// the protected area ends at x 350450, y 5600350
		CRect Box = Fixture.Tools.Edit.State().EditShape.BBox;
		// With the box starting at 350420, 5600300 the overlap is 30 × 50 = 1500 m², printed with
		// a decimal comma as "1500,000".
		double Expected = (350450 - Box.Pt1X) * (5600350 - Box.Pt1Y);
		Matcher Found = Pattern.compile("Schutzgebiete, ID schutzgebiet\\.1: ([0-9]+,[0-9]{3}) m²").matcher(Text);
		assertTrue(Found.find(), Text);
		// The decimal comma is swapped for a dot so parseDouble can read it.
		assertEquals(Expected, Double.parseDouble(Found.group(1).replace(',', '.')), 0.002);
		// split drops trailing empty strings, so this requires exactly two lines, meaning a single
		// listed overlap.
		assertEquals(1, Text.split("\n").length - 1, Text);
	}

	@Test
	void AnAreaAwayFromAllFeaturesListsNone() throws Exception
	{
		String Text = Blend(350650, 5600400, 350690, 5600440);
		assertTrue(Text.startsWith("Die Fläche überschneidet keine Objekte"), Text);
	}
}
