// Stand-in for the map viewer host's feature selection info (package RIS_View); the module receives it unused.
package RIS_View;

public class ModFeatureInfo
{
}
