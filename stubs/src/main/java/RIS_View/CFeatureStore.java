// Stand-in for the host's geo services (package RIS_View): an in-process WFS 1.1.0 replacement over
// a feature store. Seeded from a GML 3.1.1 file, the working copy is written after each transaction.
// It answers DescribeFeatureType, GetFeatureWithLock and Transaction (Insert, Update, Delete).
package RIS_View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CFeatureStore
{
	public static final String NameSpace = "urn:welvato:app";

	/** One stored feature. */
	public static class CFeature
	{
		public String TypeName;
		public String GmlId;
		public LinkedHashMap<String, String> Values = new LinkedHashMap<String, String>();
		public CGeoShape Geometry;
	}

	private static class CLock
	{
		String LockId;
		long Expiry;
	}

	/** Type name -> field name -> XML Schema type (a trailing '!' marks a field that is not nullable). */
	private final LinkedHashMap<String, LinkedHashMap<String, String>> Types = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	private final ArrayList<CFeature> Features = new ArrayList<CFeature>();
	private final HashMap<String, CLock> Locks = new HashMap<String, CLock>();
	private final HashMap<String, Integer> NextIds = new HashMap<String, Integer>();
	private final File WorkFile;
	private final int EPSG;
	private final long LockMillis;

	public CFeatureStore(Properties Settings, File SeedFile, File WorkFile) throws Exception
	{
		this.WorkFile = WorkFile;
		EPSG = Integer.parseInt(Settings.getProperty("Map.EPSG", "25832"));
		LockMillis = 1000L * Long.parseLong(Settings.getProperty("Lock.Seconds", "300"));
		for (String Key : Settings.stringPropertyNames())
		{
			if (!Key.startsWith("Type.") || !Key.endsWith(".Fields")) continue;
			LinkedHashMap<String, String> Fields = new LinkedHashMap<String, String>();
			for (String Field : Settings.getProperty(Key).split(","))
			{
				int Split = Field.indexOf(':');
				Fields.put(Field.substring(0, Split).trim(), Field.substring(Split + 1).trim());
			}
			Types.put(Key.substring(5, Key.length() - 7), Fields);
		}
		Load((WorkFile != null && WorkFile.exists()) ? WorkFile : SeedFile);
	}

	public int GetEPSG()
	{
		return EPSG;
	}

	public synchronized List<CFeature> GetFeatures(String TypeName)
	{
		ArrayList<CFeature> Result = new ArrayList<CFeature>();
		for (CFeature Feature : Features)
			if (Feature.TypeName.equals(TypeName)) Result.add(Feature);
		return Result;
	}

	public synchronized CFeature GetFeature(String GmlId)
	{
		for (CFeature Feature : Features)
			if (Feature.GmlId.equals(GmlId)) return Feature;
		return null;
	}

	//===========================================
	// the WFS requests
	//===========================================

	/** Answers one request: Query holds URL parameters (GET), PostXml the body (POST). */
	public synchronized InputStream Request(String Query, String PostXml)
	{
		String Answer;
		try
		{
			if (PostXml != null && PostXml.length() > 0)
			{
				// the post travels as bytes of the platform charset and is read as UTF-8, as over HTTP
				byte[] Body = PostXml.getBytes(Charset.defaultCharset());
				Element Root = Parse(new ByteArrayInputStream(Body)).getDocumentElement();
				String Name = LocalName(Root.getNodeName());
				// Only GetFeatureWithLock and Transaction are read from a post; WFS 1.1.0 also
				// takes GetCapabilities, DescribeFeatureType and GetFeature as XML, and here those
				// get OperationNotSupported.
				if (Name.equals("GetFeatureWithLock")) Answer = GetFeatureWithLock(Root);
				else if (Name.equals("Transaction")) Answer = Transaction(Root);
				else Answer = Exception("OperationNotSupported", "Request " + Name + " is not supported.");
			}
			else
			{
				Map<String, String> Params = new HashMap<String, String>();
				for (String Param : Query.split("&"))
				{
					int Split = Param.indexOf('=');
					if (Split > 0) Params.put(Param.substring(0, Split).toLowerCase(), Param.substring(Split + 1));
				}
				// DescribeFeatureType is the only GET request answered; GetCapabilities and
				// GetFeature, which WFS 1.1.0 also defines as GET requests, get
				// OperationNotSupported here.
				if ("DescribeFeatureType".equalsIgnoreCase(Params.get("request")))
					Answer = DescribeFeatureType(LocalName(String.valueOf(Params.get("typename"))));
				else Answer = Exception("OperationNotSupported", "Request " + Params.get("request") + " is not supported.");
			}
		}
		catch (Throwable e)
		{
			Answer = Exception("NoApplicableCode", String.valueOf(e.getMessage()));
		}
		return new ByteArrayInputStream(Answer.getBytes(StandardCharsets.UTF_8));
	}

	private String DescribeFeatureType(String TypeName)
	{
		LinkedHashMap<String, String> Fields = Types.get(TypeName);
		if (Fields == null) return Exception("InvalidParameterValue", "Unknown feature type " + TypeName + ".");
		StringBuilder Xml = new StringBuilder();
		Xml.append("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml\" ");
		Xml.append("xmlns:app=\"" + NameSpace + "\" targetNamespace=\"" + NameSpace + "\" elementFormDefault=\"qualified\">");
		Xml.append("<xsd:complexType name=\"" + TypeName + "Type\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>");
		for (Map.Entry<String, String> Field : Fields.entrySet())
		{
			String Type = Field.getValue();
			boolean Mandatory = Type.endsWith("!");
			if (Mandatory) Type = Type.substring(0, Type.length() - 1);
			if (!Type.startsWith("gml:")) Type = "xsd:" + Type;
			// a nullable field has minOccurs="0"; without it XML Schema requires the element
			Xml.append("<xsd:element name=\"" + Field.getKey() + "\" type=\"" + Type + "\"" +
				(Mandatory ? " nillable=\"false\"/>" : " minOccurs=\"0\" nillable=\"true\"/>"));
		}
		Xml.append("</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>");
		Xml.append("<xsd:element name=\"" + TypeName + "\" type=\"app:" + TypeName + "Type\" substitutionGroup=\"gml:_Feature\"/></xsd:schema>");
		return Xml.toString();
	}

	private String GetFeatureWithLock(Element Root) throws Exception
	{
		Element Query = FirstChild(Root, "Query");
		String RequestType = Query.getAttribute("typeName");
		String TypeName = LocalName(RequestType);
		if (!Types.containsKey(TypeName)) return Exception("InvalidParameterValue", "Unknown feature type " + TypeName + ".");
		List<CFeature> Matches = Filter(TypeName, FirstChild(Query, "Filter"));
		if (Matches.isEmpty()) return Exception("InvalidParameterValue", "No feature of " + TypeName + " matches the filter.");
		ExpireLocks();
		for (CFeature Feature : Matches)
			if (Locks.containsKey(Feature.GmlId))
				return Exception("CannotLockAllFeatures", "Feature " + Feature.GmlId + " is already locked.");
		CLock Lock = new CLock();
		Lock.LockId = UUID.randomUUID().toString();
		// Every lock lasts the fixed Lock.Seconds setting, 300 by default; the request's expiry
		// attribute, which WFS 1.1.0 gives in minutes, is not read.
		Lock.Expiry = System.currentTimeMillis() + LockMillis;
		StringBuilder Xml = new StringBuilder("<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"" +
			NameSpace + "\" lockId=\"" + Lock.LockId + "\">");
		for (CFeature Feature : Matches)
		{
			Locks.put(Feature.GmlId, Lock);
			Xml.append("<gml:featureMember>").append(FeatureXml(Feature, RequestType)).append("</gml:featureMember>");
		}
		return Xml.append("</wfs:FeatureCollection>").toString();
	}

	private String Transaction(Element Root) throws Exception
	{
		ExpireLocks();
		Element LockElem = FirstChild(Root, "LockId");
		String LockId = (LockElem != null) ? LockElem.getTextContent().trim() : null;
		boolean LockKnown = (LockId == null) || Locks.values().stream().anyMatch(Lock -> Lock.LockId.equals(LockId));
		if (!LockKnown) return Exception("InvalidParameterValue", "Lock " + LockId + " is unknown or expired.");
		int Inserted = 0, Updated = 0, Deleted = 0;
		ArrayList<String> NewIds = new ArrayList<String>();
		for (Node Child = Root.getFirstChild(); Child != null; Child = Child.getNextSibling())
		{
			if (Child.getNodeType() != Node.ELEMENT_NODE) continue;
			Element Action = (Element)Child;
			String Name = LocalName(Action.getNodeName());
			if (Name.equals("Insert"))
			{
				for (Node Item = Action.getFirstChild(); Item != null; Item = Item.getNextSibling())
				{
					if (Item.getNodeType() != Node.ELEMENT_NODE) continue;
					String TypeName = LocalName(Item.getNodeName());
					if (!Types.containsKey(TypeName)) return Exception("InvalidParameterValue", "Unknown feature type " + TypeName + ".");
					CFeature Feature = NewFeature(TypeName);
					ReadFeatureValues(Feature, (Element)Item);
					Features.add(Feature);
					NewIds.add(Feature.GmlId);
					Inserted++;
				}
			}
			else if (Name.equals("Update") || Name.equals("Delete"))
			{
				String TypeName = LocalName(Action.getAttribute("typeName"));
				if (!Types.containsKey(TypeName)) return Exception("InvalidParameterValue", "Unknown feature type " + TypeName + ".");
				List<CFeature> Matches = Filter(TypeName, FirstChild(Action, "Filter"));
				if (Matches.isEmpty()) return Exception("InvalidParameterValue", "No feature of " + TypeName + " matches the filter.");
				for (CFeature Feature : Matches)
				{
					CLock Lock = Locks.get(Feature.GmlId);
					if (Lock != null && !Lock.LockId.equals(LockId))
						return Exception("InvalidParameterValue", "Feature " + Feature.GmlId + " is locked.");
				}
				for (CFeature Feature : Matches)
				{
					if (Name.equals("Delete"))
					{
						Features.remove(Feature);
						Deleted++;
						continue;
					}
					for (Element Property : Children(Action, "Property"))
					{
						String Field = FirstChild(Property, "Name").getTextContent().trim();
						Element Value = FirstChild(Property, "Value");
						if (!Types.get(TypeName).containsKey(Field)) return Exception("InvalidParameterValue", "Unknown property " + Field + ".");
						if (Types.get(TypeName).get(Field).startsWith("gml:"))
							Feature.Geometry = (Value == null) ? null : ReadGeometry(Value);
						else if (Value == null) Feature.Values.remove(Field);
						else Feature.Values.put(Field, Value.getTextContent());
					}
					Updated++;
				}
			}
		}
		// Locks are freed only for an explicit releaseAction of ALL; WFS 1.1.0 treats a missing
		// releaseAction as ALL, whereas here the lock then stays until it expires.
		if ("ALL".equals(Root.getAttribute("releaseAction")) && LockId != null)
			Locks.values().removeIf(Lock -> Lock.LockId.equals(LockId));
		Save();
		StringBuilder Xml = new StringBuilder("<wfs:TransactionResponse xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:ogc=\"http://www.opengis.net/ogc\" version=\"1.1.0\">");
		Xml.append("<wfs:TransactionSummary><wfs:totalInserted>" + Inserted + "</wfs:totalInserted><wfs:totalUpdated>" + Updated +
			"</wfs:totalUpdated><wfs:totalDeleted>" + Deleted + "</wfs:totalDeleted></wfs:TransactionSummary>");
		if (!NewIds.isEmpty())
		{
			Xml.append("<wfs:InsertResults>");
			for (String Id : NewIds) Xml.append("<wfs:Feature><ogc:FeatureId fid=\"" + Id + "\"/></wfs:Feature>");
			Xml.append("</wfs:InsertResults>");
		}
		return Xml.append("</wfs:TransactionResponse>").toString();
	}

	private void ExpireLocks()
	{
		long Now = System.currentTimeMillis();
		Locks.values().removeIf(Lock -> Lock.Expiry < Now);
	}

	/** The features of the type that ogc:GmlObjectId or ogc:PropertyIsEqualTo selects; every one without a filter. */
	private List<CFeature> Filter(String TypeName, Element FilterElem)
	{
		ArrayList<CFeature> Result = new ArrayList<CFeature>();
		// Only these two operators are read; any other Filter Encoding operator, such as a spatial
		// or range test, is ignored here, so such a filter selects every feature of the type,
		// where a WFS would apply it.
		Element ById = (FilterElem != null) ? FirstChild(FilterElem, "GmlObjectId") : null;
		Element Equal = (FilterElem != null) ? FirstChild(FilterElem, "PropertyIsEqualTo") : null;
		for (CFeature Feature : GetFeatures(TypeName))
		{
			if (ById != null && !Feature.GmlId.equals(ById.getAttribute("gml:id"))) continue;
			if (Equal != null)
			{
				String Field = FirstChild(Equal, "PropertyName").getTextContent().trim();
				String Literal = FirstChild(Equal, "Literal").getTextContent();
				if (!Literal.equals(Feature.Values.get(Field))) continue;
			}
			Result.add(Feature);
		}
		return Result;
	}

	private CFeature NewFeature(String TypeName)
	{
		int Next = NextIds.getOrDefault(TypeName, 1);
		NextIds.put(TypeName, Next + 1);
		CFeature Feature = new CFeature();
		Feature.TypeName = TypeName;
		Feature.GmlId = TypeName + "." + Next;
		// an OBJECTID field is managed by the service
		if (Types.get(TypeName).containsKey("OBJECTID")) Feature.Values.put("OBJECTID", String.valueOf(Next));
		return Feature;
	}

	private void ReadFeatureValues(CFeature Feature, Element Item)
	{
		LinkedHashMap<String, String> Fields = Types.get(Feature.TypeName);
		for (Node Child = Item.getFirstChild(); Child != null; Child = Child.getNextSibling())
		{
			if (Child.getNodeType() != Node.ELEMENT_NODE) continue;
			String Field = LocalName(Child.getNodeName());
			if (!Fields.containsKey(Field)) continue;
			if (Fields.get(Field).startsWith("gml:")) Feature.Geometry = ReadGeometry((Element)Child);
			else if (!Field.equals("OBJECTID") || !Feature.Values.containsKey(Field)) Feature.Values.put(Field, Child.getTextContent());
		}
	}

	//===========================================
	// GML geometry
	//===========================================

	/** Reads every gml:Polygon, gml:LineString and gml:Point below Parent. */
	public CGeoShape ReadGeometry(Element Parent)
	{
		CGeoShape Shape = new CGeoShape(EPSG);
		ReadGeometry(Parent, Shape);
		return Shape;
	}

	private void ReadGeometry(Element Parent, CGeoShape Shape)
	{
		for (Node Child = Parent.getFirstChild(); Child != null; Child = Child.getNextSibling())
		{
			if (Child.getNodeType() != Node.ELEMENT_NODE) continue;
			Element Elem = (Element)Child;
			String Name = LocalName(Elem.getNodeName());
			if (Name.equals("Polygon"))
			{
				double[][] Outer = ReadPosList(Elem.getElementsByTagName("gml:exterior").item(0));
				NodeList Inner = Elem.getElementsByTagName("gml:interior");
				double[][] InX = null, InY = null;
				if (Inner.getLength() > 0)
				{
					InX = new double[Inner.getLength()][];
					InY = new double[Inner.getLength()][];
					for (int ring = 0; ring < Inner.getLength(); ring++)
					{
						double[][] Ring = ReadPosList(Inner.item(ring));
						InX[ring] = Ring[0];
						InY[ring] = Ring[1];
					}
				}
				Shape.Add(new CPolygon(Outer[0], Outer[1], InX, InY));
			}
			else if (Name.equals("LineString"))
			{
				double[][] Coords = ReadPosList(Elem);
				Shape.Add(new CLine(Coords[0], Coords[1], null));
			}
			else if (Name.equals("Point"))
			{
				double[][] Coords = ReadPosList(Elem);
				Shape.Add(new CPoint(Coords[0][0], Coords[1][0]));
			}
			else ReadGeometry(Elem, Shape);
		}
	}

	private static double[][] ReadPosList(Node Parent)
	{
		Element Elem = (Element)Parent;
		NodeList Lists = Elem.getElementsByTagName("gml:posList");
		if (Lists.getLength() == 0) Lists = Elem.getElementsByTagName("gml:pos");
		String[] Numbers = Lists.item(0).getTextContent().trim().split("\\s+");
		double[][] Coords = new double[2][Numbers.length / 2];
		for (int idx = 0; idx < Coords[0].length; idx++)
		{
			Coords[0][idx] = Double.parseDouble(Numbers[2 * idx]);
			Coords[1][idx] = Double.parseDouble(Numbers[2 * idx + 1]);
		}
		return Coords;
	}

	private String GeometryXml(CGeoShape Shape)
	{
		StringBuilder Xml = new StringBuilder();
		String Srs = " srsName=\"EPSG:" + EPSG + "\"";
		if (Shape.Shapes.size() > 0)
		{
			Xml.append("<gml:MultiSurface" + Srs + ">");
			for (Object Item : Shape.Shapes)
			{
				CPolygon Polygon = (CPolygon)Item;
				Xml.append("<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>" + PosList(Polygon.ExternX, Polygon.ExternY) +
					"</gml:LinearRing></gml:exterior>");
				for (int ring = 0; Polygon.InternX != null && ring < Polygon.InternX.length; ring++)
					Xml.append("<gml:interior><gml:LinearRing>" + PosList(Polygon.InternX[ring], Polygon.InternY[ring]) + "</gml:LinearRing></gml:interior>");
				Xml.append("</gml:Polygon></gml:surfaceMember>");
			}
			Xml.append("</gml:MultiSurface>");
		}
		else if (Shape.Lines.size() > 0)
		{
			Xml.append("<gml:MultiCurve" + Srs + ">");
			for (Object Item : Shape.Lines)
				Xml.append("<gml:curveMember><gml:LineString>" + PosList(((CLine)Item).PosX, ((CLine)Item).PosY) + "</gml:LineString></gml:curveMember>");
			Xml.append("</gml:MultiCurve>");
		}
		else
		{
			Xml.append("<gml:MultiPoint" + Srs + ">");
			for (Object Item : Shape.Points)
				Xml.append("<gml:pointMember><gml:Point><gml:pos>" + ((CPoint)Item).PosX + " " + ((CPoint)Item).PosY + "</gml:pos></gml:Point></gml:pointMember>");
			Xml.append("</gml:MultiPoint>");
		}
		return Xml.toString();
	}

	private static String PosList(double[] PosX, double[] PosY)
	{
		StringBuilder List = new StringBuilder("<gml:posList>");
		for (int idx = 0; idx < PosX.length; idx++) List.append(idx > 0 ? " " : "").append(PosX[idx]).append(' ').append(PosY[idx]);
		return List.append("</gml:posList>").toString();
	}

	private String FeatureXml(CFeature Feature, String ElementName)
	{
		StringBuilder Xml = new StringBuilder("<" + ElementName + " gml:id=\"" + Feature.GmlId + "\">");
		for (Map.Entry<String, String> Field : Types.get(Feature.TypeName).entrySet())
		{
			String Name = Field.getKey();
			if (Field.getValue().startsWith("gml:"))
			{
				if (Feature.Geometry != null) Xml.append("<" + Name + ">" + GeometryXml(Feature.Geometry) + "</" + Name + ">");
			}
			else if (Feature.Values.get(Name) != null)
				Xml.append("<" + Name + ">" + Mask(Feature.Values.get(Name)) + "</" + Name + ">");
		}
		return Xml.append("</" + ElementName + ">").toString();
	}

	//===========================================
	// the store file
	//===========================================

	private void Load(File GmlFile) throws Exception
	{
		Element Root = Parse(Files.newInputStream(GmlFile.toPath())).getDocumentElement();
		for (Element Member : Children(Root, "featureMember"))
			for (Node Item = Member.getFirstChild(); Item != null; Item = Item.getNextSibling())
			{
				if (Item.getNodeType() != Node.ELEMENT_NODE) continue;
				CFeature Feature = new CFeature();
				Feature.TypeName = LocalName(Item.getNodeName());
				Feature.GmlId = ((Element)Item).getAttribute("gml:id");
				if (!Types.containsKey(Feature.TypeName)) continue;
				ReadFeatureValues(Feature, (Element)Item);
				Features.add(Feature);
				int Number = Integer.parseInt(Feature.GmlId.substring(Feature.GmlId.lastIndexOf('.') + 1));
				NextIds.put(Feature.TypeName, Math.max(NextIds.getOrDefault(Feature.TypeName, 1), Number + 1));
			}
	}

	private void Save() throws Exception
	{
		if (WorkFile == null) return;
		StringBuilder Xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" " +
			"xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"" + NameSpace + "\">\n");
		for (CFeature Feature : Features)
			Xml.append("<gml:featureMember>").append(FeatureXml(Feature, "app:" + Feature.TypeName)).append("</gml:featureMember>\n");
		Xml.append("</wfs:FeatureCollection>\n");
		if (WorkFile.getParentFile() != null) WorkFile.getParentFile().mkdirs();
		Files.write(WorkFile.toPath(), Xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	//===========================================
	// helpers
	//===========================================

	/** Parses without namespace awareness; names keep their prefixes. */
	public static Document Parse(InputStream Stream) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Stream);
	}

	private static String LocalName(String Name)
	{
		return Name.substring(Name.indexOf(':') + 1);
	}

	private static Element FirstChild(Element Parent, String LocalName)
	{
		List<Element> Found = Children(Parent, LocalName);
		return Found.isEmpty() ? null : Found.get(0);
	}

	private static List<Element> Children(Element Parent, String LocalName)
	{
		ArrayList<Element> Found = new ArrayList<Element>();
		for (Node Child = Parent.getFirstChild(); Child != null; Child = Child.getNextSibling())
			if (Child.getNodeType() == Node.ELEMENT_NODE && LocalName(Child.getNodeName()).equals(LocalName)) Found.add((Element)Child);
		return Found;
	}

	private static String Mask(String Text)
	{
		return Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String Exception(String Code, String Text)
	{
		return "<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows\" version=\"1.1.0\"><ows:Exception exceptionCode=\"" + Code +
			"\"><ows:ExceptionText>" + Mask(Text) + "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>";
	}
}
