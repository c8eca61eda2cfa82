/*
 * Edits features on an OGC Web Feature Service. GetTypeInfo reads a DescribeFeatureType schema
 * into a FeatureTypeInfo of field types, and ShowPrefsFor asks callers for geometry as GML text.
 * InsertFeature, UpdateFeature and DeleteFeature build wfs:Transaction XML, send it through the
 * module container and parse the returned DOM. Each returns null on success or a German message
 * built from an ExceptionReport. Update and delete may first call GetWfsLock, which puts a
 * LockInfo into Info.Aux; MapWfsUpdate and MapWfsDelete read it back to write wfs:LockId. The lock
 * ids last obtained are kept in instance fields across calls for reuse on the same feature.
 */
package WelvaTo;

import RIS_View.IModuleContainer;

import java.awt.Shape;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance keeps lock state that GetWfsLock, UpdateFeature and DeleteFeature share. Repeated
 * edits of the same feature through the same instance can therefore reuse a lock the server still
 * holds.
 */
public class COgcExtend implements IDigiExtend
{
    /**
     * Gives access to WelvaTo, which supplies the WFS version per service.
     */
    private CToolsPanel Panel = null;
    /**
     * Set once in the constructor and used for every request, for DOM parsing, for service
     * properties and for the diagnostic switch.
     */
    private IModuleContainer Container = null;
    /**
     * Ids of the last successful GetFeatureWithLock on this instance. GetWfsLock reuses them when
     * the server says that same feature is already locked. They are cleared after an update or
     * delete reports exactly one changed feature.
     */
    private LockInfo LastValidLock = new LockInfo();
    /** Type name and id value of the feature that LastValidLock locks. */
    private String LastLockedFeature = "";

// Formate =====================================================================

public static final String DateFormat = "##'.##'.####' ##':##':##";
public static final String TimeFormat = "dd.MM.yyyy HH:mm:ss";
public static final String DateForm = "dd.MM.yyyy";

/**
 * Local date and time to the second, with no zone or fraction. SimpleDateFormat applies the JVM
 * default time zone when it formats.
 */
public static final String WfsTimeForm = "yyyy-MM-dd'T'HH:mm:ss";

// construction ================================================================

public COgcExtend(CToolsPanel panel)
{   Panel = panel;
    // The panel and its WelvaTo must be non-null here, otherwise construction throws.
    Container = panel.WelvaTo.GetMod();
}

// protected ===================================================================

protected boolean UseLock(String GeoService)
{
    // Reads the per-service property WithLock.
    String WithLock = Container.getGeoServiceProperty(GeoService,"WithLock");
    // A non-empty value turns locking on only when it equals "on", ignoring case, so "ON" locks
    // and "off" or "yes" do not.
    if (WithLock.length() > 0) return WithLock.compareToIgnoreCase("on") == 0;
    // An empty value falls through to true, so locking is the default.
    return true;
}

/**
 * Decides by column name alone, ignoring case, so "Shape.Area" and "shape.area" both give false.
 * GetTypeInfo stores the result in each CFieldType, and GetAttributesUtf8 never sends fields
 * marked false.
 */
protected boolean Editable(String Name)
{   boolean Editable = true;
    if ("OBJECTID".compareToIgnoreCase(Name) == 0) Editable = false;
    else if ("GLOBALID".compareToIgnoreCase(Name) == 0) Editable = false;
    else if ("SHAPE".compareToIgnoreCase(Name) == 0) Editable = false;
    else if ("SHAPE.LEN".compareToIgnoreCase(Name) == 0) Editable = false;
    else if ("SHAPE.STLENGTH__".compareToIgnoreCase(Name) == 0) Editable = false;
    else if ("SHAPE.AREA".compareToIgnoreCase(Name) == 0) Editable = false;
    else if ("SHAPE.STAREA__".compareToIgnoreCase(Name) == 0) Editable = false;
    return Editable;
}

protected String GetNsPrefix(String NameSpace)
{
    if (NameSpace != null && NameSpace.length() > 0)
    {   int idx1 = NameSpace.indexOf(':');
        int idx2 = NameSpace.indexOf('=');
        if (idx1 > 0 && idx2 > idx1) return NameSpace.substring(idx1+1,idx2).trim();
    }
    // Null, empty or unprefixed input yields "", so callers leave the type name unprefixed.
    return "";
}

/**
 * A new formatter is created on each call. Any exception is printed and "" is returned, and
 * GetAttributesUtf8 treats "" as no value.
 */
protected String EditToWfsTime(Date Edit)
{   String WfsTime = "";
    try
    {   SimpleDateFormat WfsForm = new SimpleDateFormat(WfsTimeForm);
        WfsTime = WfsForm.format(Edit);
    }
    catch (Throwable ex)
    {   ex.printStackTrace();
    }
    return WfsTime;
}

/**
 * Builds attribute XML in two shapes. With forUpdate, each editable non-geometry field becomes a
 * wfs:Property with wfs:Name, plus wfs:Value only when the text is non-empty. Otherwise each such
 * field with non-empty text becomes an element named after the field, for example <NAME>x</NAME>.
 * Dates go through EditToWfsTime, and other values through Utf8Encode and then XmlMask.
 */
protected String GetAttributesUtf8(FeatureTypeInfo TypeInfo, boolean forUpdate)
{
    StringBuilder Attribs = new StringBuilder();
    // The output follows the order of TypeList, which is the schema sequence order from
    // GetTypeInfo.
    for (CField Field : TypeInfo.TypeList)
    {   String FieldValue = "";
        if (Field.Value != null)
        {   if (Field.Value instanceof Date) FieldValue = EditToWfsTime((Date) Field.Value);
            else FieldValue = CWelvaTo.XmlMask(CWelvaTo.Utf8Encode(Field.Value.toString()));
        }
        // Fields marked not editable are never sent, even when they hold a value; the geometry
        // field is sent as GML by the caller.
        if (Field.Type.Editable && Field.Type.Type != Shape.class)
        {   if (forUpdate)
            {   Attribs.append("<wfs:Property><wfs:Name>");
                Attribs.append(Field.Type.Name);
                Attribs.append("</wfs:Name>");
                // An empty or null value still yields a Property element, but one with no
                // wfs:Value child.
                if (FieldValue.length() > 0)
                {   Attribs.append("<wfs:Value>");
                    Attribs.append(FieldValue);
                    Attribs.append("</wfs:Value>");
                }
                // The else branch below is the insert shape, where fields with empty text are left
                // out entirely.
                Attribs.append("</wfs:Property>");
            }
            else if (FieldValue.length() > 0)
            {   Attribs.append('<');
                Attribs.append(Field.Type.Name);
                Attribs.append('>');
                Attribs.append(FieldValue);
                Attribs.append("</");
                Attribs.append(Field.Type.Name);
                Attribs.append('>');
            }
        }
    }
    return Attribs.toString();
}

// public ===================================================================

public FeatureTypeInfo GetTypeInfo(EditInfo Info, IModuleContainer IMod)
{   String Space = "";
    // Returns null when the response is not XML or the schema shape is not recognised, and logs
    // the second case. The IMod parameter is not read; all calls go through Container.
    String TypeName = Info.Feature.TypeName;
    String Version = Panel.WelvaTo.GetWfsServiceVersion(Info.FeatureServiceName);
    // A key-value GetCapabilities-style query string, with the type name passed exactly as the
    // caller gave it.
    String TypeReq = "version="+Version+"&service=wfs&request=DescribeFeatureType&TypeName="+TypeName;

    InputStream InStream = Container.GeoAlphaData(Info.FeatureServiceName, TypeReq, null);
    Document DomDoc = Container.Xml2Dom(InStream);
    // The empty catch also absorbs a null stream, so a failed request ends up as a null DomDoc
    // below.
    try { InStream.close(); } catch (Exception e) {}

if (DomDoc != null)
{   Node Sequence = null;
    String NodeName;

    NodeName = DomDoc.getDocumentElement().getNodeName();
    int SplitIdx = NodeName.indexOf(':');
    // Takes the root element's prefix with its colon. For example "xsd:schema" gives "xsd:", which
    // is then used to find complexType and sequence. A root with no prefix leaves Space as "".
    if (SplitIdx > 0) Space = NodeName.substring(0,SplitIdx+1);

    NodeList Children = DomDoc.getElementsByTagName(Space + "complexType");
    // Exactly one complexType is accepted; a schema with several returns null.
    if (Children.getLength() == 1)
    {
        String LayerName = TypeName;
        SplitIdx = LayerName.indexOf(':');
        // Strips any prefix from the type name, so "app:Roads" becomes "Roads". The complexType
        // must then be named "RoadsFeatureType" or "RoadsType".
        if (SplitIdx > 0) LayerName = LayerName.substring(SplitIdx+1);

        Node Cur = Children.item(0);
        NodeName = Cur.getAttributes().getNamedItem("name").getNodeValue();
        if (NodeName.compareTo(LayerName + "FeatureType") == 0 ||
            NodeName.compareTo(LayerName + "Type") == 0)
        {
            Children = ((Element) Cur).getElementsByTagName(Space + "sequence");
            // Only a single sequence under that complexType is accepted.
            if (Children.getLength() == 1) Sequence = Children.item(0);
        }
    }

    if (Sequence != null)
    {
        FeatureTypeInfo FieldTypes = new FeatureTypeInfo(Info.FeatureServiceName, TypeName);

        Node Attr;
        // The first child of the document must itself be the schema element, because nothing skips
        // nodes before it.
        Node Cur = DomDoc.getFirstChild();
        if (Cur.getNodeName().endsWith("schema") &&
            ((Attr = Cur.getAttributes().getNamedItem("targetNamespace")) != null))
        {
            String TargetSpace = Attr.getNodeValue();
            if (TargetSpace.length() > 0)
            {   NamedNodeMap NodeMap = Cur.getAttributes();
                int len = NodeMap.getLength();
                for (int idx=0; idx<len; idx++)
                {   Attr = NodeMap.item(idx);
                    // Looks for the attribute other than targetNamespace that carries the same
                    // URI, which is the namespace declaration. With xmlns:app="u" and
                    // targetNamespace="u", FeatureNameSpace becomes xmlns:app="u".
                    if (TargetSpace.compareTo(Attr.getNodeValue()) == 0 &&
                        Attr.getNodeName().compareTo("targetNamespace") != 0)
                    {   FieldTypes.FeatureNameSpace = Attr.getNodeName() + "=\""+TargetSpace+"\"";
                        break;
                    }
                }
            }
        }

        // Walks the direct children of the sequence in order; text and comment nodes are skipped
        // by the element check below.
        Children = Sequence.getChildNodes();
        int len = Children.getLength();
        for (int idx=0; idx<len; idx++)
        {   Class TypeClass = null;
            Node Attr1;
            int MaxLen = 0;
            boolean Nullable = true;

            Cur = Children.item(idx);
            if (Cur.getNodeType() == Node.ELEMENT_NODE)
            {   NodeName = Cur.getAttributes().getNamedItem("name").getNodeValue();
                // A field is non-nullable when nillable is "false" (any case). It is also
                // non-nullable when minOccurs is absent, even if nillable is "true". With
                // minOccurs="0" and no nillable, it stays nullable.
                if ((Attr1 = Cur.getAttributes().getNamedItem("nillable")) != null &&
                    Attr1.getNodeValue().compareToIgnoreCase("false") == 0) Nullable = false;
                if ((Attr1 = Cur.getAttributes().getNamedItem("minOccurs")) == null) Nullable = false;

                if ((Attr1 = Cur.getAttributes().getNamedItem("type")) != null)
                {   String FieldType = Attr1.getNodeValue();
                    // Any gml: type marks the geometry field. If several appear, the last one sets
                    // GeometryFieldName and GeometryType.
                    if (FieldType.startsWith("gml:"))
                    {   TypeClass = Shape.class;
                        FieldTypes.GeometryFieldName = NodeName;
                        FieldTypes.GeometryType = GeometryTypes.None;
                        // The prefix checks are independent. For example "gml:PointPropertyType"
                        // matches only the first check, and "gml:MultiSurfacePropertyType" only
                        // the last.
                        if (FieldType.startsWith("gml:Point")) FieldTypes.GeometryType = GeometryTypes.Point;
                        if (FieldType.startsWith("gml:MultiPoint")) FieldTypes.GeometryType = GeometryTypes.MultiPoint;
                        if (FieldType.startsWith("gml:MultiCurve")) FieldTypes.GeometryType = GeometryTypes.MultiCurve;
                        if (FieldType.startsWith("gml:MultiSurface")) FieldTypes.GeometryType = GeometryTypes.MultiSurface;
                        // A generic gml type keeps None, unless the caller supplied a
                        // GeometryTypes through Info.Aux.
                        if (FieldTypes.GeometryType == GeometryTypes.None && Info.Aux instanceof GeometryTypes)
                        {   FieldTypes.GeometryType = (GeometryTypes) Info.Aux;
                            // A supplied MultiPoint is lowered to Point when the service property
                            // "<TypeName>.SinglePoint" is "true", ignoring case.
                            if (FieldTypes.GeometryType == GeometryTypes.MultiPoint)
                            {   String Param = Container.getGeoServiceProperty(Info.FeatureServiceName,TypeName+".SinglePoint");
                                if (Param.compareToIgnoreCase("true") == 0) FieldTypes.GeometryType = GeometryTypes.Point;
                            }
                        }
                    }
                    else
                    {   if (FieldType.endsWith(":string")) TypeClass = String.class;
                        // Matched by suffix, so any prefix works: "xs:int" and "xsd:int" both give
                        // Integer. Unlisted types such as ":long" stay null here.
                        if (FieldType.endsWith(":dateTime")) TypeClass = Date.class;
                        if (FieldType.endsWith(":short")) TypeClass = Short.class;
                        if (FieldType.endsWith(":int")) TypeClass = Integer.class;
                        if (FieldType.endsWith(":double")) TypeClass = Double.class;
                        if (FieldType.endsWith(":float")) TypeClass = Float.class;
                    }
                }

                // Handles an inline simpleType restriction. The element's first child must be the
                // simpleType and its first child the restriction. If a whitespace text node sits
                // in between, the chain stops and the field defaults to String.
                if (TypeClass == null && (Cur = Cur.getFirstChild()) != null &&
                    Cur.getNodeName().endsWith(":simpleType") &&
                    (Cur = Cur.getFirstChild()) != null &&
                    Cur.getNodeName().endsWith(":restriction") &&
                    ((Attr1 = Cur.getAttributes().getNamedItem("base")) != null))
                {   String FieldType = Attr1.getNodeValue();
                    if (FieldType.endsWith(":string"))
                    {   TypeClass = String.class;
                        if ((Cur = Cur.getFirstChild()) != null &&
                            Cur.getNodeName().endsWith(":maxLength") &&
                            ((Attr1 = Cur.getAttributes().getNamedItem("value")) != null))
                                MaxLen = Integer.parseInt(Attr1.getNodeValue());
                    }
                }

                // Types that could not be resolved are treated as String.
                if (TypeClass == null) TypeClass = String.class;
                CFieldType FieldType = new CFieldType(NodeName, TypeClass, Editable(NodeName), Nullable);
                // MaxLen stays 0 when no maxLength was found.
                FieldType.MaxLen = MaxLen;
                FieldTypes.AddFieldType(FieldType);
            }
        }
        return FieldTypes;
    }

    // Reached when the response parsed but had no matching complexType or sequence.
    System.err.println("Sequence for " + TypeName + " not found!");
}
    return null;
}

protected boolean IsAxisFlipped(String FeatureService)
{
    boolean FlipAxis = false;
    // The service property WfsFlipAxis must be "true", ignoring case; any other value, including
    // empty, keeps the axis order.
    String Flip = Panel.WelvaTo.GetMod().getGeoServiceProperty(FeatureService,"WfsFlipAxis");
    if (Flip.compareToIgnoreCase("true") == 0) FlipAxis = true;

    return FlipAxis;
}

public Preferences ShowPrefsFor(EditInfo Info)
{
    Preferences Prefs = new Preferences();
    // Geometry is requested as GML text, which is why InsertFeature and MapWfsUpdate cast the
    // geometry field's Value to String.
    Prefs.GeometryText = GeometryForm.GML;
    Prefs.FlipAxisOrder = IsAxisFlipped(Info.FeatureServiceName);

    return Prefs;
}

// Lock ========================================================================

protected String GetWfsLock(EditInfo Info)
{
    // Requests a lock on one feature. On success it returns null and fills the LockInfo the caller
    // must already have put in Info.Aux. Otherwise it returns a message, which defaults to the
    // unknown-format text below.
    String TypeName = Info.Feature.TypeName;
    String Ows = "";
    String WfsVersion = Panel.WelvaTo.GetWfsServiceVersion(Info.FeatureServiceName);
    String Error = "Unbekanntes Format der Antwort.";

    String Text;
    // Adds the namespace prefix. With FeatureNameSpace xmlns:app="u" and TypeName Roads, the
    // request uses app:Roads, and that prefixed name is also the key for LastLockedFeature.
    if ((Text = GetNsPrefix(Info.FeatureNameSpace)).length() > 0) TypeName = Text + ":" + TypeName;
    // The '#' is removed in Info.Feature itself, so later request builders see the stripped name.
    if (Info.Feature.GeoIDName.startsWith("#")) Info.Feature.GeoIDName = Info.Feature.GeoIDName.substring(1);

    InputStream InStream = Container.GeoAlphaData(Info.FeatureServiceName, "", MapWfsLock(WfsVersion, TypeName, Info.FeatureNameSpace, Info.Feature.GeoIDName, Info.Feature.GeoIDValue));
    Document DomDoc = Container.Xml2Dom(InStream);
    try { InStream.close(); } catch (Exception e) {}
    if (DomDoc == null)
    {   Error = "Der GeoService "+Info.FeatureServiceName+" hat für\ndas Thema " + Info.LayerTitle+"\nkeine gültige Xml-Antwort zurückgegeben.";
    }
    else
{
    Node Cur = DomDoc.getFirstChild();
    NodeList Items;

    // Tries the unprefixed ExceptionReport first and then "ows:". Ows keeps the chosen prefix for
    // the Exception and ExceptionText lookups below.
    Items = DomDoc.getElementsByTagName("ExceptionReport");
    if (Items.getLength() < 1)
    {   Ows = "ows:";
        Items = DomDoc.getElementsByTagName(Ows + "ExceptionReport");
    }

    if (Items.getLength() > 0)
    {
        Error = "Der GeoService "+Info.FeatureServiceName+" hat für das Thema\n" + Info.LayerTitle;
        Text = "\neinen Fehler ohne Beschreibung zurückgegeben.";
        Items = ((Element) Items.item(0)).getElementsByTagName(Ows + "Exception");
        if (Items.getLength() > 0)
        {   Cur = Items.item(0);
            String Part = Cur.getAttributes().getNamedItem("exceptionCode").getNodeValue();
            if (Part != null && Part.length() > 0) Text = "\nfolgenden Fehler zurückgegeben:\n" + Part;
            Items = ((Element) Cur).getElementsByTagName(Ows + "ExceptionText");
            if (Items.getLength() > 0 && (Part = Items.item(0).getTextContent()) != null)
            {   if (Part.endsWith("is already locked."))
                {   // still locked by the last successful lock on this feature: reuse it
                    // Reuse needs both stored ids non-empty and the same key. For example
                    // "app:Roads=42" must equal the key saved by the last successful lock. The
                    // stored ids are then copied into Info.Aux and the call succeeds.
                    if (LastValidLock.LockID.length() > 0 && LastValidLock.GmlID.length() > 0 &&
                        LastLockedFeature.equals(TypeName + "=" + Info.Feature.GeoIDValue))
                    {   LockInfo Lock = (LockInfo) Info.Aux;
                        Lock.GmlID = LastValidLock.GmlID;
                        Lock.LockID = LastValidLock.LockID;
                        return null;
                    }
                    // A lock held by someone else, or a stale key, gives a retry hint instead.
                    Text += " => Versuchen Sie es bitte nach einigen Minuten nocheinmal.";
                }
                else Text += " => " + Part;
            }
        }
        Error += Text;
    }
    else if (Cur.getNodeName().compareTo("wfs:FeatureCollection") == 0)
    {
        String LockID = "";
        NamedNodeMap Attribs = Cur.getAttributes();
        Node AttrNode;
        if ((AttrNode = Attribs.getNamedItem("lockId")) != null) LockID = AttrNode.getNodeValue();

        // Skips a leading gml:boundedBy and one text node after it. A text node that comes first,
        // before any element, is not skipped, so the member check then fails.
        if ((Cur = Cur.getFirstChild()) != null)
        {   if (Cur.getNodeName().compareTo("gml:boundedBy") == 0 &&
                    (Cur = Cur.getNextSibling()) != null &&
                    Cur.getNodeType() != Node.ELEMENT_NODE)
                    Cur = Cur.getNextSibling();
            if (Cur == null)
            {   Error = "Element mit "+Info.Feature.GeoIDName+"="+Info.Feature.GeoIDValue+" nicht gefunden.";
            }
            else if ((Cur.getNodeName().startsWith("gml:member") ||
                    Cur.getNodeName().startsWith("gml:featureMember") ||
                    Cur.getNodeName().startsWith("gml:featureMembers")) &&
                    (Cur = Cur.getFirstChild()) != null)
            {   if (Cur.getNodeType() != Node.ELEMENT_NODE) Cur = Cur.getNextSibling();
                int nsi;
                String WfsTypeName = Cur.getNodeName();
                // If the request name has no prefix, the response name is compared without its
                // prefix, so "app:Roads" matches "Roads". A prefixed request name must match
                // exactly.
                if (TypeName.indexOf(':') < 0 && (nsi = WfsTypeName.indexOf(':')) > 0) WfsTypeName = WfsTypeName.substring(nsi+1);
                if (WfsTypeName.compareTo(TypeName) == 0)
                {
                    Attribs = Cur.getAttributes();
                    if ((AttrNode = Attribs.getNamedItem("gml:id")) != null)
                    {   Text = AttrNode.getNodeValue();
                        // The gml:id and the collection's lockId must both be non-empty. They are
                        // written both to Info.Aux and to LastValidLock, with the feature key.
                        if (Text.length() > 0 && LockID.length() > 0)
                        {   LockInfo Lock = (LockInfo) Info.Aux;
                            LastValidLock.GmlID = Text;
                            Lock.GmlID = Text;
                            LastValidLock.LockID = LockID;
                            Lock.LockID = LockID;
                            LastLockedFeature = TypeName + "=" + Info.Feature.GeoIDValue;
                            return null;
                        }
                    }
                }
            }
        }
    }
}
    // Reached only without a successful or reused lock.
    return Error;
}

/**
 * Builds a GetFeatureWithLock body. The namespace declaration gets a trailing space so it sits
 * between the gml and version attributes; it must be non-null, even if empty.
 */
private String MapWfsLock(String WfsVersion, String TypeName, String NameSpace, String GeoIDName, String GeoIDValue)
{
    if (NameSpace.length() > 0) NameSpace += " ";

    String Xml = "<wfs:GetFeatureWithLock"+
         " xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\" "+ NameSpace +
         "version=\""+WfsVersion+"\" service=\"WFS\">"+
         "<wfs:Query typeName=\"" + TypeName;

    // GeoIDName "GMLID" selects a GmlObjectId filter on the value. Any other name selects
    // PropertyIsEqualTo, and that property alone is requested.
    if (GeoIDName.compareTo("GMLID") == 0)
         Xml += "\"><ogc:Filter><ogc:GmlObjectId gml:id=\""+ GeoIDValue +"\"/></ogc:Filter></wfs:Query></wfs:GetFeatureWithLock>";
    else Xml += "\"><wfs:PropertyName>" + GeoIDName + "</wfs:PropertyName><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>"+GeoIDName+"</ogc:PropertyName><ogc:Literal>"+ GeoIDValue +"</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Query></wfs:GetFeatureWithLock>";

    // In diagnostic mode the full request is printed before it is sent.
    if (Container.isDiagMode()) System.out.println("MapWfsLock Xml=" + Xml);
    return Xml;
}

// Insert ======================================================================

public String InsertFeature(EditInfo Info, FeatureTypeInfo Fields)
{
    // The type name is prefixed from Info.FeatureNameSpace, while the transaction declares
    // Fields.FeatureNameSpace taken from the schema.
    String Name = Info.Feature.TypeName;
    String Ows = "";
    // Builds the insert shape: plain elements, with empty fields left out.
    String Attributes = GetAttributesUtf8(Fields, false);
    String WfsVersion = Panel.WelvaTo.GetWfsServiceVersion(Info.FeatureServiceName);
    String Error = null;
    InputStream InStream;
    Document DomDoc;
    String Text;
    if ((Text = GetNsPrefix(Info.FeatureNameSpace)).length() > 0) Name = Text + ":" + Name;

    // The geometry field's Value must be GML text or null, because of the String cast.
    InStream = Container.GeoAlphaData(Info.FeatureServiceName, "", MapWfsInsert(WfsVersion, Name, Fields.FeatureNameSpace, Fields.GeometryFieldName, (String) Fields.GetGeometryField().Value, Attributes));
    DomDoc = Container.Xml2Dom(InStream);
    try { InStream.close(); } catch (Exception e) {}

    if (DomDoc == null)
    {   Error = "Der GeoService "+Info.FeatureServiceName+" hat für\ndas Thema " + Info.LayerTitle+"\nkeine gültige Xml-Antwort zurückgegeben.";
    }
    else
    {   Node Cur;
        NodeList Items;

        // Stays the result unless a new feature id is found below.
        Error = "Unbekanntes Format der Antwort.";

        Cur = DomDoc.getFirstChild();
        Items = DomDoc.getElementsByTagName("ExceptionReport");
        if (Items.getLength() < 1)
        {   Ows = "ows:";
            Items = DomDoc.getElementsByTagName(Ows + "ExceptionReport");
        }
        if (Items.getLength() > 0)
        {
            Error = "Der GeoService "+Info.FeatureServiceName+" hat für das Thema\n" + Info.LayerTitle;
            Text = "\neinen Fehler ohne Beschreibung zurückgegeben.";
            Items = ((Element) Items.item(0)).getElementsByTagName(Ows + "Exception");
            if (Items.getLength() > 0)
            {   Cur = Items.item(0);
                String Part = Cur.getAttributes().getNamedItem("exceptionCode").getNodeValue();
                if (Part != null && Part.length() > 0) Text = "\nfolgenden Fehler zurückgegeben:\n" + Part;
                Items = ((Element) Cur).getElementsByTagName(Ows + "ExceptionText");
                if (Items.getLength() > 0 && (Part = Items.item(0).getTextContent()) != null) Text = Text + " => " + Part;
            }
            Error += Text;
        }
        else
        {   Items = DomDoc.getElementsByTagName("wfs:InsertResults");
            // Exactly one wfs:InsertResults is required.
            if (Items.getLength() == 1)
            {   Cur = Items.item(0);
                Text = "";

                // new feature id as fes:ResourceId/@rid or ogc:FeatureId/@fid
                Items = ((Element) Cur).getElementsByTagName("fes:ResourceId");
                if (Items.getLength() == 1)
                {   NamedNodeMap Attribs = Items.item(0).getAttributes();
                    if ((Cur = Attribs.getNamedItem("rid")) != null)
                        Text = Cur.getNodeValue();
                }
                else
                {   Items = ((Element) Cur).getElementsByTagName("ogc:FeatureId");
                    if (Items.getLength() == 1)
                    {   NamedNodeMap Attribs = Items.item(0).getAttributes();
                        if ((Cur = Attribs.getNamedItem("fid")) != null)
                            Text = Cur.getNodeValue();
                    }
                }
                // The new id replaces Info.Feature.GeoIDValue for later edits. An empty id keeps
                // the error message.
                if (Text.length() > 0)
                {   Info.Feature.GeoIDValue = Text;
                    Error = null;
                }
            }
        }
    }
    return Error;
}

/**
 * The declaration gets a leading space so it follows the wfs xmlns. The result looks like
 * <wfs:Insert idgen="GenerateNew"><app:Roads gml:id="FID"><geom>GML</geom>attributes</app:Roads>.
 */
private String MapWfsInsert(String Version, String TypeName, String NameSpace, String GeoFieldName, String Geometry, String Attributes)
{
    if (NameSpace.length() > 0) NameSpace = " " + NameSpace;

    String Xml = "<wfs:Transaction version=\""+Version+
    "\" service=\"WFS\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:wfs=\"http://www.opengis.net/wfs\""+ NameSpace +
    "><wfs:Insert idgen=\"GenerateNew\"><"+
    TypeName + " gml:id=\"FID\"><" + GeoFieldName + ">" + Geometry + "</" + GeoFieldName + ">" + Attributes +
    "</"+ TypeName +"></wfs:Insert></wfs:Transaction>";

    // In diagnostic mode the full request is printed.
    if (Container.isDiagMode()) System.out.println("MapWfsInsert Xml=" + Xml);
    return Xml;
}

// Update ======================================================================

public String UpdateFeature(EditInfo Info, FeatureTypeInfo Fields)
{
    // Runs the steps in order: prefix the name, strip '#', optionally lock, send the update, then
    // read the summary.
    String Name = Info.Feature.TypeName;
    String Ows = "";
    String Error = null;
    InputStream InStream;
    Document DomDoc;
    String Text;

    if ((Text = GetNsPrefix(Info.FeatureNameSpace)).length() > 0) Name = Text + ":" + Name;
    // Stripped before locking, so GetWfsLock and MapWfsUpdate use the same id name.
    if (Info.Feature.GeoIDName.startsWith("#")) Info.Feature.GeoIDName = Info.Feature.GeoIDName.substring(1);

    // The lock is taken first, and a lock error stops the update. Without locking, Info.Aux is
    // null, so MapWfsUpdate writes no wfs:LockId.
    if (UseLock(Info.FeatureServiceName))
    {   Info.Aux = new LockInfo();
        Error = GetWfsLock(Info);
    }
    else Info.Aux = null;

    // A message from GetWfsLock skips the update and is returned as it is.
    if (Error == null)
    {   InStream = Container.GeoAlphaData(Info.FeatureServiceName, "", MapWfsUpdate(Info,Fields,Name));
        DomDoc = Container.Xml2Dom(InStream);
        try { InStream.close(); } catch (Exception e) {}

        if (DomDoc == null)
        {   Error = "Der GeoService "+Info.FeatureServiceName+" hat für\ndas Thema " + Info.LayerTitle+"\nkeine gültige Xml-Antwort zurückgegeben.";
        }
        else
        {   Node Cur = DomDoc.getFirstChild();
            NodeList Items;

            // Any response that is neither an exception nor a single-update summary returns this
            // text.
            Error = "Unbekanntes Format der Antwort.";

            Items = DomDoc.getElementsByTagName("ExceptionReport");
            if (Items.getLength() < 1)
            {   Ows = "ows:";
                Items = DomDoc.getElementsByTagName(Ows + "ExceptionReport");
            }
            if (Items.getLength() > 0)
            {
                Error = "Der GeoService "+Info.FeatureServiceName+" hat für das Thema\n" + Info.LayerTitle;
                Text = "\neinen Fehler ohne Beschreibung zurückgegeben.";
                Items = ((Element) Items.item(0)).getElementsByTagName(Ows + "Exception");
                if (Items.getLength() > 0)
                {   Cur = Items.item(0);
                    String Part = Cur.getAttributes().getNamedItem("exceptionCode").getNodeValue();
                    if (Part != null && Part.length() > 0) Text = "\nfolgenden Fehler zurückgegeben:\n" + Part;
                    Items = ((Element) Cur).getElementsByTagName(Ows + "ExceptionText");
                    if (Items.getLength() > 0 && (Part = Items.item(0).getTextContent()) != null)
                        Text += " => " + Part;
                }
                Error += Text;
            }
            else
            {   Items = DomDoc.getElementsByTagName("wfs:TransactionSummary");
                if (Items.getLength() == 1)
                {   Items = ((Element) Items.item(0)).getElementsByTagName("wfs:totalUpdated");
                    String Part;
                    // Success needs totalUpdated to be exactly the text "1", so "0", "2" or " 1"
                    // fail.
                    if (Items.getLength() == 1 && (Part = Items.item(0).getTextContent()) != null && Part.compareTo("1") == 0)
                    {   LastValidLock.LockID = "";
                        LastValidLock.GmlID = "";
                        return null;
                    }
                }
            }
        }
    }
    return Error;
}

/**
 * Reads the LockInfo from Info.Aux, which UpdateFeature sets to a filled LockInfo or to null. The
 * declaration comes from Info.FeatureNameSpace and gets a trailing space.
 */
private String MapWfsUpdate(EditInfo Info, FeatureTypeInfo Fields, String TypeName)
{
    LockInfo Lock = (LockInfo) Info.Aux;
    String NameSpace = Info.FeatureNameSpace;
    String Geometry = (String) Fields.GetGeometryField().Value;
    String Attributes = GetAttributesUtf8(Fields, true);
    String WfsVersion = Panel.WelvaTo.GetWfsServiceVersion(Info.FeatureServiceName);
    // Without locking, no wfs:LockId element is written.
    String LockId = (Lock == null) ? "" : "<wfs:LockId>"+ Lock.LockID +"</wfs:LockId>";

    if (NameSpace.length() > 0) NameSpace += " ";

    // releaseAction="ALL" is sent on every update. The attribute properties come first, then the
    // geometry property only when its value is non-null.
    String Xml = "<wfs:Transaction version=\"" + WfsVersion +
    "\" service=\"WFS\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:wfs=\"http://www.opengis.net/wfs\" "+ NameSpace +
    "releaseAction=\"ALL\">"+ LockId +
    "<wfs:Update typeName=\""+ TypeName + "\">" + Attributes +
    (Geometry == null ? "" : "<wfs:Property><wfs:Name>"+ Fields.GeometryFieldName + "</wfs:Name>"+ "<wfs:Value>"+ Geometry + "</wfs:Value></wfs:Property>");

    // The filter follows the same GMLID rule as MapWfsLock.
    if (Info.Feature.GeoIDName.compareTo("GMLID") == 0)
         Xml += "<ogc:Filter><ogc:GmlObjectId gml:id=\""+ Info.Feature.GeoIDValue +"\"/></ogc:Filter></wfs:Update></wfs:Transaction>";
    else Xml += "<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>"+Info.Feature.GeoIDName+"</ogc:PropertyName><ogc:Literal>"+ Info.Feature.GeoIDValue +"</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Update></wfs:Transaction>";

    // In diagnostic mode the full request is printed.
    if (Container.isDiagMode()) System.out.println("MapWfsUpdate Xml=" + Xml);
    return Xml;
}

// Delete ======================================================================

public String DeleteFeature(EditInfo Info)
{
    // Follows the same order as UpdateFeature: prefix, '#' strip, optional lock, delete, summary
    // check.
    String Name = Info.Feature.TypeName;
    String Ows = "";
    String Error = null;
    InputStream InStream;
    Document DomDoc;

    String Text;
    if ((Text = GetNsPrefix(Info.FeatureNameSpace)).length() > 0) Name = Text + ":" + Name;
    if (Info.Feature.GeoIDName.startsWith("#")) Info.Feature.GeoIDName = Info.Feature.GeoIDName.substring(1);

    if (UseLock(Info.FeatureServiceName))
    {   Info.Aux = new LockInfo();
        Error = GetWfsLock(Info);
    }
    else Info.Aux = null;

    // A lock error skips the delete and is returned unchanged.
    if (Error == null)
    {   InStream = Container.GeoAlphaData(Info.FeatureServiceName, "", MapWfsDelete(Info,Name));
        DomDoc = Container.Xml2Dom(InStream);
        try { InStream.close(); } catch (Exception e) {}

        if (DomDoc == null)
        {   Error = "Der GeoService "+Info.FeatureServiceName+" hat für\ndas Thema " + Info.LayerTitle+"\nkeine gültige Xml-Antwort zurückgegeben.";
        }
        else
        {   Node Cur = DomDoc.getFirstChild();
            NodeList Items;

            // Any other response shape returns this text.
            Error = "Unbekanntes Format der Antwort.";

            Items = DomDoc.getElementsByTagName("ExceptionReport");
            if (Items.getLength() < 1)
            {   Ows = "ows:";
                Items = DomDoc.getElementsByTagName(Ows + "ExceptionReport");
            }
            if (Items.getLength() > 0)
            {
                Error = "Der GeoService "+Info.FeatureServiceName+" hat für das Thema\n" + Info.LayerTitle;
                Text = "\neinen Fehler ohne Beschreibung zurückgegeben.";
                Items = ((Element) Items.item(0)).getElementsByTagName(Ows + "Exception");
                if (Items.getLength() > 0)
                {   Cur = Items.item(0);
                    String Part = Cur.getAttributes().getNamedItem("exceptionCode").getNodeValue();
                    if (Part != null && Part.length() > 0) Text = "\nfolgenden Fehler zurückgegeben:\n" + Part;
                    Items = ((Element) Cur).getElementsByTagName(Ows + "ExceptionText");
                    if (Items.getLength() > 0 && (Part = Items.item(0).getTextContent()) != null) Text = Text + " => " + Part;
                }
                Error += Text;
            }
            else
            {   Items = DomDoc.getElementsByTagName("wfs:TransactionSummary");
                if (Items.getLength() == 1)
                {   Items = ((Element) Items.item(0)).getElementsByTagName("wfs:totalDeleted");
                    String Part;
                    // Success needs totalDeleted to be exactly "1"; the stored lock ids are then
                    // cleared as after an update.
                    if (Items.getLength() == 1 && (Part = Items.item(0).getTextContent()) != null && Part.compareTo("1") == 0)
                    {   LastValidLock.LockID = "";
                        LastValidLock.GmlID = "";
                        return null;
                    }
                }
            }
        }
    }
    return Error;
}

/**
 * Builds a Delete transaction with the same namespace, lock and filter rules as MapWfsUpdate, but
 * with no properties.
 */
private String MapWfsDelete(EditInfo Info, String TypeName)
{
    LockInfo Lock = (LockInfo) Info.Aux;
    String NameSpace = Info.FeatureNameSpace;
    String WfsVersion = Panel.WelvaTo.GetWfsServiceVersion(Info.FeatureServiceName);
    // A null Info.Aux, when locking is off, writes no wfs:LockId.
    String LockId = (Lock == null) ? "" : "<wfs:LockId>"+ Lock.LockID +"</wfs:LockId>";

    if (NameSpace.length() > 0) NameSpace += " ";

    String Xml = "<wfs:Transaction version=\""+WfsVersion+"\" service=\"WFS\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:wfs=\"http://www.opengis.net/wfs\" "+
    NameSpace + "releaseAction=\"ALL\">"+ LockId +
    "<wfs:Delete typeName=\"" + TypeName;

    // "GMLID" selects a GmlObjectId filter; any other id name selects equality on that property.
    if (Info.Feature.GeoIDName.compareTo("GMLID") == 0)
         Xml += "\"><ogc:Filter><ogc:GmlObjectId gml:id=\""+ Info.Feature.GeoIDValue +"\"/></ogc:Filter></wfs:Delete></wfs:Transaction>";
    else Xml += "\"><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>"+Info.Feature.GeoIDName+"</ogc:PropertyName><ogc:Literal>"+ Info.Feature.GeoIDValue +"</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Delete></wfs:Transaction>";

    // In diagnostic mode the full request is printed.
    if (Container.isDiagMode()) System.out.println("MapWfsDelete Xml=" + Xml);
    return Xml;
}

}
