// Stand-in for the host's SQL access interface (package SqlSet).
package SqlSet;

public interface ISqlSet
{
	/** Runs Sql on data source Dsn; rows into Set, column names into Info.Info[0]. Returns null or the error message. */
	public String sqlSelect(String Dsn, String Sql, SetBox Set, InfoBox Info);
}
