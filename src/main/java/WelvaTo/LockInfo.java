package WelvaTo;

/**
 * Klasse für Datenbankdatensatz Strukturen
 */
class LockInfo
{
	/**
	 * Both fields default to empty strings, never null until assigned.
	 */
	public String GmlID = "";
	public String LockID = "";
}
