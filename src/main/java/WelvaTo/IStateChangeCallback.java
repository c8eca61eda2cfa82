package WelvaTo;

/**
 * Interface für StatusChange Callback Funktion.
 */
public interface IStateChangeCallback
{
	/**
	 * Callback Methode, damit die aktuellen Zustandsänderungen der beteiligten Fenster gesetzt werden.
	 */
	public void OnMetricsChange();

}
