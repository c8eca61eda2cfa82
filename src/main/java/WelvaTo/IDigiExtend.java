package WelvaTo;

import RIS_View.CLayerInfo;
import RIS_View.IModuleContainer;

import java.awt.Shape;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Interface für HBShape Erweiterungen, für Funktionen des Zugriffs auf die DigitalesGelände-Module.<br>
 */
public interface IDigiExtend
{
	public static enum GeometryTypes { None, Point, MultiPoint, MultiCurve, MultiSurface }
	public static enum GeometryForm { GML, WKT }

	public static class EditInfo
	{
		public Ident Feature = null; // Auszuführende Aktion: Anzulegendes oder zu editierendes bzw. zu löschendes Objekt
		public String LayerTitle = ""; // Name des angeschobenen Layers (= WFS Featuretypname oder ein Einzel-Descriptor)
		public String FeatureServiceName = ""; // Name des Feature-Service (= WFS DataSource)
		public String FeatureNameSpace = ""; // Namensraum des Feature-Service für Insert Operationen
		public String StoreMessage = null;
			// Rückgabe des Erweiterungsmoduls für ala Aktion:
			//   0: FeatureTypeInfo: !Null ist TypeInfo Prozedur abgeschlossen, muss mindestens FeatureServiceName, FeatureTypeName und GeometryType enthalten
			//   1: ShowPrefsFor: !Null ist Optionsdialog abgeschlossen
			//   2: InsertFeature: !Null ist Insert Prozedur abgeschlossen (= Fehlermeldung oder Ok)
			//   3: UpdateFeature: !Null ist Update Prozedur abgeschlossen (= Fehlermeldung oder Ok)
			//   4: DeleteFeature: !Null ist Delete Prozedur abgeschlossen (= Fehlermeldung oder Ok)
		public IModuleContainer.CBlendResult BlendResult = null; // Test Ergebnisse (noch) nicht implementiert
		public Object Aux = null; // reserviert für Sonderlocken

		/**
		 * Null text arguments keep their empty-string defaults, so these three fields start
		 * non-null; Feature is stored as given and may be null.
		 */
		public EditInfo(Ident Feature, String LayerTitle, String FeatureServiceName, String FeatureNameSpace)
		{
			this.Feature = Feature;
			if( LayerTitle != null )
				this.LayerTitle = LayerTitle;
			if( FeatureServiceName != null )
				this.FeatureServiceName = FeatureServiceName;
			if( FeatureNameSpace != null )
				this.FeatureNameSpace = FeatureNameSpace;
		}
	}

	public static class Ident
	{
		public CLayerInfo LayerInfo = null; // Originaler Layer (= WFS FeatureType) enthält [Name] und GmlID-FieldName
		public Object[] OriginObj = null; // SimpleFeature bei WFS (ist Index im WFS eindeutig?)
		public String TypeName = ""; // optional, hier kann ein Einzelfeature-Descriptor-Name reinkommen
			// Feature-Erzeugung bzw. -Typ-Kennzeichnung nur mit diesem Namen möglich, braucht keine Descriptor-Exitenz!
		public String GeoIDName = ""; // Name-String Feld, optional kann hier der FeatureID-Name reinkommen
			// Hier konkret wird der Name des Fields erwartet, in welchem der Unique Wert abgelegt ist (Key Name = ogc_fid)
		public String GeoIDValue=""; // Feature ID Feld-Text (Vorsicht: Text Größe muss mit WFS übereinstimmen, ctl. Kurzhack oder max. 32),
			// Hier wird jeweils das erste Objektes des Originallayers angenommen, Bereich-Sets sind nicht zulässig (wie bei HBShape üblich)
			// Ebenfalls optional, muss nicht, aber kann übergeben sein. (auch nicht für Insert Objekte).
			// Der WFS-Wert kommt gegebenenfalls ergänzt um eine Fortschreibungsnummer vor (Trennzeichen '@')
			// Es wird nur der WFS Key-Wert ausgewertet, eine Fortschreibungsnummer wird erstmal nicht erwartet)

		public Ident(String TypeName, String GeoIDName, String GeoIDValue, CLayerInfo LayerInfo, Object[] OriginObj)
		{
			// Null strings are replaced by the empty defaults; LayerInfo and OriginObj are stored
			// as the same references, and the array is not copied.
			if( TypeName != null )
				this.TypeName = TypeName;
			if( GeoIDName != null )
				this.GeoIDName = GeoIDName;
			if( GeoIDValue != null )
				this.GeoIDValue = GeoIDValue;
			this.LayerInfo = LayerInfo;
			this.OriginObj = OriginObj;
		}
	}

	public static class CFieldType
	{
		public String Name = null;
		public Class Type = null;
		public int MaxLen = 0;
		public boolean Editable = true;
		public boolean Nullable = true;
		/** Timestamp is set automatically */
		public boolean AutoTimeStamp = false;
		/** EditUser is set automatically */
		public boolean AutoEditUser = false;
		public CCodeEntry[] Codes = null;

		public CFieldType(String FieldName, Class FieldClass, boolean Editable, boolean Nullable)
		{
			Name = FieldName; Type = FieldClass; this.Editable = Editable; this.Nullable = Nullable;
		}

		/**
		 * Converts field text into an instance of Type. It returns null for null input, for empty
		 * input to non-String types, for unhandled types and for any parse failure.
		 */
		public Object NewInstance(String Value)
		{
			try
			{
				if( Value == null )
					return null;
				// Strings pass through unchanged, even when empty.
				if( Type == String.class )
					return Value;
				// Geometry fields yield the field name, not the value text.
				if( Type == Shape.class )
					return Name;
				if( Value.length() == 0 )
					return null;
				if( Type == Short.class )
				{
					// A dot after the first character means a decimal value, which is truncated:
					// "3.9" gives 3. A comma-only value such as "3,9" fails to parse and yields
					// null.
					if( Value.indexOf('.') > 0 )
						return new Double(Value.replace(',','.')).shortValue();
					return new Short(Value);
				}
				if( Type == Integer.class )
				{
					if( Value.indexOf('.') > 0 )
						return new Double(Value.replace(',','.')).intValue();
					return new Integer(Value);
				}
				// A decimal comma is accepted: "1,5" gives 1.5.
				if( Type == Float.class )
					return new Float(Value.replace(',','.'));
				if( Type == Double.class )
					return new Double(Value.replace(',','.'));
				if( Type == Date.class )
				{
					SimpleDateFormat TimeForm;
					// ISO-like text with a dash and a 'T' is parsed without a zone.
					if( (Value.indexOf('-') > 0) && (Value.indexOf('T') > 0) )
						TimeForm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					else
					{
						if( Character.isDigit(Value.charAt(0)) )
						{
							// Ten characters starting with a digit means a date only in dd.MM.yyyy
							// form. Other digit-led text needs the time part too.
							if( Value.length() == 10 )
								TimeForm = new SimpleDateFormat("dd.MM.yyyy");
							else
								TimeForm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
						}
						else
							TimeForm = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
					}
					// Strict parsing rejects out-of-range parts, such as day 32, instead of
					// rolling them over.
					TimeForm.setLenient(false);
					return TimeForm.parse(Value);
				}
			}
			catch(Throwable Exc)
			{
				// Every failure, including runtime errors, becomes null. Callers therefore cannot
				// tell bad input from empty input.
				Exc.printStackTrace();
				return null;
			}
			return null;
		}
		public String toString()
		{
			return Name;
		}
	}

	public static class CCodeEntry
	{
		protected int Index = -1;
		protected Object Code = null;
		protected String Text = "";

		/**
		 * The display text is Text, not Code or Index.
		 */
		public String toString()
		{
			return Text;
		}
	}

	public static class CField
	{
		public CFieldType Type = null;
		public Object Value = null;
	}

	public static class FeatureTypeInfo
	{
		public String FeatureServiceName = ""; // Name des Feature Service, wird zum Speichern benötigt
		public String FeatureTypeName = ""; // Gebe hier entweder einen Typ-Namen oder einen FeatureType Namen an
		public String FeatureNameSpace = ""; // Namensraum des Feature Types
		public String GeometryFieldName = ""; // Geometriefeld-Name bei WFS
		public GeometryTypes GeometryType = GeometryTypes.None;
		public int EPSG = 0; // Rückgebebnes SRS, gegebenfalls Unbekannt (=0), hier sind nur die EPSG Codes möglich
		public ArrayList<CField> TypeList = null;

		public FeatureTypeInfo(String FeatureService, String FeatureType)
		{
			if( FeatureService != null )
				FeatureServiceName = FeatureService;
			if( FeatureType != null )
				FeatureTypeName = FeatureType;
			// TypeList starts as an empty list, so AddFieldType works right after construction.
			TypeList = new ArrayList<CField>();
		}
		public void AddFieldType(CFieldType FieldType)
		{
			CField Field = new CField();
			Field.Type = FieldType;
			TypeList.add(Field);
		}
		/**
		 * Returns the first field whose name matches GeometryFieldName ignoring case, or null if
		 * there is none. Every entry needs a Type with a non-null Name.
		 */
		public CField GetGeometryField()
		{
			for( CField Field : TypeList )
			{
				if( Field.Type.Name.compareToIgnoreCase(GeometryFieldName) == 0 )
					return Field;
			}
			return null;
		}
	}

	public static class Preferences
	{
		public boolean FlipAxisOrder = false;
		public int GmlType = 0;
		public GeometryForm GeometryText = GeometryForm.WKT;

		public Preferences()
		{
		}
	}

	/**
	 * Läßt den Optionen Dialog öffnen und speichert daraufhin die geänderten Optionen.
	 * Frei für ein hier kann jeder alles mit jedem anstellen, auf eigene Gefahr und ohne Risiko für HBShape
	 * @param Info EditInfo Objekt, ein Feld muss gesetzt sein.
	 * @return Optionen (Im Fehlerfall ist EditInfo.StoreMessage != null).
	 */
	public Preferences ShowPrefsFor(EditInfo Info);

	/**
	 * Wird Aufgerufen, bei neuen Features, und damit diese gleich mal mit allen notwendigen Feldern gegeneinander getestet werden können.
	 * @param Info EditInfo Objekt, ein Feld muss gesetzt sein.
	 * @return Aktuell definierter FeatureType (Im Fehlerfall ist EditInfo.StoreMessage != null).
	 */
	public FeatureTypeInfo GetTypeInfo(EditInfo Info, IModuleContainer IMod);

	/**
	 * Muss implementiert sein, schreibe in die Datenbank
	 * @param Info EditInfo Objekt, mindestens ein Feld muss gesetzt sein (fremdes Feature hat nur LayerInfo (+OriginObj))
	 * @param FeatureType Gesamtobjekt, ein Feld muss gesetzt sein (Wert ist bereits überprüft)
	 * @return !Null wenn abgeschlossen.
	 */
	public String InsertFeature(EditInfo Info, FeatureTypeInfo FeatureType);

	/**
	 * Muss implementiert sein, schreibe in die Datenbank
	 * @param Info EditInfo Objekt, Feature Feld dazu muss gesetzt sein (Wert ist bereits überprüft)
	 * @param FeatureType Gesamtobjekt, ein Feld muss gesetzt sein (Wert ist bereits überprüft)
	 * @return !Null wenn abgeschlossen.
	 */
	public String UpdateFeature(EditInfo Info, FeatureTypeInfo FeatureType);

	/**
	 * Muss implementiert sein, lösche aus der Datenbank
	 * @param Info EditInfo Objekt, mindestens ein Feld muss gesetzt sein
	 * @return !Null wenn abgeschlossen.
	 */
	public String DeleteFeature(EditInfo Info);

}
