// Stand-in for the geometry library's part reference (package ModBlend): a part of an edit shape and its index in its own list.
package ModBlend;

public class CPartRef
{
	public Object Element = null;
	public int PartIdx = -1;

	public CPartRef(Object Element, int PartIdx)
	{
		this.Element = Element; this.PartIdx = PartIdx;
	}
}
