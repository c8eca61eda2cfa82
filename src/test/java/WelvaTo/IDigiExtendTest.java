/*
 * Checks how IDigiExtend.CFieldType.NewInstance turns text into a value of the field's class, and
 * where it gives null instead.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class IDigiExtendTest
{
	private static IDigiExtend.CFieldType Type(Class FieldClass)
	{
		return new IDigiExtend.CFieldType("F", FieldClass, true, true);
	}

	@Test
	void NumbersTakeACommaAndTruncateToWholeTypes()
	{
		assertEquals(1.5, Type(Double.class).NewInstance("1,5"));
		assertEquals(2.25f, Type(Float.class).NewInstance("2,25"));
		// Integer takes a point decimal and cuts it off, so 3.9 gives 3, not 4; Short further down
		// refuses 3,9 and gives null.
		assertEquals(3, Type(Integer.class).NewInstance("3.9"));
		assertEquals((short)7, Type(Short.class).NewInstance("7"));
		// Empty text gives null for a number but stays empty for a String.
		assertNull(Type(Integer.class).NewInstance(""));
		assertEquals("", Type(String.class).NewInstance(""));
		assertNull(Type(Integer.class).NewInstance("abc"));
		assertNull(Type(Short.class).NewInstance("3,9"));
	}

	@Test
	void DatesInTheThreeForms()
	{
		Calendar Cal = Calendar.getInstance();
		Cal.setTime((Date)Type(Date.class).NewInstance("2024-05-17T08:30:00"));
		assertEquals(2024, Cal.get(Calendar.YEAR));
		assertEquals(8, Cal.get(Calendar.HOUR_OF_DAY));
		Cal.setTime((Date)Type(Date.class).NewInstance("17.05.2024"));
		assertEquals(Calendar.MAY, Cal.get(Calendar.MONTH));
		Cal.setTime((Date)Type(Date.class).NewInstance("17.05.2024 13:45:10"));
		assertEquals(45, Cal.get(Calendar.MINUTE));
		// Day 32 gives null, so the date forms are not read leniently.
		assertNull(Type(Date.class).NewInstance("32.05.2024"));
		assertNull(Type(Date.class).NewInstance("gestern"));
	}
}
